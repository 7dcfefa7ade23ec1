/*
 * Creates a group on the server from a name, an optional thumbnail file and a recipient list,
 * whose ids and phone entries the GroupRequest constructor has already put into params. The
 * constructor sends the request itself, so creating an instance is enough. On success the returned
 * group is stored in the ContactRepository and wrapped in a FeedResponse. On code 2999 the details
 * array becomes index lists that point back into the recipient and phone-contact lists. Other
 * failures carry the server's userInfo text and code.
 */
package com.dravano.api.request;

import android.util.Log;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.request.FileAttachment;
import com.dravano.net.response.FeedResponse;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.EntityFactory;
import com.priberio.mirage.data.Group;
import com.priberio.mirage.data.Message3;

import java.util.List;

import org.json.JSONObject;

public final class CreateGroupRequest extends GroupRequest {
	@Override
	protected final BaseResult parseResponse(SafeJsonObject response) {
		return parseCreateGroup(response);
	}

	public CreateGroupRequest(ResultListener<FeedResponse> callback, String name, List<Message3> recipients, String thumbPath) {
		super(callback, recipients);

		this.params.put("name", name);

		if (thumbPath != null) {
			this.params.setAttachment(new FileAttachment("thumb", thumbPath));
		}

		// Runs last, so the name and thumbnail are already in params when the request goes out.
		execute();
	}

	@Override
	public final String getUrl() {
		return ServerUrls.apiUrl + "group";
	}

	@Override
	protected final int getMethod() {
		// BaseRequest.execute sends GET and POST the same way, through RequestManager.get.
		return RequestMethod.GET;
	}

	private FeedResponse parseCreateGroup(SafeJsonObject jsonObject) {
		FeedResponse result = null;

		if (jsonObject != null) {
			try {
				boolean success = jsonObject.getBoolean("success");
				SafeJsonObject payload = jsonObject.getObject("payload");

				if (success) {
					JSONObject jsonRepresentation = payload.toJson();
					Group group = EntityFactory.createGroup(jsonRepresentation);
					// stored with its members, as the other group requests do
					ContactRepository.getInstance().saveGroup(group);

					result = new FeedResponse(group);
				} else {
					int code = payload.optInt("code");
					if (code == 2999) {
						int[][] indexes = parseIndexes(payload.getArray("details"));

						// The index arrays come in the order phones, ids, errors, and any of them
						// is null when details had no entry with the matching code.
						result = new FeedResponse(this.recipients, this.phoneContacts, indexes[0], indexes[1], indexes[2]);
					} else {
						result = new FeedResponse(null);
						result.error = payload.optString("userInfo");
						result.errorCode = code;
					}
				}
			} catch (Exception e) {
				// A parse failure leaves result null, so the listener receives null.
				Log.e("PostCreateGroupRequest", "create group error: " + e.getMessage(), e);
			}
		}

		return result;
	}
}
