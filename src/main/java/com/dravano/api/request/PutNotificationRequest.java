/*
 * Reports the unread message count with a PUT to me/notifications and returns a StatusResponse
 * built from the reply's success flag.
 */
package com.dravano.api.request;

import android.util.Log;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.StatusResponse;

public final class PutNotificationRequest extends BaseRequest {
    public PutNotificationRequest(final ResultListener<StatusResponse> listener, final int numUnreadMessages) {
        super(listener);
        // The count goes as its decimal string with no range check; for example, 5 becomes "5" and
        // -1 becomes "-1".
        params.add("num_unread", String.valueOf(numUnreadMessages));
        execute();
    }

    @Override
    protected final BaseResult parseResponse(final SafeJsonObject response) {
        return parsePutNotificationResponse(response);
    }

    @Override
    public final String getUrl() {
        return ServerUrls.apiUrl + "me/notifications";
    }

    @Override
    protected final int getMethod() {
        return RequestMethod.PUT;
    }

    /**
     * A null response gives null. A reply whose success flag can't be read is logged and also
     * gives null.
     */
    private static StatusResponse parsePutNotificationResponse(final SafeJsonObject response) {
        StatusResponse dataResponse = null;
        try {
            if (null != response) {
                dataResponse = new StatusResponse(response.getBoolean("success"));
            }
        } catch (final Exception e) {
            Log.e("PutNotificationRequest", "put unread message count error: " + e.getMessage(), e);
        }

        return dataResponse;
    }

}
