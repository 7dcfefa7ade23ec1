/*
 * Deletes one message with a DELETE to message/<id> and reduces the reply to a StatusResponse
 * built from its success flag.
 */
package com.dravano.api.request;

import android.util.Log;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.StatusResponse;

public final class DeleteMessageRequest extends BaseRequest {
    public DeleteMessageRequest(final ResultListener<StatusResponse> listener, final String recipientId) {
        super(listener);
        // Stored before execute() so getUrl can append it to the path; whatever is passed as
        // recipientId is what ends up in the URL.
        this.messageId = recipientId;
        execute();
    }

    @Override
    public final BaseResult parseResponse(final SafeJsonObject response) {
        return parseDeleteMessageResponse(response);
    }

    private String messageId;

    @Override
    public final String getUrl() {
        return ServerUrls.apiUrl + "message/" + messageId;
    }

    /**
     * A null response gives null. A reply whose success flag can't be read is logged and also
     * gives null, so listeners must handle a null result.
     */
    private static StatusResponse parseDeleteMessageResponse(final SafeJsonObject response) {
        StatusResponse async = null;
        if (response != null) {
            try {
                async = new StatusResponse(response.getBoolean("success"));
            } catch (final Exception e) {
                Log.e("DeleteMessageRequest", "Message deletion parsing failed: " + e.getMessage(), e);
            }
        }
        return async;
    }

    @Override
    protected final int getMethod() {
        return RequestMethod.DELETE;
    }


}
