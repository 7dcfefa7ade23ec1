/*
 * Sends a multipart POST and passes the parsed JSON reply, or null, to the callback. buildRequest
 * turns every parameter into a UTF-8 text part and adds the attachment: either scaled bytes with
 * an MD5 checksum or the raw file. doRequest executes the post, opens a server-down dialog through
 * a broadcast when the error code is 302, retries failed chunk uploads a few times and resubmits
 * to RequestManager on an SSL handshake failure. On every exit path it removes itself from
 * RequestManager.
 */
package com.dravano.net.request;

import android.content.Intent;
import android.util.Log;

import com.dravano.application.GlobalContext;
import com.dravano.config3.StreamUtils;
import com.dravano.net.NetUtil;
import com.dravano.net.RequestManager;
import com.dravano.net.RequestThread;
import com.dravano.net.SafeJsonObject;
import com.dravano.api.request.RetryListener;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.UiEvent;
import com.dravano.log.LogUtil;
import com.priberio.mirage.Refreshable;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class PostRequest extends BaseRequest {

    /**
     * The UTF-8 charset used for every text part of the multipart body.
     */
    private final Charset charset;

    public PostRequest( final String url, final RequestParams params,
        final ResponseCallback callback, final RetryListener session, final boolean cacheable ) {

        // POST requests are built as non-retriable, so maxRetries stays 0. Chunk uploads instead
        // retry through a local counter in doRequest.
        super(url, params, callback, session, cacheable, false);
        charset = Charset.forName("UTF-8");
    }

    @Override
    public final void execute( final HttpClient client ) {

        if (!finished) {

            if (hasSession()) {

                new RequestThread(session, url, new Refreshable() {

                    @Override
                    public final void refresh() {
                        doRequest(client);
                    }
                }).start();

            } else {
                doRequest(client);
            }
        }
    }

    @Override
    protected final void doRequest( final HttpClient client ) {


        try {
            final HttpRequestBase httpRequestBase = buildRequest(url,params);

            // buildRequest returns null only when reading or scaling a scaled attachment fails.
            // The callback then receives null and no network call is made.
            if (httpRequestBase == null) {
                if (callback != null && !finished) {
                    callback.onResult( null );
                }
                return;
            }

            NetUtil.addDefaultHeaders(httpRequestBase);

            // Turning off expect-continue makes the client send the body at once instead of first
            // waiting for a 100 Continue reply.
            httpRequestBase.getParams().setBooleanParameter("http.protocol.expect-continue", false);

            if (!finished) {

                // Local attempt counter for chunk uploads. It starts at 1, and the check in the
                // catch block allows three retries.
                int retries = 1;

                do {

                    try {

                        final HttpResponse resp = client.execute(httpRequestBase);

                        if (!finished) {

                            final String responseString = EntityUtils.toString(resp.getEntity());

                            SafeJsonObject responseObject = new SafeJsonObject(new JSONObject(responseString));

                            if( !responseObject.getBoolean("success") ) {

                                SafeJsonObject payload = responseObject.optObject("payload");
                                // A reply with no payload is treated as code 1, so it never opens
                                // the server-down dialog.
                                int code = payload == null ? 1 : payload.optInt("code");

                                if ( code == 302 ) {

                                    // Code 302 asks the home screen to show the server-down dialog
                                    // through a broadcast. The callback still receives the same
                                    // response afterwards.
                                    Intent intent = new Intent( HomeScreen.ACTION_BROADCAST );
                                    intent.putExtra("broadcast_action_type", UiEvent.SHOW_SERVER_DOWN_DIALOG.name() );
                                    GlobalContext.getInstance().sendBroadcast( intent );
                                }
                            }

                            // The callback receives the parsed object whether "success" was true
                            // or false. Only transport and parse failures lead to null.
                            if (callback != null && !finished) {
                                callback.onResult(responseObject);
                            }

                            return;

                        } else if (resp.getEntity() != null) {
                            // When the request finished during the call, the body is consumed
                            // without parsing so the connection is freed. Control then falls to
                            // the null callback below, which finished suppresses.
                            resp.getEntity().consumeContent();
                        }
                    } catch (SSLHandshakeException sp) {

                        // The request is resubmitted and this attempt returns without calling the
                        // callback, so only the resubmitted run reports a result.
                        RequestManager.getInstance().execute(this, callback);
                        return;
                    } catch (Exception e) {

                        LogUtil.logError("PostRequest", e);

                        // chunk uploads are retried while the network is up
                        boolean resume = url.contains("upload_chunks") && retries++ <= 3
                                && NetUtil.isNetworkAvailable() && !finished;

                        // retries++ <= 3 compares the values 1, 2 and 3 and passes, then fails at
                        // 4. So a chunk upload gets at most four attempts, and a lost network or a
                        // finished request stops the retries earlier.
                        if (resume) {
                            continue;
                        }
                        NetUtil.isNetworkAvailable();
                    }

                    // Any failure that is not resumed ends here with a single null result.
                    if (callback != null && !finished) {
                        callback.onResult( null  );
                    }

                    return;

                } while (true);
            }
        } finally {
            RequestManager.getInstance().remove(this);
        }

    }

    /**
     * Builds the POST entity. All parameters are added first, then the attachment if there is one.
     * The method returns null only when scaling fails with an IOException.
     */
    private HttpRequestBase buildRequest( final String url, final RequestParams requestParams ) {
        final HttpPost httpPost;

        byte[] scaledBytes = null;

        // Null request params mean no parameters and no attachment.
        final FileAttachment attachment = requestParams == null ? null : requestParams.getAttachment();

        MultipartEntity multiPart = new MultipartEntity();

        {
            httpPost = new HttpPost(url);

            addParams(multiPart);

            if (attachment != null) {
                if (attachment.isScaled()) {
                    // if we scaled we send the bytes directly and apply md5
                    try {
                        // The file is resized to the attachment's width and height. The "md5" part
                        // carries the hex MD5 of exactly the bytes placed in the "data" part.
                        scaledBytes = StreamUtils.scaleToBytes(attachment.path, attachment.width,
                                attachment.height);

                        new StringBuilder().append("file sent with size : ")
                                .append(scaledBytes.length);
                        final MessageDigest digest = MessageDigest.getInstance("MD5");
                        digest.update(scaledBytes);

                        String md5 = StreamUtils.toHex(digest.digest());
                        multiPart.addPart("md5", new StringBody(md5, charset));
                    } catch (UnsupportedEncodingException e) {
                        Log.e("PostRequest", e.toString() + " in initHttpRequestBase", e);
                    } catch (IOException e) {
                        Log.e("PostRequest", e.toString() + " in initHttpRequestBase", e);
                        return null;
                    } catch (NoSuchAlgorithmException e) {
                        Log.e("PostRequest", e.toString() + " in initHttpRequestBase", e);
                    }
                    // Scaled bytes always go under the field name "data" with the path as file
                    // name; attachment.fieldName is not used here.
                    multiPart.addPart("data",
                            new ByteArrayBody(scaledBytes, attachment.path));
                } else {
                    // just send the file
                    final String contentType = attachment.image ? "image/jpeg" : "video/mp4";
                    // An unscaled file is streamed from disk under attachment.fieldName, as
                    // image/jpeg when it is an image and as video/mp4 otherwise.
                    final File file = new File(attachment.path);
                    final FileBody filebody = new FileBody(file, contentType);
                    multiPart.addPart(attachment.fieldName, filebody);
                }
            }

            httpPost.setEntity(multiPart);
        }

        return httpPost;
    }

    /**
     * Adds every non-null parameter as a UTF-8 text part. A String[] value becomes one part per
     * element under the same key, so "ids" with {"a","b"} yields two parts named "ids". Any other
     * value is sent as its toString().
     */
    private void addParams( final MultipartEntity multiPart ) {

        if (params != null) {

            try {
                // If an UnsupportedEncodingException occurs, the loop ends and keys not yet
                // visited are not added.
                for (final String key : params.keys()) {

                    final Object val = params.get(key);

                    if ( val != null ) {

                        if (val instanceof String[]) {

                            final String[] arr = (String[]) val;

                            for (final String value : arr) {

                                multiPart.addPart(key, new StringBody(value, charset));
                            }
                        }
                        else {
                            multiPart.addPart(key, new StringBody(val.toString(), charset));
                        }

                    }

                }
            } catch (UnsupportedEncodingException e) {
            }

        }

    }

    /**
     * Two POST requests are equal when their url and their RequestParams are equal. The charset is
     * not compared.
     */
    @Override
    public final boolean equals( final Object obj ) {

        if (obj instanceof PostRequest) {

            final PostRequest req = (PostRequest) obj;

            return url.equals(req.url)
                    && (params == null ? req.params == null : params.equals(req.params));
        }

        return false;
    }
}
