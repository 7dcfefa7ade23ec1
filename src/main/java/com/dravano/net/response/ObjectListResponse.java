/*
 * An ObjectsResponse for Contact2 lists. The no-argument form means failure with null items.
 */
package com.dravano.net.response;

import com.priberio.mirage.data.Contact2;

import java.util.List;

public final class ObjectListResponse extends ObjectsResponse {

    public ObjectListResponse() {}

    public ObjectListResponse( List<Contact2> items) {
        super(items);
    }
}
