/*
 * Sends profile changes from a ProfileUpdate as a PUT to me, optionally attaching a picture file,
 * and returns the user the server sends back. Text fields other than username go out only when
 * non-empty. On success the reply payload becomes a Contact2. On failure the payload's userInfo
 * string is returned, and an unreadable reply gives null.
 */
package com.dravano.api.request;

import android.text.TextUtils;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.request.FileAttachment;
import com.dravano.net.response.OptionalObjectResponse;
import com.dravano.log.LogUtil;
import com.priberio.mirage.data.EntityFactory;
import com.priberio.mirage.data.Contact2;

public final class PutMeRequest extends BaseRequest {
    public PutMeRequest(final ResultListener<OptionalObjectResponse> listener, final ProfileUpdate profile) {
        super(listener);
        // username is always sent, even when null or empty; the other text fields are skipped when
        // empty.
        params.add("username", profile.username);

        if (!TextUtils.isEmpty(profile.firstName)) {
            params.add("first_name", profile.firstName);
        }
        if (!TextUtils.isEmpty(profile.lastName)) {
            params.add("last_name", profile.lastName);
        }
        if (!TextUtils.isEmpty(profile.email)) {
            params.add("email_address", profile.email);
        }
        // Only null is checked here, so an empty path string still adds a profile_pic attachment.
        if (null != profile.profilePicture) {
            params.addAttachment(new FileAttachment("profile_pic", profile.profilePicture));
        }

        execute();
    }

    @Override
    public final BaseResult parseResponse(final SafeJsonObject response) {
        return PutMeRequest.parsePutMeResponse(response);
    }

    @Override
    public final String getUrl() {
        return ServerUrls.apiUrl + "me";
    }

    @Override
    protected final int getMethod() {
        return RequestMethod.PUT;
    }

    /**
     * Both outcomes use OptionalObjectResponse: holding the Contact2 on success, or the userInfo
     * text on failure. Only a null response or an exception gives null.
     */
    private static OptionalObjectResponse parsePutMeResponse(final SafeJsonObject response) {
        OptionalObjectResponse dataResponse = null;
        try {
            if (null != response) {
                final boolean success = response.getBoolean("success");
                final SafeJsonObject payload = response.getObject("payload");
                if (success) {
                    final Contact2 user = EntityFactory.createUser(payload.toJson());
                    dataResponse = new OptionalObjectResponse(user);
                } else {
                    dataResponse = new OptionalObjectResponse(payload.optString("userInfo"));
                }
            }
        } catch (final Exception e) {
            LogUtil.logError("PutMeRequest", e);
        }
        return dataResponse;
    }

}
