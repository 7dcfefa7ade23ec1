package com.dravano.net.response;

import com.dravano.api.request.BaseResult;
import com.priberio.mirage.data.Message;

public final class PairResponse extends BaseResult {

    public final Message message;

    public final String text;

    /**
     * Holds a message and a string together. This constructor leaves success unset.
     */
    public PairResponse(final Message message, final String text) {
        this.message = message;
        this.text = text;
    }

}
