/*
 * Base for requests whose reply matters only for its boolean success flag. Subclasses supply the
 * URL and method, while parseResponse is final, so every subclass shares this parsing.
 */
package com.dravano.api.request;

import com.dravano.net.SafeJsonObject;
import com.dravano.net.response.StatusResponse;

public abstract class SuccessRequest extends BaseRequest {
    public SuccessRequest(ResultListener listener) {
        super(listener);
    }

    @Override
    protected final BaseResult parseResponse(final SafeJsonObject response) {
        return parseSuccessResponse(response);
    }

    private static StatusResponse parseSuccessResponse(final SafeJsonObject response) {
        try {
            final boolean success = response.getBoolean("success");
            return new StatusResponse(success);
        } catch (final Exception e) {
            // an unreadable or missing response yields null
        }
        return null;
    }
}
