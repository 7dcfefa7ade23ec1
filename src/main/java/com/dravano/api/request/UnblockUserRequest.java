/*
 * Unblocks a user with a DELETE to me/blocked/<id>, also sending the id as userid, and maps the
 * reply to a StatusResponse.
 */
package com.dravano.api.request;

import android.util.Log;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.StatusResponse;

public final class UnblockUserRequest extends BaseRequest {
    public UnblockUserRequest(final ResultListener listener, final String userId) {
        super(listener);
        params.add("userid", userId);
        // Stored before execute(), because getUrl appends userId to the path.
        this.userId = userId;
        execute();
    }

    @Override
    protected final BaseResult parseResponse(final SafeJsonObject response) {
        return parseUnblockResponse(response);
    }

    private String userId;

    @Override
    protected final String getUrl() {
        return ServerUrls.apiUrl + "me/blocked/" + userId;
    }

    @Override
    protected final int getMethod() {
        return RequestMethod.DELETE;
    }

    /**
     * A null response gives StatusResponse(false). A true success flag gives StatusResponse(true).
     * A false or absent flag gives the "error" string form. Only a caught exception leaves null.
     */
    private static StatusResponse parseUnblockResponse(final SafeJsonObject response) {
        StatusResponse async = null;
        if (response != null) {
            try {
                if (response.optBoolean("success")) {
                    async = new StatusResponse(true);
                } else {
                    async = new StatusResponse("error");
                }
            } catch (final Exception e) {
                Log.e("UnblockUserRequest", "Unblock error : " + e.getMessage(), e);
            }
        } else {
            async = new StatusResponse(false);
        }
        return async;
    }


}
