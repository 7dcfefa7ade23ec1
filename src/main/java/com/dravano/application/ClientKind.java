package com.dravano.application;

/**
 * Which shared HttpClient GlobalContext.getHttpClient hands out; kinds it doesn't single out get
 * the default client.
 */
public final class ClientKind {
    public static final int DEFAULT = 0;
    public static final int SECONDARY = 1;
    public static final int STREAMING = 2;
    public static final int PRIMARY = 3;
    public static final int DOWNLOAD = 4;

    private ClientKind() {
    }
}
