/*
 * success depends on the constructor: a list, even an empty one, means success, and the
 * no-argument form means failure with null items.
 */
package com.dravano.net.response;

import com.dravano.api.request.BaseResult;
import com.priberio.mirage.data.Message3;

import java.util.List;

public class ObjectsResponse extends BaseResult {

    public final List<? extends Message3> items;

    public ObjectsResponse(final List<? extends Message3> items ) {
        this.success = true;
        this.items = items;
    }

    public ObjectsResponse() {
        this.success = false;
        this.items = null;
    }

}
