/*
 * Unmutes a group on the ENQUEUE_PRIMARY route, sending no parameters since the group id is in the
 * URL. It reports a StatusResponse: true when optBoolean reads success as true, and an error
 * status otherwise or for a null response. The result is null only if parsing throws.
 */
package com.dravano.api.request;

import android.util.Log;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.StatusResponse;

public final class UnmuteGroupRequest extends BaseRequest {
	private String				groupId;

	@Override
	protected final BaseResult parseResponse(SafeJsonObject response) {
		return parseUnmuteResult(response);
	}
	
	public UnmuteGroupRequest(ResultListener<StatusResponse> callback, String groupId) {
		super(callback);
		// Set before execute because getUrl builds the path from it.
		this.groupId = groupId;
		
		execute();
	}

	@Override
	public final String getUrl() {
		return ServerUrls.apiUrl + "group/" + groupId + "/unmute";
	}

	@Override
	protected final int getMethod() {
		return RequestMethod.ENQUEUE_PRIMARY;
	}

	private StatusResponse parseUnmuteResult(SafeJsonObject jsonObject) {
		StatusResponse result = null;
		if (jsonObject != null) {
			try {
				boolean success = jsonObject.optBoolean("success");
				if (success) {
					result = new StatusResponse(true);
				} else {
					result = new StatusResponse("error");
				}
			} catch (Exception e) {
				Log.e("GetUnmuteGroupRequest", "Error while parsing " + getUrl() + " (Delete Group) response : " + e.getMessage(), e);
			}
		} else {
			result = new StatusResponse("error");
		}
		return result;
	}


}
