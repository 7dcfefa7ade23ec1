package com.dravano.api.request;

/**
 * Routes a request through the RequestManager (see BaseRequest.execute). GET, POST, PUT and
 * DELETE go out as multipart posts, the two ENQUEUE routes as plain HTTP GETs on a queue.
 */
public final class RequestMethod {
    public static final int GET = 0;
    public static final int POST = 1;
    public static final int PUT = 2;
    public static final int DELETE = 3;
    public static final int ENQUEUE_PRIMARY = 4;
    public static final int ENQUEUE_SECONDARY = 5;

    private RequestMethod() {
    }
}
