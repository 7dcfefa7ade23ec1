/*
 * Pairs a Message3, exposed as contact, with a text string. success is not set.
 */
package com.dravano.net.response;

import com.dravano.api.request.BaseResult;
import com.priberio.mirage.data.Message3;

public final class PairResponse extends BaseResult {

    public final Message3 contact;

    public final String text;

    public PairResponse(final Message3 message, final String text) {
        this.contact = message;
        this.text = text;
    }

}
