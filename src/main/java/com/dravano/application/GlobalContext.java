/*
 * Application subclass that wires up process-wide services at startup and hands them out through
 * static getters. onCreate() publishes the instance, configures tracking and Facebook, computes
 * three host ids and builds three HTTP clients, the logger and the image cache. It then moves
 * configuration refresh and data sync onto the shared AsyncTask pool and starts the first-launch
 * contact load and the contact change service. The instance, cache, client and logger statics stay
 * null until onCreate() has run. It also owns the contact migration worker and the localization
 * sync, whose progress isSyncRunning() and isSyncBusy() report.
 */
package com.dravano.application;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.facebook.SessionDefaultAudience;
import com.dravano.analytics.TrackingHelper;
import com.dravano.net.NetUtil;
import com.dravano.cachemanager.UiTask;
import com.dravano.cachemanager.image.ImageCache;
import com.dravano.cachemanager.toolbox.BitmapMemoryCache;
import com.dravano.cachemanager.toolbox.LruBitmapCache;
import com.dravano.cachemanager.toolbox.UiTaskFactory;
import com.dravano.camera.CameraHolder;
import com.dravano.config.ConfigurationManager;
import com.dravano.enummap.BitmapUtil;
import com.dravano.log.LogUtil;
import com.dravano.session.AppSessionPrefs;
import com.dravano.sound.SoundManager;
import com.dravano.tracking.EventTracker;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.SafeRunnable;
import com.dravano.ui.social.fb.FacebookConfigBuilder;
import com.dravano.ui.social.fb.FacebookManager;
import com.dravano.ui.social.fb.FacebookPermission;
import com.dravano.config3.Analytics;
import com.priberio.mirage.Refreshable;
import com.priberio.mirage.app.MirageApplication;
import com.priberio.mirage.contacts.ContactProviderChangedService;
import com.priberio.mirage.contacts.ContactUtils;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactMigrator;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.localization.LocalizationManager;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.HttpClient;

public class GlobalContext extends MirageApplication {
    private static GlobalContext instance;
    private static int primaryHostId;
    private static int secondaryHostId;
    private static int fallbackHostId;
    private static UiTask logger;
    private static ImageCache imageCache;
    private static BitmapMemoryCache requestQueue;
    private static HttpClient secondaryHttpClient;
    private static HttpClient defaultHttpClient;
    private static HttpClient streamingHttpClient;
    /**
     * Starts false, so code asking before any setInForeground(true) sees the app as backgrounded.
     */
    private static boolean inForeground = false;

    /**
     * Stays null unless onVersionChanged() started a migration; isSyncRunning() depends on that.
     */
    private ContactMigrator syncWorker;
    /**
     * Created by the first syncData() call and reused afterwards; isSyncBusy() treats null as
     * busy.
     */
    private LocalizationManager dataSyncTask;
    private boolean syncInProgress;
    private boolean firstLaunch = true;

    @Override
    public void onCreate() {
        // Published before super.onCreate() so that getInstance() and getPreferences() already
        // answer during the superclass startup.
        instance = this;
        super.onCreate();

        TrackingHelper.init(this);
        FacebookManager.configure(new FacebookConfigBuilder()
                .setAppId("YOUR_FACEBOOK_APP_ID")
                .setNamespace("YOUR_FACEBOOK_NAMESPACE")
                .setPermissions(new FacebookPermission[]{FacebookPermission.PUBLIC_PROFILE,
                        FacebookPermission.READ_STREAM, FacebookPermission.PUBLISH_ACTION})
                .setDefaultAudience(SessionDefaultAudience.FRIENDS)
                .applyDefaults()
                .build());

        // One id per build flavour; getHostId() returns these.
        primaryHostId = BitmapUtil.computeSize(BuildFlavor.PRIMARY);
        secondaryHostId = BitmapUtil.computeSize(BuildFlavor.SECONDARY);
        fallbackHostId = BitmapUtil.computeSize(BuildFlavor.FALLBACK);

        ConfigurationManager.getInstance().getInt("Communication.TimeoutSocketMS", 60000);
        ConfigurationManager.getInstance().getInt("Communication.ShortTimeoutSocketMS", 15000);
        defaultHttpClient = NetUtil.createHttpClient();
        secondaryHttpClient = NetUtil.createHttpClient();
        streamingHttpClient = NetUtil.createHttpClient();
        // The logger and the LRU cache are built before the image cache because ImageCache takes
        // both as constructor arguments.
        logger = UiTaskFactory.create(instance);
        requestQueue = new LruBitmapCache(LruBitmapCache.getDefaultCacheSize());
        imageCache = new ImageCache(logger, requestQueue);

        // Configuration refresh and data sync run off the main thread, each in its own try so a
        // failed refresh still lets syncData() run; errors are only logged.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new SafeRunnable() {
            @Override
            public void execute() {
                try {
                    ConfigurationManager.getInstance()
                            .setContext(GlobalContext.this)
                            .refresh();
                } catch (Exception e) {
                    LogUtil.logError("GlobalContext", e);
                }
                try {
                    GlobalContext.this.syncData();
                } catch (Exception e) {
                    LogUtil.logError("GlobalContext", e);
                }
            }
        });
        startContactLoad();
        startService(new Intent(this, ContactProviderChangedService.class));
    }

    /**
     * Runs only while the first contact load is not recorded as finished; the flag is set only
     * from the deleteContacts() completion callback, so a load that never completes is tried again
     * the next time this method runs.
     */
    private void startContactLoad() {
        if (!AppSessionPrefs.getInstance().isFirstLaunchOfContactsFinished()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new SafeRunnable() {
                public void execute() {
                    List<Contact2> contacts = ContactUtils.loadPrioritizedContacts();
                    ContactRepository.getInstance().deleteContacts(contacts, new Refreshable() {
                        @Override
                        public void refresh() {
                            AppSessionPrefs.getInstance().setFirstLaunchOfContactsFinished(true);
                            HomeScreen.broadcastCacheUpdate();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Empties the bitmap memory cache before hinting a collection.
        requestQueue.clear();
        System.gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SoundManager.getInstance().release();
        ContactRepository.getInstance().close();
    }

    public final void markNotFirstLaunch() {
        firstLaunch = false;
    }

    /**
     * Each caller class gets its own private preferences file named by its fully qualified class
     * name; needs onCreate() to have run, since it reads instance.
     */
    public static SharedPreferences getPreferences(Class<?> clazz) {
        return getPreferences(clazz.getName());
    }

    public static SharedPreferences getPreferences(String className) {
        return instance.getSharedPreferences(className, Context.MODE_PRIVATE);
    }

    public static GlobalContext getInstance() {
        return instance;
    }

    public static ImageCache getImageCache() {
        return imageCache;
    }

    /**
     * Any value that is neither PRIMARY nor SECONDARY gives fallbackHostId.
     */
    public static int getHostId(final int n) {
        if (n == BuildFlavor.PRIMARY) {
            return GlobalContext.primaryHostId;
        }
        if (n == BuildFlavor.SECONDARY) {
            return GlobalContext.secondaryHostId;
        }
        return GlobalContext.fallbackHostId;
    }

    /**
     * Unknown client kinds get the same client DEFAULT returns.
     */
    public static HttpClient getHttpClient(final int n) {
        if (n == ClientKind.DEFAULT) {
            return GlobalContext.defaultHttpClient;
        }
        if (n == ClientKind.SECONDARY) {
            return GlobalContext.secondaryHttpClient;
        }
        if (n == ClientKind.STREAMING) {
            return GlobalContext.streamingHttpClient;
        }
        return GlobalContext.defaultHttpClient;
    }

    public static void log(final String s) {
        GlobalContext.logger.log(s);
    }

    public static boolean isInForeground() {
        return GlobalContext.inForeground;
    }

    public static void setInForeground(final boolean inForeground) {
        GlobalContext.inForeground = inForeground;
    }

    /**
     * Records the crash and, when the analytics config asks for it, closes the camera before
     * handing the exception to the superclass handler.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        EventTracker.getInstance().logCrash(this, "GlobalContext",
            t.getName(), e);

        if (Analytics.shouldReleaseCamera()) {
            CameraHolder.getInstance().close();
        }

        super.uncaughtException(t, e);
    }

    /**
     * The migration worker is created and started only when the previous version passes
     * ContactMigrator.hasEnoughCapacity().
     */
    @Override
    protected final void onVersionChanged(int oldVersion, int newVersion) {
        super.onVersionChanged(oldVersion, newVersion);
        if (ContactMigrator.hasEnoughCapacity(oldVersion)) {
            syncWorker = new ContactMigrator(this);
            syncWorker.start();
        }
    }

    /**
     * True while a migration worker exists and its state is anything other than 2.
     */
    public final boolean isSyncRunning() {
        return syncWorker != null && syncWorker.getMigrationState() != 2;
    }

    /**
     * Returns at once if a sync is already marked in progress; the finally block clears the flag,
     * so an IOException from update() propagates without leaving the guard stuck.
     */
    public final void syncData() throws IOException {
        if (syncInProgress) {
            return;
        }
        syncInProgress = true;
        try {
            if (dataSyncTask == null) {
                dataSyncTask = new LocalizationManager(this);
            }
            dataSyncTask.update();
        } finally {
            syncInProgress = false;
        }
    }

    /**
     * Also reports busy before the first sync has created dataSyncTask.
     */
    public final boolean isSyncBusy() {
        return syncInProgress || dataSyncTask == null;
    }

    /**
     * Clears the finished flag first so startContactLoad() passes its check and loads contacts
     * again.
     */
    public final void reloadContacts() {
        AppSessionPrefs.getInstance().setFirstLaunchOfContactsFinished(false);
        startContactLoad();
    }
}
