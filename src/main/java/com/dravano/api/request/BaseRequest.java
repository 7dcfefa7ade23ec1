package com.dravano.api.request;

import com.dravano.net.RequestManager;
import com.dravano.net.SafeJsonObject;
import com.dravano.net.request.RequestParams;
import com.dravano.net.request.ResponseCallback;

/**
 * Base class for all Mirage Server requests.
 * Any backend request should extend this class and implement the abstract methods.
 * Requests are executed through the RequestManager.
 */
public abstract class BaseRequest<T extends BaseResult> {
    /**
     * Listener for the parsed result.
     */
    protected ResultListener<T> listener;
    /**
     * RequestParams for sending to Server.
     */
    protected RequestParams params;

    /**
     * Whether this request should be cached.
     */
    protected boolean shouldCache = true;
    /**
     * Whether this request must retrieve the data from the Server.
     */
    protected boolean mustRefresh = false;

    /**
     * Whether this request is queued silently.
     */
    protected boolean isSilent = false;
    
    /**
     * Whether this request is retried when it fails.
     */
    protected boolean retryOnFail = false;
    
    /**
     * Callback that hands the response over to parseResponse (implemented by subclasses).
     */
    protected ResponseCallback responseHandler;

    /**
     * Listener for handling of retries for requests.
     */
    protected RetryListener retryListener;

    /**
     * Request Constructor.
     * Provides an infrastructure that handles calling the listener after parsing the response.
     * @param callback callback for handling this request's result.
     */
    public BaseRequest(ResultListener<T> callback) {
        // Subclass constructors call execute() only after super() returns, so all listener and
        // params setup here comes before any request is sent.
        listener = callback;
        params = new RequestParams();

        responseHandler = new ResponseCallback() {
            @Override
            public final void onResult(SafeJsonObject response) {
                // The listener is not called when there is no listener. A null response skips
                // parseResponse and hands null to the listener, so parsers only ever see a
                // non-null object from here.
                if (listener != null && !released) {
                    if (response == null) {
                        listener.onResult(null);
                    }
                    else {
                        T result = parseResponse(response);
                        listener.onResult(result);
                    }
                }
            }
        };

        // This runs inside the base constructor, so a subclass override of supportsRetry() runs
        // before that subclass's own fields are set. When it returns false, retryListener stays
        // null and null is what the RequestManager receives.
        if (supportsRetry()) {
            retryListener = new RetryListener() {
                @Override
                public final void onRetry() {
                    // Calls the overridable onRetry() of the enclosing request, not of this
                    // anonymous listener.
                    BaseRequest.this.onRetry();
                }
            };
        }
    }

    /**
     * Provides a request the ability to retry.
     * 
     * @return true if the retry listener should be set.
     */
    protected boolean supportsRetry() {
        return false;
    }

    /**
     * Called through the retry listener.
     */
    protected void onRetry() {
        
    }
    
    /**
     * Flag handed to the RequestManager together with this request.
     * 
     * @return false unless a subclass overrides it.
     */
    protected boolean requiresSession() {
        return false;
    }
    
    /** 
     * Returns the url for this Request.
     */
    protected abstract String getUrl();

    /**
     * Used to route the request to the RequestManager in order to execute it.
     * @return Integer value for selecting the correct route.
     */
    protected abstract int getMethod();

    /**
     * Parse the response JSON from the response callback.
     * 
     * @param response parsed JSON response
     * @return Result of the request
     */
    protected abstract T parseResponse(SafeJsonObject response);
    
    /**
     * Sends this request through the RequestManager, routed by {@link #getMethod()}.
     */
    public final void execute() {
        // Reads the flags and params at call time, so subclasses must set shouldCache,
        // retryOnFail, params and any fields used by getUrl() before calling execute(). A method
        // value that matches no case sends nothing.
        switch (getMethod()) {
            case RequestMethod.POST:
            case RequestMethod.GET:
                RequestManager.getInstance().get(getUrl(), params,
                        responseHandler, retryListener,
                        shouldCache, requiresSession());
                break;
            case RequestMethod.PUT:
                RequestManager.getInstance().put(getUrl(), params,
                        responseHandler, retryListener,
                        shouldCache, requiresSession());
                break;
            case RequestMethod.DELETE:
                RequestManager.getInstance().delete(getUrl(), params,
                        responseHandler, retryListener,
                        shouldCache, requiresSession());
                break;
            case RequestMethod.ENQUEUE_PRIMARY:
                // Only the enqueue routes pass mustRefresh, isSilent and retryOnFail. The GET, PUT
                // and DELETE routes ignore those flags.
                RequestManager.getInstance().enqueue(getUrl(), params,
                        responseHandler, retryListener,
                        shouldCache, mustRefresh, isSilent, requiresSession(),
                        false, retryOnFail);
                break;
            case RequestMethod.ENQUEUE_SECONDARY:
                // Same call as ENQUEUE_PRIMARY; the only difference is that the ninth argument is
                // true.
                RequestManager.getInstance().enqueue(getUrl(), params,
                        responseHandler, retryListener,
                        shouldCache, mustRefresh, isSilent, requiresSession(),
                        true, retryOnFail);
                break;
        }
    }
}
