/*
 * A minimal outcome. Every constructor funnels into the three-argument one: StatusResponse(true)
 * gives a null error and code 0, and StatusResponse("error") gives a failure with code 0.
 */
package com.dravano.net.response;

import com.dravano.api.request.BaseResult;

public final class StatusResponse extends BaseResult {

    public StatusResponse(boolean success ) {
        this(success,null,0);
    }

    public StatusResponse( final String error ) {
        this(false,error,0);
    }

    public StatusResponse(boolean success, final String error, int errorCode) {
        this.success = success;
        this.error = error;
        this.errorCode = errorCode;
    }
}
