/*
 * Chooses the backend base addresses once, at class load. ScaleConfig.maxCount is compared with
 * the ServerEnvironment constants to pick the stage, production or second production set, and any
 * other value falls back to the production set. A mirage.server system property then overrides
 * every address, and configUrl is derived last from whichever cdnUrl won.
 */
package com.dravano.net;

import com.dravano.config2.ScaleConfig;

public final class ServerUrls {

    /**
     * These fields are not final, so code can reassign them after load; configUrl does not follow
     * such changes.
     */
    public static String apiUrl;
    public static String uploadUrl;
    public static String webUrl;
    public static String cdnUrl;
    public static String shortUrl;
    public static final String configUrl;

    static {
        int environment = ScaleConfig.maxCount;
        if (environment == ServerEnvironment.STAGE) {
            apiUrl = "http://api.stage.appservice.example/";
            cdnUrl = "http://cdntest.mediahost.example/";
            webUrl = "http://stage.appservice.example";
            uploadUrl = "http://api.stage.appservice.example/";
            shortUrl = "http://stg.shortlink.example/add/{username}";
        } else if (environment == ServerEnvironment.PRODUCTION) {
            apiUrl = "https://api.appservice.example/";
            cdnUrl = "http://cdn.mediahost.example/";
            webUrl = "http://www.appservice.example";
            uploadUrl = "https://upload.appservice.example/";
            shortUrl = "http://shortlink.example/add/{username}";
        } else if (environment == ServerEnvironment.PRODUCTION2) {
            apiUrl = "http://api1.appservice.example/";
            cdnUrl = "http://cdn.mediahost.example/";
            webUrl = "http://www1.appservice.example";
            uploadUrl = "http://upload1.appservice.example/";
            shortUrl = "http://shortlink.example/add/{username}";
        } else {
            apiUrl = "https://api.appservice.example/";
            cdnUrl = "http://cdn.mediahost.example/";
            webUrl = "http://www.appservice.example";
            uploadUrl = "https://upload.appservice.example/";
            shortUrl = "http://shortlink.example/add/{username}";
        }
        // A setting points the app at another backend, such as the stand-in server in stubs/.
        String server = System.getProperty("mirage.server");
        if (server != null) {
            // The property value is used as given, e.g. S gives apiUrl, uploadUrl and cdnUrl S/
            // and webUrl S, so it should not end with a slash.
            apiUrl = uploadUrl = cdnUrl = server + "/";
            webUrl = server;
            shortUrl = server + "/add/{username}";
        }
        configUrl = cdnUrl + "clients_data/mirage/android/config.xml";
    }

}
