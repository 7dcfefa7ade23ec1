/*
 * Edits a group with a PUT to group/<id>, sending a new name and a thumb file attachment only when
 * each is given. On success the returned group is built by EntityFactory and saved in the
 * ContactRepository before being wrapped in an ItemResponse.
 */
package com.dravano.api.request;

import android.util.Log;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.request.FileAttachment;
import com.dravano.net.response.ItemResponse;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.EntityFactory;
import com.priberio.mirage.data.Group;

public final class PutUpdateGroupRequest extends BaseRequest {
    public PutUpdateGroupRequest(final ResultListener<ItemResponse> listener,
                                 final String mirageId,
                                 final String groupName,
                                 final String scaledPhotoFile) {
        super(listener);
        // Assigned before execute(), because getUrl builds the path from groupId.
        this.groupId = mirageId;
        params.add("ID", mirageId);
        // A null name or photo is simply left out; a call with both null sends only the id.
        if (groupName != null) {
            params.add("name", groupName);
        }
        if (scaledPhotoFile != null) {
            params.addAttachment(new FileAttachment("thumb", scaledPhotoFile));
        }
        execute();
    }

    @Override
    protected final BaseResult parseResponse(final SafeJsonObject response) {
        return parsePutUpdateGroupResponse(response);
    }

    private String groupId;

    @Override
    public final String getUrl() {
        return ServerUrls.apiUrl + "group/" + groupId;
    }

    @Override
    protected final int getMethod() {
        return RequestMethod.PUT;
    }

    /**
     * A failed reply gives an ItemResponse with a null item and no error text. A null response, or
     * an exception such as a malformed group, gives null.
     */
    private static ItemResponse parsePutUpdateGroupResponse(final SafeJsonObject response) {
        ItemResponse result = null;
        if (response != null) {
            try {
                boolean success = response.getBoolean("success");
                final SafeJsonObject payload = response.getObject("payload");

                if (success) {
                    final Group group = EntityFactory.createGroup(payload.toJson());
                    final ContactRepository contactRepository = ContactRepository.getInstance();
                    contactRepository.saveGroup(group);
                    result = new ItemResponse(group);

                } else {
                    result = new ItemResponse(null);
                }
            } catch (final Exception e) {
                Log.e("PutUpdateGroupRequest", "create group error: " + e.getMessage(), e);
            }
        }

        return result;
    }

}
