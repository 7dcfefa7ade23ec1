/*
 * Static helpers for HTTP work: checking connectivity, turning RequestParams into an encoded query
 * string, stamping requests with app and device headers, building a pooled Apache HttpClient whose
 * https scheme uses TlsSocketFactory, and streaming a download into a caller's stream. download
 * takes its client from GlobalContext, and fetchBytes wraps it to return the body as bytes.
 * checkNetworkAndToast keeps one static toast across calls, so it does not stack a new message
 * while the last is still showing.
 */
package com.dravano.net;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import com.dravano.application.ClientKind;
import com.dravano.application.GlobalContext;
import com.dravano.config3.Analytics;
import com.dravano.net.request.RequestParams;
import com.dravano.widget.CustomToast;
import com.priberio.mirage.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class NetUtil {

    /**
     * Reports whether the active network is connected; with no active network it returns false.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) GlobalContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null ? netInfo.isConnected() : false;
    }

	/**
	 * Encode request parameters into "k=v&k1=v1&k2=v2.." form.
	 * @param params
	 * @return encoded string or empty string
	 */
	public static String buildQueryString(RequestParams params) {
        // A null params gives the empty string rather than null.
        String ret = "";
        if(params == null) {
            return ret;
        }

        // first suppresses the separator before the first pair, so the result does not start with
        // an ampersand.
        boolean first = true;
        StringBuilder sb = new StringBuilder();

        for (String key : params.keys()) {
            Object o = params.get(key);
            if (o == null) {
                continue;
            }

            // An array value expands into one pair per element under the same key, e.g. key tags
            // with {a, b} gives tags=a&tags=b; other values use toString, and null values are
            // skipped.
            if (o instanceof String[]) {
                String[] vals = (String[]) o;
                for (String val : vals) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append('&');
                    }
                    sb.append(encodeParam(key, val));
                }
            } else {
                if (first) {
                    first = false;
                } else {
                    sb.append('&');
                }
                sb.append(encodeParam(key, o.toString()));
            }
        }
        return sb.toString();
	}

    /**
     * Only the value is URL-encoded as UTF-8; the key is appended as given. If encoding throws,
     * the empty string is returned for this pair.
     */
    private static String encodeParam(String key, String val) {
        String s = "";
        try {
            s = key + "=" + URLEncoder.encode(val, "UTF-8");
        } catch (Exception ignored) { }
        return s;
    }

    /**
     * Produces "Mirage <versionName> (<model>; Android <sdk level>; <locale>)", the same string
     * used for the header and the client default.
     */
    private static String buildUserAgent(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("Mirage ")
                .append(Analytics.getVersionName(context))
                .append(" (")
                .append(Build.MODEL)
                .append("; Android ")
                .append(String.valueOf(Build.VERSION.SDK_INT))
                .append("; ")
                .append(Locale.getDefault().toString())
                .append(')');
        return sb.toString();
    }

    /**
     * Adds platform, language, device id, app version, model and User-Agent headers; GlobalContext
     * must already be set up, since it supplies the context.
     */
    public static void addDefaultHeaders(HttpRequestBase request) {
        request.addHeader("mirage_platform", "Android");
        request.addHeader("Accept-Language", Locale.getDefault().toString());
        request.addHeader("mirage_udid", Analytics.getUdid(GlobalContext.getInstance()));
        request.addHeader("mirage_version", Analytics.getVersion(GlobalContext.getInstance(), false));
        request.addHeader("mirage_device", Build.MODEL);
        request.addHeader("User-Agent", buildUserAgent(GlobalContext.getInstance()));
    }

    /**
     * Builds a thread-safe pooled client allowing up to 10 connections in total and 10 per route,
     * speaking HTTP/1.1 without Expect: 100-continue.
     */
    public static HttpClient createHttpClient() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        HttpParams params = new BasicHttpParams();

        params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 10);
        params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(10));
        params.setBooleanParameter("http.protocol.expect-continue", false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        // https goes through TlsSocketFactory on port 443 and plain http through the default
        // factory on port 80.
        schemeRegistry.register(new Scheme("https", new TlsSocketFactory(), 443));
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(connectionManager, params);

        // Routes are planned with the platform's default ProxySelector, so system proxy settings
        // apply to this client.
        client.setRoutePlanner(new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
        // Zero retries and no resending of requests already sent: a failed request is reported
        // once to the caller.
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        client.getParams().setParameter("http.useragent", buildUserAgent(GlobalContext.getInstance()));

        return client;
    }

	/**
	 * Download from the specified location into the given stream
	 * @param url
	 * @param os
	 * @param keepItInMemory
	 * @return the downloaded bytes if "keepItInMemory" is set, otherwise null
	 */
	public static byte[] download(final URI url, final OutputStream os, boolean keepItInMemory) {
		byte[] ret = null;
		HttpGet request = new HttpGet(url);
        InputStream is = null;
        ByteArrayOutputStream bos = null;

        try {
			// Uses the shared client GlobalContext keeps for ClientKind.DOWNLOAD.
			HttpClient client = GlobalContext.getHttpClient(ClientKind.DOWNLOAD);
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			// A response without a body returns null and writes nothing to os.
			if (entity == null) {
                return ret;
			}

			is = entity.getContent();

			// When keepItInMemory is true each chunk goes both to os and to a memory buffer, so
			// the body is held in the buffer as well.
			bos = keepItInMemory ? new ByteArrayOutputStream() : null;
			byte[] buf = new byte[1024];
			int read;
			// read returns -1 at end of stream; each chunk is written before the next read.
			while((read = is.read(buf)) >= 0) {
                os.write(buf, 0, read);
                if (keepItInMemory) {
                    bos.write(buf, 0, read);
                }
            }
			
			os.flush();
			if(bos != null) {
                bos.flush();
            }

		} catch(Throwable e) {
            // Any failure, checked ones included, leaves the method unchanged even though no
            // exception is declared.
            throw sneakyThrow(e);
        } finally {
            // Only the response stream is closed here; os belongs to the caller and stays open.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }

		// bos is null when keepItInMemory is false, so the result is null in that case.
		return bos == null ? null : bos.toByteArray();
	}
	
	/**
	 * The body arrives through the stream argument, not the return value, because keepItInMemory
	 * is false; a body-less response gives an empty array, and a malformed url makes URI.create
	 * throw IllegalArgumentException.
	 */
	public static byte[] fetchBytes(String url) {
		URI uri = URI.create(url);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		download(uri, bos, false);
		return bos.toByteArray();
	}

    /**
     * Last toast created, kept so repeated checks can tell whether a message is still on screen.
     */
    private static Toast toast;
    public static boolean checkNetworkAndToast(Activity activity) {
        boolean ret;
        // The assignment inside the condition returns true at once when the network is available.
        if (ret= isNetworkAvailable()) {
            return ret;
        } else if (toast == null || !toast.getView().isShown()) {
            toast = CustomToast.create(activity, R.string.network_error_msg, Toast.LENGTH_SHORT);
            toast.show();
        }
        return false;
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the throwable pass as is; the RuntimeException return type lets
        // callers write throw sneakyThrow(e) so the compiler sees the path end.
        throw (T) thrown;
    }
}
