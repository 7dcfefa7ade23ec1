/*
 * Holds an Attachment state and an ok flag. ok is separate from the inherited success, which this
 * class never sets.
 */
package com.dravano.net.response;

import com.dravano.api.request.BaseResult;
import com.priberio.mirage.data.Attachment;

public final class StateResponse extends BaseResult {

    public final Attachment state;

    public final boolean ok;

    public StateResponse(final Attachment state, final boolean ok) {
        this.state = state;
        this.ok = ok;
    }

}
