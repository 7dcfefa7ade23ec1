/*
 * Mutes a group for a given time on the ENQUEUE_PRIMARY route and reports a StatusResponse. It is
 * true when optBoolean reads success as true, and an error status otherwise or for a null
 * response; the result is null only if parsing throws.
 */
package com.dravano.api.request;

import android.util.Log;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.StatusResponse;

public final class MuteGroupRequest extends BaseRequest {
	private String				groupId;

	@Override
	protected final BaseResult parseResponse(SafeJsonObject response) {
		return parseMuteResult(response);
	}
	
	public MuteGroupRequest(ResultListener<StatusResponse> callback, String groupId, float time) {
		super(callback);
		// Set before execute because getUrl builds the path from it.
		this.groupId = groupId;
		// Sent as the float's decimal text; for example, 60 becomes "60.0".
		this.params.put("time", Float.toString(time));
		
		execute();
	}

	@Override
	public final String getUrl() {
		return ServerUrls.apiUrl + "group/" + groupId + "/mute";
	}

	@Override
	protected final int getMethod() {
		return RequestMethod.ENQUEUE_PRIMARY;
	}

	private StatusResponse parseMuteResult(SafeJsonObject jsonObject) {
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
				Log.e("GetMuteGroupRequest", "Error while parsing " + getUrl() + " (Delete Group) response : " + e.getMessage(), e);
			}
		} else {
			result = new StatusResponse("error");
		}
		return result;
	}


}
