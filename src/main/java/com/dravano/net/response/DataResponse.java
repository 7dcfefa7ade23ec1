/*
 * Wraps one Message3 or an error message. The data constructor chains to the private one and then
 * sets success to true. The error constructor leaves data null and success unset.
 */
package com.dravano.net.response;

import com.dravano.api.request.BaseResult;
import com.priberio.mirage.data.Message3;

public final class DataResponse extends BaseResult {

    public final Message3 data;

    public DataResponse(final Message3 data) {
        this(data,null);
        success = true;
    }

    public DataResponse(final String error) {
        this(null,error);
    }

    private DataResponse ( final Message3 data, final String error ) {
        this.data = data;
        this.error = error;
    }
}
