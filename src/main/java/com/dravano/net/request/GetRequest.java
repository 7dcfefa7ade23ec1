/*
 * Performs an HTTP GET whose response body is parsed as JSON and handed to the callback. execute()
 * runs doRequest() either on a RequestThread bound to the session or directly on the caller's
 * thread. doRequest() builds the URL with its query string, runs the call and retries transport
 * failures up to maxRetries. It reports exactly one result, either parsed JSON or null, per
 * non-retried attempt, and always removes the request from RequestManager when it is done.
 */
package com.dravano.net.request;

import com.dravano.net.NetUtil;
import com.dravano.net.RequestManager;
import com.dravano.net.RequestThread;
import com.dravano.net.SafeJsonObject;
import com.dravano.api.request.RetryListener;
import com.priberio.mirage.Refreshable;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GetRequest extends BaseRequest {

    /**
     * Number of retries made so far. It is compared against maxRetries.
     */
    int retries;

    /**
     * The last parsed response, or null after a failure. This is the value passed to the callback.
     */
    SafeJsonObject response;

    public GetRequest(final String url, final RequestParams params, final ResponseCallback callback,
        final RetryListener session, final boolean cacheable, final boolean retriable) {
        super(url, params, callback, session, cacheable, retriable);
    }

    @Override
    public final void execute(final HttpClient client) {

        if (!finished) {

            if (hasSession()) {

                // With a session, the actual request runs inside refresh(), which the
                // RequestThread triggers, and the session is given the chance to act first.
                // Without a session, the call blocks the current thread.
                new RequestThread(session, url, new Refreshable() {

                    @Override
                    public final void refresh() {
                        doRequest(client);
                    }
                }).start();
            }
            else {
                doRequest(client);
            }
        }
    }

    @Override
    protected final void doRequest(final HttpClient client) {

        try {
            // Empty or null params leave the url unchanged. Otherwise "?" and the encoded
            // parameters are appended, for example "…/feed" becoming "…/feed?page=2".
            final String string = params == null || params.isEmpty() ? "" : '?'
                + NetUtil.buildQueryString(params);

            final String fullUrl = url + string;

            final HttpGet httpGet = new HttpGet(fullUrl);
            NetUtil.addDefaultHeaders(httpGet);

            if (!finished) {

                boolean retried = false;

                try {

                    final HttpResponse resp = client.execute(httpGet);

                    final HttpEntity ent = resp.getEntity();

                    final String responseString = EntityUtils.toString(ent);

                    // If the request finished while the network call was running, the body is read
                    // but not kept, and response stays at its previous value.
                    if (!finished) {
                        response = new SafeJsonObject(new JSONObject(responseString));
                    }

                } catch (SSLHandshakeException sp) {

                    // The request is resubmitted to RequestManager, which reruns it once. retried
                    // then suppresses this call's callback so that only the resubmitted attempt reports.
                    response = null;
                    retried = true;
                    RequestManager.getInstance().execute(this, callback);

                } catch (Exception e) {
                    response = null;

                    // With maxRetries 3, up to three re-executions follow the first failure, four
                    // attempts in all. Setting retried makes only the last attempt report to the
                    // callback, and that attempt reports null once the retries are used up.
                    if (retriable && retries < maxRetries) {
                        retries++;
                        retried = true;
                        execute(client);
                    }
                } finally {
                    // The connection is aborted after every attempt, whether it succeeded or
                    // failed, so the underlying connection is released before any callback runs.
                    httpGet.abort();
                }

                if (!retried && callback != null && !finished) {
                    callback.onResult(response);
                }
            }
        } finally {
            // This runs even when an exception escapes. On a synchronous retry the nested
            // doRequest call removes the request first, and then this outer call removes it again.
            RequestManager.getInstance().remove(this);
        }
    }

    /**
     * Two GET requests are equal when their url and their RequestParams are equal.
     */
    @Override
    public boolean equals(final Object obj) {

        if (obj instanceof GetRequest) {
            final GetRequest req = (GetRequest) obj;
            return url.equals(req.url)
                && (params == null ? req.params == null : params.equals(req.params));
        }

        return false;

    }

}
