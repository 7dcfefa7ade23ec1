package com.dravano.net.queue;

import android.util.Log;

import com.dravano.application.ClientKind;
import com.dravano.application.GlobalContext;
import com.dravano.net.request.BaseRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;

/**
 * The Class RequestExecutorBase.
 *
 * @param <T>
 *          the generic type
 */
public class RequestExecutorBase<T extends BaseRequest> {

  /** The thread pool size. */
  private static int              threadPoolSize = 3;

  /** The executor. */
  private ExecutorService         executor       = Executors.newFixedThreadPool(threadPoolSize);

  /** The http client. */
  final HttpClient                httpClient     = GlobalContext.getHttpClient(ClientKind.PRIMARY);

  /** The second http client. */
  final HttpClient                secondHttpClient = GlobalContext.getHttpClient(ClientKind.SECONDARY);

  /**
   * Gets the second http client.
   *
   * @return the second http client
   */
  public final HttpClient getSecondHttpClient() {
    return secondHttpClient;
  }

  /**
   * Gets the http client.
   *
   * @return the http client
   */
  public final HttpClient getHttpClient() {
    return httpClient;
  }

  /**
   * Execute.
   *
   * @param request
   *          the request
   */
  public final void execute(final T request) {
    // Runs on a pool thread. Cacheable requests go through the secondary client and all others
    // through the primary one.
    executor.execute(new Runnable() {
      @Override
      public final void run() {
        try {
          if (request.getCacheable()) {
            request.execute(secondHttpClient);
          } else {
            request.execute(httpClient);
          }
        } catch (Exception e) {
          // Failures are only logged, so the caller is never told a request failed.
          Log.e("RequestsExecutorBase", "request execution failed with error : " + (e.getMessage()));
        }
      }
    });
  }
}
