/*
 * Removes a device token on the server with a DELETE whose path ends in the token. It also sends
 * the token and the access token as params, and passes the reply to a listener that does nothing
 * with it.
 */
package com.dravano.api.request;

import com.dravano.net.ServerUrls;

public final class DeleteDeviceTokenRequest extends SuccessRequest {

    private String deviceToken;

    public DeleteDeviceTokenRequest(final String deviceToken, final String accessToken) {
        super(new ResultListener() {
            @Override
            public final void onResult(final BaseResult result) {
                // response is ignored
            }
        });

        // Set before execute() so the value is already in place when the request runs.
        shouldCache = false;
        // Must be assigned before execute(), since getUrl builds the path from this field.
        this.deviceToken = deviceToken;
        params.add("access_token", accessToken);
        params.add("device_token", deviceToken);
        execute();
    }

    @Override
    protected final String getUrl() {
        return ServerUrls.apiUrl + "me/device_tokens/" + deviceToken;
    }

    @Override
    protected final int getMethod() {
        return RequestMethod.DELETE;
    }
}
