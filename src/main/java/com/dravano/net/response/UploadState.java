/*
 * Upload states as reported by numeric codes. The codes 0 to 4 follow the declaration order, so 1
 * is READY and 3 is ERR_INVALID_CHUNK.
 */
package com.dravano.net.response;

public enum UploadState {
    WAIT,
    READY,
    ERR_INVALID_PARAMS,
    ERR_INVALID_CHUNK,
    ERR_INVALID_UTID;

    public static UploadState fromCode(final int code) {

        switch (code) {
            case 0:
                return WAIT;

            case 1:
                return READY;

            case 2:
                return ERR_INVALID_PARAMS;

            case 3:
                return ERR_INVALID_CHUNK;

            case 4:
                return ERR_INVALID_UTID;

            // Any unknown code, for example 5 or -1, yields null, so callers must check for null
            // before using the result.
            default:
                return null;
        }
    }
}
