package com.dravano.net;

/**
 * The backends ServerUrls can point at; NetConstants.sdkVersion picks one.
 */
public final class ServerEnvironment {
    public static final int STAGE = 0;
    public static final int PRODUCTION = 1;
    public static final int PRODUCTION2 = 2;

    private ServerEnvironment() {
    }
}
