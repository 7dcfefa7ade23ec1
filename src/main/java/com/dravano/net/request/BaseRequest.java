/*
 * Abstract base for HTTP requests. It holds the target url, the parameters, the callback, an
 * optional RetryListener session and the cacheable and retriable flags. Subclasses implement
 * execute(), which either runs doRequest() at once or defers it through the session, and
 * doRequest(), which performs the call. The finished flag is read by subclasses to skip work and
 * callbacks. cancel() and isCancelled() track a separate flag.
 */
package com.dravano.net.request;

import com.dravano.config.ConfigurationManager;
import com.dravano.api.request.RetryListener;

import org.apache.http.client.HttpClient;

public abstract class BaseRequest {

    protected boolean finished;

    public final String url;

    protected RequestParams params;

    protected ResponseCallback callback;

    protected RetryListener session;

    protected boolean cacheable;

    protected boolean retriable;

    public int maxRetries;

    private boolean cancelled;


    public BaseRequest(final String url, final RequestParams params, final ResponseCallback callback,
        final RetryListener session, final boolean cacheable, final boolean retriable) {
        super();
        this.url = url;
        this.params = params;
        this.callback = callback;
        this.session = session;
        this.cacheable = cacheable;
        this.retriable = retriable;

        // maxRetries is read from configuration, with a default of 3, only for retriable requests.
        // Otherwise it keeps its default of 0, so a retry check such as retries < maxRetries never
        // passes.
        if ( retriable ) {
            maxRetries = ConfigurationManager.getInstance().getInt("Misc.NumOfGetRequestsRetries",3 );
        }
    }

    public final boolean getCacheable() {
        return cacheable;
    }

    protected final boolean hasSession() {
        return session != null;
    }

    public abstract void execute( HttpClient client );

    protected abstract void doRequest( HttpClient client );

    /**
     * This only records the flag; nothing else happens when a request is cancelled.
     */
    public final void cancel() {
        cancelled = true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }
}
