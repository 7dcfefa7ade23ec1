/*
 * Subscribes to a user with a POST to me/subscriptions, sending the id as userid, and maps the
 * reply to one of three StatusResponse forms.
 */
package com.dravano.api.request;

import android.util.Log;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.StatusResponse;

public final class SubscribeToUserRequest extends BaseRequest {
    public SubscribeToUserRequest(final ResultListener<StatusResponse> listener, final String userId) {
        super(listener);
        params.add("userid", userId);
        execute();
    }

    @Override
    protected final BaseResult parseResponse(final SafeJsonObject response) {
        return parseSubscribeResponse(response);
    }

    @Override
    protected final String getUrl() {
        return ServerUrls.apiUrl + "me/subscriptions";
    }

    @Override
    protected final int getMethod() {
        return RequestMethod.POST;
    }

    /**
     * A null response gives StatusResponse(false). A true success flag gives StatusResponse(true).
     * A false or absent flag (optBoolean gives false) gives the "error" string form. Only an
     * exception leaves null.
     */
    private static StatusResponse parseSubscribeResponse(final SafeJsonObject response) {
        StatusResponse async = null;
        if (response != null) {
            try {
                if (response.optBoolean("success")) {
                    async = new StatusResponse(true);
                } else {
                    async = new StatusResponse("error");
                }
            } catch (final Exception e) {
                Log.e("SubscribeToUserRequest", "Error while subscribing to user");
            }
        } else {
            async = new StatusResponse(false);
        }
        return async;
    }

}
