/*
 * Singleton entry point for issuing requests. enqueue builds GET requests and hands them to one of
 * two SecondaryRequestExecutor queues, skipping ones already pending unless duplicate is set; get,
 * put and delete all become PostRequests run by the PrimaryRequestExecutor, with PUT and DELETE
 * carried in an http_method parameter. execute runs a single request from inside a
 * ConfigurationManager.update callback. Each enqueued or dispatched request is recorded in the
 * pending list until remove is called with it.
 */
package com.dravano.net;

import com.dravano.config.ConfigurationManager;
import com.dravano.api.request.RetryListener;
import com.dravano.net.queue.PrimaryRequestExecutor;
import com.dravano.net.queue.SecondaryRequestExecutor;
import com.dravano.net.request.BaseRequest;
import com.dravano.net.request.BasicGetRequest;
import com.dravano.net.request.GetRequest;
import com.dravano.net.request.PostRequest;
import com.dravano.net.request.RequestParams;
import com.dravano.net.request.ResponseCallback;
import com.dravano.session.AppSessionPrefs;
import com.priberio.mirage.Refreshable;

import java.util.Vector;

public final class RequestManager {
	private static final RequestManager instance = new RequestManager();
	private SecondaryRequestExecutor primaryQueue = new SecondaryRequestExecutor();
	private SecondaryRequestExecutor secondaryQueue = new SecondaryRequestExecutor();
	/**
	 * Package-private; supplies the two HTTP clients execute picks between and runs the posts
	 * built by dispatch.
	 */
	PrimaryRequestExecutor executor = new PrimaryRequestExecutor();
    /**
     * Vector methods are synchronized, so adds, removes and contains from different threads do not
     * corrupt the list; contains depends on the requests' equals.
     */
    private Vector<BaseRequest> pending;

	public static RequestManager getInstance() {
		return instance;
	}

	private RequestManager() {
        pending = new Vector<>();
	}
	
	public void execute(final BaseRequest request, final ResponseCallback callback) {
        // A request already cancelled is not run, and the callback receives null instead.
        if(request.isCancelled()) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }

        request.cancel();
        // The request runs only when ConfigurationManager.update invokes the refresh method given
        // here.
        ConfigurationManager.getInstance().update(new Refreshable() {
            @Override
            public void refresh() {
                try {
                    // Cacheable requests use the executor's second client, all others its first.
                    if(request.getCacheable()) {
                        request.execute(executor.getSecondHttpClient());
                    } else {
                        request.execute(executor.getHttpClient());
                    }
                } catch (Exception e) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("fail executing request: ");
                    msg.append(request.url);
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        });
	}

    public void enqueue(String url, RequestParams params, ResponseCallback callback, RetryListener listener,
                        boolean needToken, boolean useSecondaryQueue, boolean duplicate, boolean retry, boolean basic,
                        boolean cacheable)  {
        // With needToken the token is put into the caller's own params object, or into a new one
        // when params is null.
        RequestParams p = needToken ? withAccessToken(params) : params;

        GetRequest request = (basic) ? new BasicGetRequest(url, p, callback, listener, retry, cacheable)
                : new GetRequest(url, p, callback, listener, retry, cacheable);

        // A request equal to one still pending is dropped unless duplicate is true.
        if(pending.contains(request) && !duplicate) {
            return;
        }

        // Recorded before execution, so an equal request enqueued meanwhile is treated as a
        // duplicate.
        pending.add(request);
        if (useSecondaryQueue) {
            this.secondaryQueue.execute(request);
        } else {
            this.primaryQueue.execute(request);
        }
    }

    public void remove(BaseRequest request) {
        pending.remove(request);
    }
	
	public void get(String api, RequestParams params, ResponseCallback callback, RetryListener listener, boolean needToken, boolean retry) {
		dispatch(api, params, callback, listener, HttpMethod.GET, needToken, retry);
	}
	
	public void put(String api, RequestParams params, ResponseCallback callback, RetryListener listener, boolean needToken, boolean retry) {
		dispatch(api, params, callback, listener, HttpMethod.PUT, needToken, retry);
	}

    public void delete(String url, RequestParams params, ResponseCallback callback, RetryListener retryListener, boolean requiresToken, boolean retry) {
        dispatch(url, params, callback, retryListener, HttpMethod.DELETE, requiresToken, retry);
    }

	/**
	 * type is one of the HttpMethod constants; every method is sent as a PostRequest, and PUT and
	 * DELETE are marked through http_method.
	 */
	private void dispatch(String api, RequestParams params, ResponseCallback callback, RetryListener listener, int type, boolean needToken, boolean retry) {
        RequestParams rp = needToken ? withAccessToken(params) : params;
        // With needToken and an available token, the token goes both into the params and into the
        // address, e.g. api users with token T becomes users?access_token=T.
        String url = needToken && getAccessToken() != null ? api + "?access_token=" + getAccessToken() : api;
        // PUT and DELETE need a params object to carry http_method, so one is created when none
        // exists; a GET without a token keeps null params.
        if (rp == null && (type == HttpMethod.PUT || type == HttpMethod.DELETE)) {
            rp = new RequestParams();
        }
		if (type == HttpMethod.PUT) {
            rp.put("http_method", "PUT");
		} else if (type == HttpMethod.DELETE) {
            rp.put("http_method", "DELETE");
		}
		PostRequest request = new PostRequest(url, rp, callback, listener, retry);
        pending.add(request);
        executor.execute(request);
	}

    /**
     * The caller's params object is changed in place when given; with no token at all it is
     * returned unchanged.
     */
    private static RequestParams withAccessToken(RequestParams params) {
        RequestParams ret = params != null ? params : new RequestParams();

        String token = getAccessToken();
        if (token != null) {
            ret.put("access_token", token);
        }
        return ret;
    }

    /**
     * Prefers the user's access token and falls back to the public one; both may be null.
     */
    private static String getAccessToken() {
        String accessToken = AppSessionPrefs.getInstance().getAccessToken();
        return accessToken == null ? AppSessionPrefs.getInstance().getPublicAccessToken() : accessToken;
    }
}
