/*
 * A GetRequest that adds nothing of its own. It passes every constructor argument through
 * unchanged, so it fetches, retries and compares exactly like GetRequest.
 */
package com.dravano.net.request;

import com.dravano.api.request.RetryListener;

public final class BasicGetRequest extends GetRequest {

    public BasicGetRequest( final String url, final RequestParams params,
                            final ResponseCallback callback, final RetryListener session, final boolean cacheable,
                            final boolean retriable) {
        super(url,params,callback,session,cacheable,retriable);
    }
}
