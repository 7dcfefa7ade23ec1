package com.dravano.net;

/**
 * The verb a multipart post stands for; PUT and DELETE travel in its http_method part.
 */
public final class HttpMethod {
    public static final int GET = 0;
    public static final int PUT = 1;
    public static final int DELETE = 2;

    private HttpMethod() {
    }
}
