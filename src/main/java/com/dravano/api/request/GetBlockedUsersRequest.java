/*
 * Fetches the blocked users with a GET to me/blocked and turns each payload entry into a Contact2.
 * The contacts are stored in the ContactRepository singleton and handed back in an
 * ObjectListResponse. The constructor calls execute() straight away, and the base class later
 * routes the reply through parseResponse to the parser below. A null result means the reply was
 * missing or unreadable, while a failed reply gives an empty ObjectListResponse.
 */
package com.dravano.api.request;

import android.util.Log;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.ObjectListResponse;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.EntityFactory;
import com.priberio.mirage.data.Contact2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class GetBlockedUsersRequest extends BaseRequest {
    public GetBlockedUsersRequest(final ResultListener listener) {
        super(listener);
        execute();
    }

    @Override
    protected final BaseResult parseResponse(final SafeJsonObject response) {
        return parseGetBlockedUsersResponse(response);
    }

    @Override
    protected final String getUrl() {
        return ServerUrls.apiUrl + "me/blocked";
    }

    @Override
    protected final int getMethod() {
        return RequestMethod.GET;
    }

    private ObjectListResponse parseGetBlockedUsersResponse(final SafeJsonObject response) {
        ObjectListResponse async = null;

        if (response != null) {
            try {
                final boolean success = response.getBoolean("success");
                List<Contact2> blockedUsers;
                if (success) {
                    // numResults decides whether payload is read at all. When it is 0 or absent
                    // (optInt gives 0), an empty list is returned and nothing is saved.
                    final int numResults = response.optInt("numResults");
                    blockedUsers = new ArrayList<Contact2>();
                    if (numResults > 0) {
                        final JSONArray blockedUsersJSon = response.getArray("payload");
                        // The loop runs over the array's own length, not numResults; for example,
                        // numResults 3 with two array entries yields two contacts.
                        final int length = blockedUsersJSon.length();
                        for (int iIndex = 0; iIndex < length; ++iIndex) {
                            final Contact2 contact = EntityFactory.createUser(blockedUsersJSon.getJSONObject(iIndex));
                            // Entries that EntityFactory returns as null are dropped, so the list
                            // can be shorter than the array.
                            if (contact != null) {
                                blockedUsers.add(contact);
                            }
                        }
                        // Saved before the response is built, so the repository already holds
                        // these contacts when the listener gets the result.
                        ContactRepository.getInstance().saveContacts(blockedUsers);
                    }
                    async = new ObjectListResponse(blockedUsers);
                } else {
                    async = new ObjectListResponse();
                }

                final StringBuilder sb = new StringBuilder();
                sb.append("Blocked response = ");
                sb.append(response);
            } catch (final Exception e) {
                Log.e("GetBlockedUsers", "Error while parsing " + getUrl() + " (Media Upload) response : " + e.getMessage(), e);
            }
        }

        return async;
    }


}
