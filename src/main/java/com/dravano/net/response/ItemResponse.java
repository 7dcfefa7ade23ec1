/*
 * Holds one Group. Neither success nor error is set here.
 */
package com.dravano.net.response;

import com.dravano.api.request.BaseResult;
import com.priberio.mirage.data.Group;

public final class ItemResponse extends BaseResult {

    public final Group item;

    public ItemResponse( final Group item ) {
        this.item = item;
    }
}
