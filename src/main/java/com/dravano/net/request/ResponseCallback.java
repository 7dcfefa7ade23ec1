/*
 * Callback base class. onResult receives parsed JSON or null and does nothing unless overridden.
 */
package com.dravano.net.request;

import com.dravano.net.SafeJsonObject;

public abstract class ResponseCallback {

    protected boolean released;

    public void onResult( final SafeJsonObject response ) {

    }

}
