/*
 * Holds a list of names and a list of added records. removed is always null because the only
 * constructor assigns null to it.
 */
package com.dravano.net.response;

import com.dravano.api.request.BaseResult;
import com.priberio.mirage.data.MediaRecord;

import java.util.List;

public final class SearchResponse extends BaseResult {

    public final List<String> names;

    public final List<MediaRecord> added;

    public final List<MediaRecord> removed;

    public SearchResponse(final List<String> names, final List<MediaRecord> added) {
        this.names = names;
        this.added = added;
        removed = null;
    }

}
