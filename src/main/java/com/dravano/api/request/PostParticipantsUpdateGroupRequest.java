/*
 * Posts a participants update to group/<id>/participants and turns the reply into a
 * ContactsResponse. The recipients list goes to GroupRequest's constructor. The groupId,
 * recipients and phoneContacts fields used here are inherited from GroupRequest. A success saves
 * the returned group in the ContactRepository. Error code 2999 rebuilds the recipients with
 * per-number index lists. Any other error carries the payload's userInfo and code.
 */
package com.dravano.api.request;

import android.util.Log;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.ContactsResponse;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.EntityFactory;
import com.priberio.mirage.data.Group;
import com.priberio.mirage.data.Message3;

import java.util.List;

import org.json.JSONArray;

public final class PostParticipantsUpdateGroupRequest extends GroupRequest {
    public PostParticipantsUpdateGroupRequest(final ResultListener<ContactsResponse> listener, final String mirageId, final List<Message3> recipients) {
        super(listener, recipients);
        // Set before execute(), because getUrl reads groupId to build the path.
        this.groupId = mirageId;
        params.add("id", mirageId);
        execute();
    }

    @Override
    protected final BaseResult parseResponse(final SafeJsonObject response) {
        return this.parsePostParticipantsResponse(response);
    }

    @Override
    public final String getUrl() {
        return ServerUrls.apiUrl + "group/" + groupId + "/participants";
    }

    private ContactsResponse parsePostParticipantsResponse(final SafeJsonObject response) {
        ContactsResponse result = null;
        if (null != response) {
            try {
                boolean success = response.getBoolean("success");
                SafeJsonObject payload = response.getObject("payload");

                if (success) {
                    // The group returned by the server is saved over the stored one before it is
                    // wrapped, so the repository is current when the listener runs.
                    final Group group = EntityFactory.createGroup(payload.toJson());
                    final ContactRepository contactRepository = ContactRepository.getInstance();
                    contactRepository.saveGroup(group);

                    result = new ContactsResponse(group);

                } else {
                    final int code = payload.optInt("code");
                    if (code == 2999) {
                        // error 2999 carries per-number details, split into three lists
                        final JSONArray details = payload.getArray("details");
                        final int[][] lists = CreateGroupRequest.parseIndexes(details);
                        // The three arrays are taken by position: index 0 as basic, 1 as landline
                        // and 2 as mobile details. They are handed on together with this request's
                        // recipients and phoneContacts.
                        final int basicDetails[] = lists[0];
                        final int landLineDetails[] = lists[1];
                        final int mobileDetails[] = lists[2];

                        result = new ContactsResponse(this.recipients,
                                phoneContacts,
                                basicDetails,
                                landLineDetails,
                                mobileDetails);

                    } else {
                        // Any code other than 2999 gives a ContactsResponse with no group,
                        // carrying userInfo as error and the code as errorCode. A null response or
                        // a parse exception gives null.
                        result = new ContactsResponse(null);
                        result.error = payload.optString("userInfo");
                        result.errorCode = payload.optInt("code");
                    }
                }

            } catch (final Exception e) {
                Log.e("PostParticipantsUpdateGroupRequest", "create group error: " + e.getMessage(), e);
            }
        }

        return result;
    }

    @Override
    protected final int getMethod() {
        return RequestMethod.POST;
    }

}
