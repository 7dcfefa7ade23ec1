/*
 * Deletes a group on the server, putting the id both in the URL path and in an "id" parameter, and
 * on success flags the matching local group as deleted. The result is a StatusResponse: true on
 * success, false with the payload code on failure, an error status for a null response, and null
 * if parsing throws.
 */
package com.dravano.api.request;

import android.util.Log;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.StatusResponse;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Group;

public final class DeleteGroupRequest extends BaseRequest {
	private String				groupId;

	@Override
	protected final BaseResult parseResponse(SafeJsonObject response) {
		return parseDeleteGroup(response);
	}
	
	public DeleteGroupRequest(ResultListener<StatusResponse> callback, String groupId) {
		super(callback);
		// Set before execute because getUrl builds the path from it.
		this.groupId = groupId;
		this.params.put("id", groupId);
		
		execute();
	}

	@Override
	public final String getUrl() {
		return ServerUrls.apiUrl + "group/" + groupId;
	}

	@Override
	protected final int getMethod() {
		return RequestMethod.DELETE;
	}

	private StatusResponse parseDeleteGroup(SafeJsonObject jsonObject) {
		StatusResponse result = null;
		if (jsonObject != null) {
			try {
				boolean success = jsonObject.getBoolean("success");
				if (success) {
					result = new StatusResponse(true);
					// A group that is not found locally is skipped, and the server result still
					// counts as success.
					Group group = ContactRepository.getInstance().findGroupByMirageId(groupId);
					if (group != null) {
						group.setDeleted(true);
					}
				} else {
					SafeJsonObject payload = jsonObject.getObject("payload");
					int code = payload.optInt("code");
					result = new StatusResponse(false, "error", code);
				}
			} catch (Exception e) {
				Log.e("PostDeleteGroupRequest", "Error while parsing " + getUrl() + " (Delete Group) response : " + e.getMessage(), e);
			}
		} else {
			result = new StatusResponse("error");
		}
		return result;
	}

}
