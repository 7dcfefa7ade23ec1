package com.dravano.net.response;

import com.dravano.api.request.BaseResult;
import com.priberio.mirage.data.Message;

public final class OptionalObjectResponse extends BaseResult {

    private final Message object;

    public OptionalObjectResponse(final Message object) {
        this(object,null);
    }

    public OptionalObjectResponse(final String error) {
        this(null,error);
    }

    /**
     * The public constructors set exactly one of object and error. success is never set here.
     */
    private OptionalObjectResponse(final Message object, final String error) {
        this.object = object;
        this.error = error;
    }

    public final Message getObject() {
        return object;
    }

}
