/*
 * Holds a list of MessageThread. The public constructor passes an unused byte to the private one
 * so that the two signatures differ. error is set explicitly to null and success is not set.
 */
package com.dravano.net.response;

import com.dravano.api.request.BaseResult;
import com.priberio.mirage.data.MessageThread;

import java.util.List;

public final class ResultListResponse extends BaseResult {

    private final List<MessageThread> items;

    public ResultListResponse( List<MessageThread> items ) {
        this(items,(byte)0);
    }

    private ResultListResponse( List<MessageThread> items, final byte ignored ) {
        this.items = items;
        this.error = null;
    }
}
