package com.dravano.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.dravano.application.GlobalContext;
import com.dravano.config3.Analytics;
import com.dravano.config3.StreamUtils;
import com.dravano.camera.effects.EffectsManager;
import com.dravano.net.AuthCertStore;
import com.dravano.net.NetUtil;
import com.dravano.net.ServerUrls;
import com.priberio.mirage.Refreshable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * In charge of keeping java's configuration files up to date from server.
 */
public class ConfigurationManager {
    private SharedPreferences prefs;
    private static ConfigurationManager instance;
    private Context context;

    /**
     * setContext must be called before update, which uses context for every file and asset access.
     */
    private ConfigurationManager() {
        prefs = GlobalContext.getPreferences("configuration_file");
    }

    public static ConfigurationManager getInstance() {
        if (instance == null) {
            instance = new ConfigurationManager();
        }

        return instance;
    }

    /**
     * Uses to load the configuration file from the assets folder
     */
    public final ConfigurationManager setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * returns last time the configuration was parsed
     */
    public final long getLastParsingTime() {
        // 0 when no parse was ever started.
        return prefs.getLong("last_config_parsing_time_in_millis", 0);
    }

    /**
     * Refresh the configuration
     */
    public final void refresh() {
        update(null);
    }

    /**
     * Entry point for configurations file download from server
     */
    public final void update(final Refreshable refreshable) {
        boolean parsed = true;
        boolean parsedFromAssets;

        boolean needToCheckConfigFileOnServer = false;

        // update the configuration file from local xml config file in assets
        SharedPreferences defaultConfigPrefs = GlobalContext.getPreferences(ConfigurationManager.class);
        // The asset copy is done only until it first succeeds; parseConfig catches its own errors,
        // so the flag is set even when parsing failed.
        if (defaultConfigPrefs.getBoolean("did_config_file_from_assets_parsed", false) == false) {
            try {
                File configFile = context.getFileStreamPath("config.xml");
                // An existing config.xml, e.g. an earlier download, is kept and parsed instead of
                // the asset.
                if (!configFile.exists()) {
                    AssetManager assetManager = context.getAssets();
                    // Takes the first listed file; an empty folder throws and is caught below.
                    InputStream from = assetManager.open("configuration-file/" + assetManager.list("configuration-file")[0]);
                    FileOutputStream to = new FileOutputStream(configFile);
                    StreamUtils.copy(from, to);
                    from.close();
                    to.flush();
                    to.close();
                }

                saveAndParse(refreshable);

                defaultConfigPrefs.edit().putBoolean("did_config_file_from_assets_parsed", true).apply();

                parsedFromAssets = true;
            } catch (Exception e) {
                Log.e("ConfigurationManager", "Error while updating config file from local default config.xml file : " + e.getMessage(), e);
                parsedFromAssets = false;
            }
        } else {
            parsedFromAssets = false;
        }

        // update the configuration file from server
        try {
            // The download goes to a temporary file that replaces config.xml only once it is complete.
            FileOutputStream outputStream = context.openFileOutput("config.xml.tmp", Context.MODE_PRIVATE);
            String serverFileMd5 = new String(NetUtil.download(URI.create(ServerUrls.configUrl), outputStream, true), "ISO-8859-1");
            outputStream.close();
            if (!context.getFileStreamPath("config.xml.tmp").renameTo(context.getFileStreamPath("config.xml"))) {
                throw new IOException("Could not replace config.xml with the downloaded file");
            }
            serverFileMd5 = Analytics.checksum(serverFileMd5);
            SharedPreferences md5Prefs = GlobalContext.getPreferences("config_files_cheksums");
            String md5FromPrefs = md5Prefs.getString("server", null);
            // No stored checksum yet means the download is always parsed.
            if (!TextUtils.isEmpty(md5FromPrefs)) {
                if (!md5FromPrefs.equals(serverFileMd5)) {
                    // update the configuration file from the just downloaded new config file but only if the file's md5 has changed
                    needToCheckConfigFileOnServer = true;
                }
            } else {
                needToCheckConfigFileOnServer = true;
            }

            if (needToCheckConfigFileOnServer) {
                saveAndParse(refreshable);

                // The checksum is stored only after the parse, so a failed download or copy leaves
                // the old one.
                SharedPreferences.Editor editor = md5Prefs.edit();
                editor.putString("server", serverFileMd5);
                editor.apply();
            } else {
                parsed = parsedFromAssets;
            }
        } catch (Exception e) {
            Log.e("ConfigurationManager", "Error while updating config file from just fetched server config.xml file : " + e.getMessage(), e);
            parsed = parsedFromAssets;
        }

        // Each parse runs finishUpdate through parseElements; when none happened it is called here
        // so the callback still arrives.
        if (!parsed) {
            finishUpdate(refreshable);
        }
    }

    /**
     * Effects and certificates are set up before the refreshable is notified, so it sees both.
     */
    public static void finishUpdate(final Refreshable refreshable) {
        EffectsManager effectsManager = EffectsManager.getInstance();
        effectsManager.markReady();
        effectsManager.initEffects();

        AuthCertStore.getInstance().loadCertificates();

        if (refreshable != null) {
            refreshable.refresh();
        }

    }

    /**
     * Returns a string from the preferences file. If the configuration was not fetched from the server yet, a null will be returned!
     */
    public final String getString(String key) {
        String result;

        try {
            // A key holding a non-string, such as the long parse time, throws ClassCastException
            // and yields null.
            result = prefs.getString(key, null);
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Returns a double from the preferences file. If the value is missing or not a number, 1 will be returned
     */
    public final double getDouble(String key) {
        double result;

        try {
            result = Double.parseDouble(prefs.getString(key, null));
        } catch (Exception e) {
            result = (double) 1;
        }

        return result;
    }


    /**
     * Returns an int from the preferences file. If the configuration was not fetched from the server yet, the def value will be returned
     */
    public final int getInt(String key, int def) {
        int result;

        try {
            // A missing key or text such as "3.5" throws and gives def.
            result = Integer.parseInt(prefs.getString(key, null));
        } catch (Exception e) {
            result = def;
        }

        return result;
    }

    /**
     * Returns a boolean from the preferences. If the configuration was not fetched from the server yet, the def value will be returned
     */
    public final boolean getBoolean(String key, boolean def) {
        boolean result;

        try {
            // A missing key gives def; any other text than "true", in any case, gives false.
            String value = prefs.getString(key, null);
            result = value == null ? def : Boolean.parseBoolean(value);
        } catch (Exception e) {
            result = def;
        }

        return result;
    }

    /**
     * Returns a long from the preferences. If the configuration was not fetched from the server yet, the def value will be returned
     */
    public final long getLong(String key, long def) {
        long result;

        try {
            result = Long.parseLong(prefs.getString(key, null));
        } catch (Exception e) {
            result = def;
        }

        return result;
    }

    private void saveAndParse(final Refreshable refreshable) {
        SharedPreferences.Editor editor = prefs.edit();
        // Stamped before parsing, and kept even when the parse fails.
        editor.putLong("last_config_parsing_time_in_millis", System.currentTimeMillis());
        editor.apply();

        ConfigParser.getInstance().parseConfig(refreshable);
    }
}
