/*
 * Parameters for one request: string keys mapped to String or String[] values, plus at most one
 * file attachment. GetRequest encodes them into the query string and PostRequest into multipart
 * parts. Because equals compares values deeply and includes the attachment, two requests built
 * separately with the same content count as equal.
 */
package com.dravano.net.request;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class RequestParams implements Serializable {

    private static final long serialVersionUID = 2998615110643112604L;

    private final Map<String, Object> params;

    /**
     * Only one attachment is held; setting another replaces the previous one.
     */
    private FileAttachment attachment;

    public RequestParams() {
        super();
        params = new HashMap<String, Object>();
    }

    /**
     * Putting an existing key replaces its value.
     */
    public final void put(final String key, final String value) {
        params.put(key, value);
    }

    /**
     * Alias of put(String, String).
     */
    public final void add(final String key, final String value) {
        put(key, value);
    }

    /**
     * addAttachment and put(FileAttachment) both just replace the single attachment.
     */
    public final void addAttachment(final FileAttachment at) {
        setAttachment(at);
    }

    public final void put(final FileAttachment at) {
        setAttachment(at);
    }

    /**
     * Returns the map's live key-set view. The iteration order is whatever HashMap gives, so
     * multipart parts follow no fixed order.
     */
    public final Set<String> keys() {
        return params.keySet();
    }

    public final Object get(final String key) {
        return params.get(key);
    }

    /**
     * True only when there are no keys and no attachment. A request that carries just an
     * attachment is therefore not empty.
     */
    public final boolean isEmpty() {
        return params.isEmpty() && attachment == null;
    }

    public final void setAttachment(final FileAttachment at) {
        attachment = at;
    }

    public final FileAttachment getAttachment() {
        return attachment;
    }

    /**
     * Equal when both maps have the same size, every key exists in both, String values are equal
     * and non-String values match element by element as String[] arrays. The attachments must also
     * match. For example, {"ids": ["a","b"]} equals another map holding a separate array ["a","b"]
     * under "ids".
     */
    @Override
    public final boolean equals(final Object obj) {
        if (obj instanceof RequestParams) {
            final RequestParams req = (RequestParams) obj;

            if (params.size() == req.params.size()) {
                final Set<String> keys = params.keySet();

                for (final String key : keys) {
                    if (req.params.containsKey(key)) {
                        // deep comparison here, not a reference check
                        if (params.get(key) instanceof String) {
                            if (!params.get(key).equals(req.params.get(key))) {
                                return false;
                            }
                        } else {
                            final String[] mySarr = (String[]) params.get(key);
                            if (req.params.get(key) instanceof String[]) {
                                final String[] sarr = (String[]) req.params.get(key);

                                if (mySarr.length == sarr.length) {
                                    for (int i = 0; i < mySarr.length; i++) {
                                        final String string = mySarr[i];
                                        if (!string.equals(sarr[i])) {
                                            return false;
                                        }
                                    }
                                } else {
                                    return false;
                                }
                            } else {
                                return false;
                            }
                        }
                    } else {
                        return false;
                    }
                }

                // Both attachments must be null, or they must be equal under
                // FileAttachment.equals.
                return !(attachment == null ? req.attachment != null : !attachment
                            .equals(req.attachment));
            }
        }
        return false;
    }
}
