/*
 * Loads one group by id with a GET to group/<id>, sending the id both in the path and as the id
 * param. On success the group is built by EntityFactory and saved in the ContactRepository. A
 * group the repository did not hold before is marked new. The result is a FeedResponse named after
 * the requested id. A failed reply carries the payload's userInfo text and code instead of a
 * group.
 */
package com.dravano.api.request;

import android.util.Log;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.FeedResponse;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.EntityFactory;
import com.priberio.mirage.data.Group;

import org.json.JSONObject;

public final class GetGroupRequest extends BaseRequest {
    private final String groupId;

    public GetGroupRequest(final ResultListener<FeedResponse> listener, final String groupId) {
        super(listener);
        this.groupId = groupId;
        params.add("id", this.groupId);
        execute();
    }

    @Override
    protected final BaseResult parseResponse(final SafeJsonObject response) {
        return parseGetGroupResponse(response);
    }

    @Override
    public final String getUrl() {
        return ServerUrls.apiUrl + "group/" + groupId;
    }

    @Override
    protected final int getMethod() {
        return RequestMethod.GET;
    }

    private FeedResponse parseGetGroupResponse(final SafeJsonObject response) {
        FeedResponse result = null;
        if (response != null) {
            try {
                boolean success = response.getBoolean("success");
                // The payload is read before success is checked, because both branches use it: the
                // group on success, the error details on failure.
                final SafeJsonObject payload = response.getObject("payload");

                if (success) {
                    final ContactRepository cr = ContactRepository.getInstance();
                    final JSONObject jSonGroup = payload.toJson();
                    // groups not stored yet get flagged as new
                    boolean doNotify = (cr.findGroupByMirageId(jSonGroup.getString("id")) == null);

                    final Group group = EntityFactory.createGroup(jSonGroup);
                    if (doNotify)
                        group.setNew(true);
                    // The lookup above must run before this save; once the group is stored it
                    // would always be found and never flagged new.
                    cr.saveGroup(group);

                    result = new FeedResponse(group);

                } else {
                    // Failure still yields a non-null response, so the listener can tell a server
                    // error (error and errorCode set) from an unreadable reply (null).
                    result = new FeedResponse(null);
                    result.error = payload.optString("userInfo");
                    result.errorCode = payload.optInt("code");
                }
                // Both branches name the result after the requested groupId; an exception before
                // this point leaves null.
                result.setName(groupId);

            } catch (final Exception e) {
                Log.e("GetGroupRequest", "GET group error: " + e.getMessage(), e);
            }
        }

        return result;
    }

}
