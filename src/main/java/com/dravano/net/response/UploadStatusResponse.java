/*
 * Upload status in two shapes. The success form carries message, offset, limit and state; the
 * failure form carries status, error and pending. Fields a constructor does not set keep their
 * defaults, such as status 0 on success or offset 0 on failure. The Integer arguments are unboxed,
 * so null throws a NullPointerException.
 */
package com.dravano.net.response;

import com.dravano.api.request.BaseResult;

public final class UploadStatusResponse extends BaseResult {

    public int status;

    public boolean pending;

    public String message;

    public int offset;

    public int limit;

    public UploadState state;

    public UploadStatusResponse(final String message, final Integer offset, final Integer limit,
        final UploadState state) {
        this.success = true;
        this.message = message;
        this.offset = offset;
        this.limit = limit;
        this.state = state;
    }

    public UploadStatusResponse( final Integer status, final String error, final boolean pending) {
        this.success = false;
        this.status = status;
        this.error = error;
        this.pending = pending;
    }
}
