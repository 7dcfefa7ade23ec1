/*
 * Result holding either a single Group or a page of Message3 items with contacts and parallel int
 * arrays of sizes, offsets and indexes. The Group constructor leaves the lists and arrays null,
 * and the list constructor sets item to null. name is not set by any constructor; it stays null
 * until setName is called. Getters return the stored references as they are.
 */
package com.dravano.net.response;

import com.dravano.api.request.BaseResult;
import com.priberio.mirage.contacts.MutableContact;
import com.priberio.mirage.data.Group;
import com.priberio.mirage.data.Message3;

import java.util.List;

public final class FeedResponse extends BaseResult {

    public final Group item;

    private List<Message3> items;

    private List<MutableContact> contacts;

    private int[] sizes;

    private int[] offsets;

    private int[] indexes;

    private String name;

    public FeedResponse(final Group item) {
        this.item = item;
    }

    public FeedResponse(List<Message3> items, List<MutableContact> contacts, final int[] sizes,
            final int[] offsets, final int[] indexes) {
        item = null;
        this.sizes = sizes;
        this.offsets = offsets;
        this.indexes = indexes;
        this.items = items;
        this.contacts = contacts;
    }

    public final String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    public final List<Message3> getItems() {
        return items;
    }

    public final List<MutableContact> getContacts() {
        return contacts;
    }

    public final int[] getSizes() {
        return sizes;
    }

    public final int[] getOffsets() {
        return offsets;
    }

    public final int[] getIndexes() {
        return indexes;
    }

}
