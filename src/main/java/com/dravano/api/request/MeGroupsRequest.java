/*
 * Fetches the groups the user belongs to on the ENQUEUE_PRIMARY route. Each payload entry is
 * turned into a Group, stored in the ContactRepository and collected into a ResultListResponse.
 * Only the first markLimit groups are flagged as saved, and a limit of zero or less keeps the
 * default of Integer.MAX_VALUE.
 */
package com.dravano.api.request;

import com.dravano.log.LogUtil;
import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.ResultListResponse;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.EntityFactory;
import com.priberio.mirage.data.Group;
import com.priberio.mirage.data.MessageThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles a request for groups the user is a member of.
 */
public final class MeGroupsRequest extends BaseRequest {
	/**
	 * Counted down during parsing and never reset, so a later parse on the same instance flags
	 * only the count that is left.
	 */
	private int markLimit = Integer.MAX_VALUE;

	@Override
	public final BaseResult parseResponse(SafeJsonObject response) {
		return parseGroups(response);
	}

	public MeGroupsRequest(ResultListener<ResultListResponse> callback, int markLimit) {
		super(callback);

		if (markLimit > 0) {
			this.markLimit = markLimit;
		}

		execute();
	}

	@Override
	public final String getUrl() {
		return ServerUrls.apiUrl + "me/groups";
	}

	private ResultListResponse parseGroups(SafeJsonObject jsonObject) {
		ResultListResponse response = null;
		if (jsonObject != null) {
			try {
				JSONArray groupArray = jsonObject.optArray("payload");
				// no payload
				if (groupArray == null) {
					return null;
				}

				// A missing payload returns null before success is read, and a false success also
				// leaves the response null.
				boolean success = jsonObject.getBoolean("success");

				if (success) {
					int count = groupArray.length();
					
					List<MessageThread> groupList = new ArrayList<MessageThread>(count);

					for (int i = 0; i < count; i++) {
						JSONObject groupObj = groupArray.getJSONObject(i);

						Group group = EntityFactory.createGroup(groupObj);

						// For example, with markLimit 2 and three groups, the first two are
						// flagged and the third is stored unflagged.
						if (markLimit > 0) {
							// only the first markLimit groups are flagged
							group.setSaved(true);
							markLimit--;
						}
						
						ContactRepository.getInstance().saveGroup(group);
						
						groupList.add(group);
					}

					response = new ResultListResponse(groupList);
					response.success = true;
				}
			} catch (Exception e) {
				LogUtil.logError("GetMeGroupsRequest", e);
			}
		}
		return response;
	}

	@Override
	protected final int getMethod() {
		return RequestMethod.ENQUEUE_PRIMARY;
	}
}
