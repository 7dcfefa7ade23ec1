/*
 * Registers a device token with a POST to me/device_tokens, naming google as the token provider.
 * The inherited SuccessRequest parser turns the reply into a StatusResponse from its success flag.
 */
package com.dravano.api.request;

import com.dravano.net.ServerUrls;
import com.dravano.net.response.StatusResponse;

public final class PostDeviceTokenRequest extends SuccessRequest {
    public PostDeviceTokenRequest(ResultListener<StatusResponse> listener, String deviceToken) {
        super(listener);
        params.add("device_token", deviceToken);
        params.add("device_token_provider", "google");
        execute();
    }

    @Override
    protected final String getUrl() {
        return ServerUrls.apiUrl + "me/device_tokens";
    }

    @Override
    protected final int getMethod() {
        return RequestMethod.POST;
    }

}
