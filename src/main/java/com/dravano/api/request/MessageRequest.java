package com.dravano.api.request;

import com.dravano.log.LogUtil;
import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.StateResponse;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.EntityFactory;
import com.priberio.mirage.data.Message2;

import org.json.JSONObject;

/**
 * Handles a request to obtain a message from the server.
 */
public final class MessageRequest extends BaseRequest {
    private final String messageId;
    private final boolean cached;
    
    @Override
    public final BaseResult parseResponse(SafeJsonObject response) {
        return parseMessage(response);
    }
    
    public MessageRequest(ResultListener<StateResponse> callback, String messageId, boolean cached) {
        super(callback);
        
        this.messageId = messageId;
        this.cached = cached;
        // Must be set before execute(), which reads retryOnFail when the request is enqueued.
        this.retryOnFail = true;
        
        execute();
    }
    
    @Override
    public final String getUrl() {
        // messageId is assigned before execute() because execute() calls this method.
        return ServerUrls.apiUrl + "message/" + messageId;
    }
    
    private StateResponse parseMessage(SafeJsonObject jsonObject) {
        // result without a message, returned unless the message is parsed
        StateResponse response = new StateResponse(null, cached);

        if (jsonObject != null) {
            try {
                boolean success = jsonObject.getBoolean("success");
                // Read before "success" is checked, so a missing payload throws even on a failed
                // response and leaves the empty default in place.
                SafeJsonObject payload = jsonObject.getObject("payload");

                if (success) {
                    JSONObject jsMessage = payload.toJson();
                    // Messages are parsed on the request pool's threads: one at a time looks up or
                    // adds its sender in the repository's contact list.
                    Message2 message;
                    synchronized (ContactRepository.getInstance()) {
                        message = EntityFactory.createMessage(jsMessage);
                    }
                    response = new StateResponse(message, cached);
                }
            } catch (Exception e) {
                LogUtil.logError("GetMessageRequest", e);
            }
        }

        return response;
    }
    
    @Override
    protected final int getMethod() {
        return RequestMethod.ENQUEUE_PRIMARY;
    }
}
