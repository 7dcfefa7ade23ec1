package com.dravano.net;

/**
 * Build-time network settings.
 */
public final class NetConstants {
    /**
     * The backend this build talks to (a ServerEnvironment value).
     */
    public static final int sdkVersion = ServerEnvironment.PRODUCTION;

    private NetConstants() {
    }
}
