package com.dravano.api.request;

/**
 * Passes a retry call back to the {@code BaseRequest}.
 */
public interface RetryListener {
    /**
     * Called when the request should be retried.
     */
    public void onRetry();
}
