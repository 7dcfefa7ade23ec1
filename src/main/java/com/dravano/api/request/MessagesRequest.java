/*
 * Fetches the user's new messages on the ENQUEUE_PRIMARY route. The payload mixes plain message id
 * strings with objects. Objects whose message_type is SYSTEM are built into system messages,
 * stored in the ContactRepository and collected. Both lists go into a SearchResponse, which is
 * null when success is false, numResults is not above zero, or parsing throws.
 */
package com.dravano.api.request;

import android.text.TextUtils;
import android.util.Log;

import com.dravano.log.LogUtil;
import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.SearchResponse;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.EntityFactory;
import com.priberio.mirage.data.MediaRecord;
import com.priberio.mirage.data.RecordGroup;
import com.dravano.ui.widget.systemmessage.builder.SystemMessageFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles a Request for messages to be obtained from the server.
 */
public final class MessagesRequest extends BaseRequest {
	@Override
	public final BaseResult parseResponse(SafeJsonObject response) {
		return parseMessages(response);
	}

	public MessagesRequest(ResultListener callback) {
		super(callback);

		execute();
	}

	@Override
	public final String getUrl() {
		return ServerUrls.apiUrl + "me/messages";
	}

	private static SearchResponse parseMessages(SafeJsonObject jsonObject) {
		SearchResponse response = null;
		if (jsonObject != null) {

			try {

				// An empty result gives null rather than an empty SearchResponse.
				if (jsonObject.getBoolean("success") && jsonObject.optInt("numResults") > 0) {
					JSONArray messages = jsonObject.getArray("payload");

					int iNum = messages.length();
					List<String> newMessages = new ArrayList<String>(iNum);
					List<MediaRecord> mrList = new ArrayList<MediaRecord>(iNum);
					for (int i = 0; i < iNum; i++) {
						// the payload holds message ids as well as system message objects
						JSONObject messageObject = messages.optJSONObject(i);
						// Objects with a message_type other than SYSTEM are skipped and not
						// collected.
						if (messageObject != null && messageObject.has("message_type")) {
							if ("SYSTEM".equals(messageObject.optString("message_type"))) {
								MediaRecord got = null;
								try {
									got = EntityFactory.createSystemMessage(messageObject);
									// A bulk system message is a RecordGroup: its children are
									// stored one by one, and the group itself is not stored.
									if (got.getUrl().equals(SystemMessageFactory.TYPE_BULK)) {
										RecordGroup rg = (RecordGroup) got;
										List<MediaRecord> children = rg.getChildren();
										for (MediaRecord child : children) {
											ContactRepository.getInstance().saveSystemMessage(child);
										}
									} else {
										ContactRepository.getInstance().saveSystemMessage(got);
									}
								} catch (Exception e) {
									Log.e("GetMessagesRequest", "Error while parsing system message : ", e);
								}

								// got is null only when building failed. If building succeeded but
								// saving threw, the message is still collected.
								if (got != null) {
									if (got.getUrl().equals(SystemMessageFactory.TYPE_BULK)) {
										RecordGroup rg = (RecordGroup) got;
										for (MediaRecord rawMR : rg.getChildren()) {
											mrList.add(rawMR);
										}
									} else {
										mrList.add(got);
									}
								}
							}
						} else {
							String messageId = messages.optString(i);
							// Empty id entries are dropped.
							if (!TextUtils.isEmpty(messageId)) {
								newMessages.add(messageId);
							}
						}
					}

					response = new SearchResponse(newMessages, mrList);
				}
			} catch (Exception e) {
				LogUtil.logError("GetMessagesRequest", e);
			}
		}
		return response;
	}

	@Override
	protected final int getMethod() {
		return RequestMethod.ENQUEUE_PRIMARY;
	}
}
