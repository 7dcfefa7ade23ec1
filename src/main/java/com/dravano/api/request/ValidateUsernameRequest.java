/*
 * Checks a username with a POST to utils/validate_username and returns a StatusResponse built from
 * the reply's success flag. requiresSession returns true for this request.
 */
package com.dravano.api.request;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.StatusResponse;

public final class ValidateUsernameRequest extends BaseRequest {
    public ValidateUsernameRequest(final ResultListener<StatusResponse> listener, final String username) {
        super(listener);

        params.add("username", username);
        execute();
    }

    @Override
    public final BaseResult parseResponse(final SafeJsonObject response) {
        // Builds the result straight from the success flag, with no null check or catch here, so
        // any exception from reading the reply reaches the base-class caller.
        return new StatusResponse(response.getBoolean("success"));
    }

    @Override
    public final String getUrl() {
        return ServerUrls.apiUrl + "utils/validate_username";
    }

    @Override
    protected final boolean requiresSession() {
        return true;
    }

    @Override
    protected final int getMethod() {
        return RequestMethod.POST;
    }


}
