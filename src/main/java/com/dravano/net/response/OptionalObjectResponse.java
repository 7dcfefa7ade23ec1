/*
 * Carries a Message3 or an error message. Neither constructor sets success, and getObject()
 * returns null after the error constructor. A bare null argument matches both public constructors,
 * so callers must cast it.
 */
package com.dravano.net.response;

import com.dravano.api.request.BaseResult;
import com.priberio.mirage.data.Message3;

public final class OptionalObjectResponse extends BaseResult {

    private final Message3 object;

    public OptionalObjectResponse(final Message3 object) {
        this(object,null);
    }

    public OptionalObjectResponse(final String error) {
        this(null,error);
    }

    private OptionalObjectResponse(final Message3 object, final String error) {
        this.object = object;
        this.error = error;
    }

    public final Message3 getObject() {
        return object;
    }

}
