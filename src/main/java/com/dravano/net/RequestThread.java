/*
 * Background thread that checks an address parses, then fires a retry callback when the network is
 * up and runs a refresh action; an exception at any step is printed and ends the run.
 */
package com.dravano.net;

import com.dravano.api.request.RetryListener;
import com.priberio.mirage.Refreshable;

import java.net.URI;

public final class RequestThread extends Thread {
    private final RetryListener listener;
    private final Refreshable refreshable;
    private final String api;

    public RequestThread(RetryListener retry, String api, Refreshable refetch) {
        this.listener = retry;
        this.refreshable = refetch;
        this.api = api;
    }

    @Override
    public void run() {
        try {
            // a malformed address aborts the run
            URI.create(api);
            // Offline, the retry is skipped but the refresh still runs.
            if (NetUtil.isNetworkAvailable() && listener != null) {
                listener.onRetry();
            }

            if (refreshable != null) {
                refreshable.refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
