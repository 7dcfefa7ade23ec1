/*
 * Result of an authentication call. The first constructor marks the call successful and carries
 * the validity flag, credentials, token and user id. The second carries only an error code and
 * message and does not set success.
 */
package com.dravano.net.response;

import com.dravano.api.request.BaseResult;
import com.dravano.api.request.MessageParams;

public final class AuthResponse extends BaseResult {

    public MessageParams credentials;
    public boolean valid;
    public String token;
    public String userId;

    public AuthResponse( final boolean valid, final MessageParams credentials, final String token,
                         final String userId ) {

        // success is true even when valid is false: the call completed, but the credentials may
        // have been rejected.
        this.success = true;
        this.credentials = credentials;
        this.valid = valid;
        this.token = token;
        this.userId = userId;
    }

    public AuthResponse( final int errorCode, final String error ) {
        this.errorCode = errorCode;
        this.error = error;
    }

}
