/*
 * Sends a block request for one user as a POST to me/blocked, with the user id in the userid
 * param, and turns the JSON reply into a DataResponse. The constructor fills params and calls
 * execute() at once, so the request starts as soon as the object is built. The base class then
 * uses getUrl, getMethod and parseResponse. On success the reply's payload becomes a Contact2
 * through EntityFactory. On failure the payload's userInfo string is carried instead.
 */
package com.dravano.api.request;

import android.util.Log;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.DataResponse;
import com.priberio.mirage.data.EntityFactory;
import com.priberio.mirage.data.Contact2;

public final class BlockUserRequest extends BaseRequest {
    public BlockUserRequest(final ResultListener listener, final String userId) {
        super(listener);
        params.add("userid", userId);
        execute();
    }

    @Override
    protected final BaseResult parseResponse(final SafeJsonObject response) {
        return parseBlockUserResponse(response);
    }

    @Override
    protected final String getUrl() {
        return ServerUrls.apiUrl + "me/blocked";
    }

    @Override
    protected final int getMethod() {
        return RequestMethod.POST;
    }

    /**
     * Returns null when response is null or any read throws, for example when success is absent.
     * The payload key is optional, so a successful reply without a payload still gives a
     * DataResponse, holding a null contact.
     */
    private DataResponse parseBlockUserResponse(final SafeJsonObject response) {
        final SafeJsonObject payload;
        try {
            if (response != null) {
                final boolean success = response.getBoolean("success");
                SafeJsonObject safeJsonObject;

                if (response.has("payload")) {
                    safeJsonObject = response.getObject("payload");
                } else {
                    safeJsonObject = null;
                }

                payload = safeJsonObject;

                if (success) {
                    Contact2 contact = null;
                    if (payload != null) {
                        contact = EntityFactory.createUser(payload.toJson());
                    }
                    return new DataResponse(contact);

                } else {
                    // A failed reply without a payload gives a DataResponse built from a null
                    // string rather than null, so the listener still receives an object.
                    return new DataResponse(payload != null ? payload.optString("userInfo") : null);
                }
            }


        } catch (final Exception e) {
            Log.e("BlockUserRequest", "Error while parsing " + getUrl() + " Block User response : " + e.getMessage(), e);
        }
        return null;
    }
}
