/*
 * Looks up a user with a POST to search and wraps the found Contact2, together with the raw
 * payload JSON text, in a PairResponse. One constructor takes a single query, searching by
 * username or, when it starts with '+', by a hashed phone number. The other sends a list of phone
 * numbers as given. Both call execute() at once.
 */
package com.dravano.api.request;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.PairResponse;
import com.dravano.log.LogUtil;
import com.priberio.mirage.contacts.ContactUtils;
import com.priberio.mirage.data.EntityFactory;
import com.priberio.mirage.data.Contact2;

import java.security.NoSuchAlgorithmException;
import java.util.List;

public final class PostSearchUserRequest extends BaseRequest {
    public PostSearchUserRequest(final ResultListener<PairResponse> listener, final String query) {
        super(listener);
        // The query must be non-empty, since charAt(0) throws on an empty string. A leading '+' is
        // the only test that treats the query as a phone number.
        if (query.charAt(0) == '+') {
            String strippedPhoneNumber = ContactUtils.stripPhoneFormatting(query);
            // If stripping yields null, the raw query is hashed as it is.
            if (null == strippedPhoneNumber) {
                strippedPhoneNumber = query;
            }
            try {
                params.add("telephones[0]", ContactUtils.hashPhoneNumber(strippedPhoneNumber));
            } catch (NoSuchAlgorithmException e) {
                // If the hash algorithm is unavailable, the error is logged and no telephones
                // param is added, but execute() still runs with an empty search.
                LogUtil.logError("PostSearchUserRequest", e);
            }
        } else {
            params.add("username", query);
        }
        execute();
    }

    public PostSearchUserRequest(final ResultListener<PairResponse> listener, final List<String> phoneNumbers) {
        super(listener);
        // Numbers are sent as telephones[0], telephones[1] and so on, in list order, without the
        // hashing the single-query form applies; an empty list sends no telephones params.
        for (int i = 0; i < phoneNumbers.size(); i++) {
            final String phoneNumber = phoneNumbers.get(i);
            params.add("telephones[" + i + "]", phoneNumber);
        }

        execute();
    }

    @Override
    public final BaseResult parseResponse(final SafeJsonObject response) {
        return parseSearchUserResponse(response);
    }

    @Override
    public final String getUrl() {
        return ServerUrls.apiUrl + "search";
    }

    /**
     * Success gives the user plus the payload's JSON text. Failure gives a pair of two nulls. A
     * null response or an exception gives null.
     */
    private static PairResponse parseSearchUserResponse(final SafeJsonObject response) {
        PairResponse dataResponse = null;
        try {
            if (null != response) {
                final boolean success = response.getBoolean("success");
                final SafeJsonObject payload = response.getObject("payload");
                if (success) {
                    final Contact2 user = EntityFactory.createUser(payload.toJson());
                    dataResponse = new PairResponse(user, payload.toJson().toString());
                } else {
                    dataResponse = new PairResponse(null, null);
                }
            }
        } catch (final Exception e) {
            LogUtil.logError("PostSearchUserRequest", e);
        }

        return dataResponse;
    }

    @Override
    protected final int getMethod() {
        return RequestMethod.POST;
    }


}
