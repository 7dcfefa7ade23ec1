/*
 * Shared base for group requests. It sorts recipients into server users and phone contacts and
 * writes both into params. Subclasses supply the URL, method and parsing, and call execute
 * themselves after this constructor. The recipients and phoneContacts lists line up by position
 * with the ids[i] and phones[i] parameters, which lets parseIndexes results be mapped back to
 * contacts.
 */
package com.dravano.api.request;

import android.text.TextUtils;

import com.dravano.net.SafeJsonObject;
import com.priberio.mirage.contacts.MutableContact;
import com.priberio.mirage.data.Message3;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupRequest extends BaseRequest {
	protected String groupId;
	protected List<Message3> recipients;
	protected List<MutableContact> phoneContacts;

	/**
	 * recipients must not be null, because its size is read before the loop.
	 */
	public GroupRequest(ResultListener callback, List<Message3> recipients) {
		super(callback);

		List<String> mirageIds = new ArrayList<String>(recipients.size());
		List<List<String>> contactPhones = new ArrayList<List<String>>(recipients.size());
		List<String> names = new ArrayList<String>(recipients.size());
		this.recipients = new ArrayList<Message3>();


		this.phoneContacts = new ArrayList<MutableContact>();

		for (Message3 contact : recipients) {
			// A recipient counts as a server user only when both getPath and getUrl2 are
			// non-empty. Otherwise it is sent by phone if it is a MutableContact, and dropped if
			// it is not.
			boolean hasAvatar = !TextUtils.isEmpty(contact.getPath()) && !TextUtils.isEmpty(contact.getUrl2());
			if (hasAvatar) {
				mirageIds.add(contact.getPath());
				this.recipients.add(contact);
			} else if (contact instanceof MutableContact) {
				contactPhones.add(((MutableContact) contact).getPhoneNumbers());
				names.add(contact.getTitle());

				this.phoneContacts.add((MutableContact) contact);
			}
		}

		int max = mirageIds.size();
		for (int i = 0; i < max; i++) {
			this.params.put("ids[" + i + "]", mirageIds.get(i));
		}

		max = contactPhones.size();
		// Each phone contact becomes a name plus its numbers; for example, a contact with two
		// numbers gives phones[0][name], phones[0][phones][0] and phones[0][phones][1].
		for (int i = 0; i < max; i++) {
			List<String> phones = contactPhones.get(i);
			this.params.put("phones[" + i + "][name]", names.get(i));

			for (int j = 0; j < phones.size(); j++) {
				this.params.put("phones[" + i + "][phones][" + j + "]", phones.get(j));
			}
		}
	}

	@Override
	protected String getUrl() {
		return null;
	}

	@Override
	protected BaseResult parseResponse(SafeJsonObject response) {
		return null;
	}

	@Override
	protected int getMethod() {
		return 0;
	}

	/**
	 * Reads the server's details array into three int arrays: [0] phone indexes and [1] id indexes
	 * from a code 505 entry, and [2] phone indexes from a code 2700 entry. For example,
	 * [{code:505, phones:{indexes:[0,2]}, ids:null}] gives {[0,2], [], null}. A null list gives an
	 * empty array, a code that never appears gives null, and a later entry with the same code
	 * replaces the earlier arrays.
	 */
	public static int[][] parseIndexes(JSONArray indexes) {
		int[][] result = new int[3][];
		int[] phoneIndexes = null;
		int[] idIndexes = null;
		int[] errorIndexes = null;

		JSONArray indexList = null;
		JSONObject index = null;

		for (int i = 0; i < indexes.length(); i++) {
			// A JSONException skips only the current entry and the loop goes on; other exceptions
			// leave the method.
			try {
				index = indexes.getJSONObject(i);
				int num = index.getInt("code");

				if (num == 505) {
					int len = 0;
					if (!index.isNull("phones")) {
						indexList = index.optJSONObject("phones").getJSONArray("indexes");
						len = indexList.length();
					}

					phoneIndexes = new int[len];

					for (int j = 0; j < len; j++) {
						phoneIndexes[j] = indexList.getInt(j);
					}

					len = 0;
					if (!index.isNull("ids")) {
						indexList = index.optJSONObject("ids").getJSONArray("indexes");
						len = indexList.length();
					}

					idIndexes = new int[len];
					for (int j = 0; j < len; j++) {
						idIndexes[j] = indexList.getInt(j);
					}

				} else if (num == 2700) {
					int len = 0;
					if (!index.isNull("phones")) {
						indexList = index.optJSONObject("phones").getJSONArray("indexes");
						len = indexList.length();
					}

					errorIndexes = new int[len];

					for (int j = 0; j < len; j++) {
						errorIndexes[j] = indexList.getInt(j);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		result[0] = phoneIndexes;
		result[1] = idIndexes;
		result[2] = errorIndexes;

		return result;
	}
}
