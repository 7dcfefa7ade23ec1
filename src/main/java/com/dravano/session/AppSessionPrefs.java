/*
 * Keeps login tokens, usage counters and one-time flags for the app in one private
 * SharedPreferences file through a single shared instance, and decides when to show the rate-us
 * dialog. The constructor loads the tokens and counters into fields once; the setters and
 * increment methods update the field and write the same key, so those getters answer from memory.
 * Other flags, such as the tutorial, hint and rate-us keys, are read from the file on each call.
 * onUsage combines the usage and entrance counters, rateUsWhen and the rate-us flags before
 * posting a RateUsDialog, and this object is that dialog's dismiss listener.
 */
package com.dravano.session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Window;

import com.dravano.application.GlobalContext;
import com.dravano.config.ConfigurationManager;
import com.dravano.ui.SafeRunnable;
import com.dravano.ui.dialog.DialogDismissListener;
import com.dravano.ui.dialog.MirageDialog;
import com.dravano.ui.dialog.RateUsDialog;

/*
 * Persists the user's session details and app usage counters
 */
public class AppSessionPrefs
        implements DialogDismissListener {
    /**
     * Volatile so that getInstance's unlocked read sees a fully constructed object when another
     * thread created it.
     */
    private static volatile AppSessionPrefs instance;
    /**
     * Dialog that onUsage has queued or shown and that has not been dismissed yet; while it is
     * non-null onUsage creates no new dialog.
     */
    private RateUsDialog rateUsDialog;

    private String accessToken;
    private int entranceCount;
    private long accessTokenExpiry;
    private int resumesCount;
    private int widgetMenuShownTimes;
    private String publicAccessToken;
    private String refreshToken;
    private boolean blockedUsersFetched;
    private int usageCount;
    /**
     * Start of the rate-us waiting period in epoch milliseconds; onUsage adds the configured
     * number of days to it.
     */
    private long rateUsWhen;

    /**
     * Field initialisers run before the constructor body, so this is ready when the constructor
     * reads from it. Every key of this class lives in this one file.
     */
    SharedPreferences prefs = GlobalContext.getInstance().getSharedPreferences("user_details_shared_pref_file",
            Context.MODE_PRIVATE);

    /**
     * Double-checked locking: the outer null check skips the lock once the instance exists, and
     * the inner one stops two threads that both saw null from each building an instance.
     */
    public static AppSessionPrefs getInstance() {
        if (instance == null) {
            synchronized (AppSessionPrefs.class) {
                if (instance == null) {
                    instance = new AppSessionPrefs();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to get an instance. Missing keys load as null
     * tokens, zero counters and false. rateUsWhen defaults to the current time and that default is
     * not written back, so until setRateUsWhenNow runs the waiting period counts from whenever
     * this process creates the instance.
     */
    private AppSessionPrefs() {
        accessToken = prefs.getString("access_token",
                null
        );
        publicAccessToken = prefs.getString("public_access_token",
                null
        );
        accessTokenExpiry = prefs.getLong("access_token_expiry_timestamp_key",
                0
        );
        refreshToken = prefs.getString("refresh_access_token",
                null
        );
        entranceCount = prefs.getInt("entrance_counter",
                0
        );
        usageCount = prefs.getInt("usage_counter",
                0
        );
        rateUsWhen = prefs.getLong("rate_us_when",
                System.currentTimeMillis()
        );
        resumesCount = prefs.getInt("resumes_counter",
                0
        );
        widgetMenuShownTimes = prefs.getInt("widget_menu_shown_times",
                0
        );
        blockedUsersFetched = prefs.getBoolean("did_retreive_blocked_users",
                false
        );
    }

    // Entrances & Rate us
    public final void incrementEntranceCounter() {
        // The pre-increment updates the field before the write, so getEntranceCount returns the
        // new value at once.
        prefs.edit()
                .putInt("entrance_counter",
                        ++entranceCount
                ).apply();
    }

    /**
     * True only right after the first increment on a fresh file: the count is 0 before any
     * increment and 2 after the second.
     */
    public final boolean isFirstEntrance() {
        return entranceCount == 1;
    }

    public final int getEntranceCount() {
        return entranceCount;
    }

    /**
     * Counts one use and may queue the rate-us dialog on the given activity. With the default
     * threshold of 10, the tenth call resets the counter to 0 and runs the checks; the reset
     * happens even when no dialog follows, so the next attempt needs another full round of usages.
     */
    public final void onUsage(final Activity activity) {
        prefs.edit()
                .putInt("usage_counter",
                        ++usageCount
                ).apply();
        if (usageCount >= ConfigurationManager.getInstance()
                .getInt(
                        "Misc.UsageForRateUsDialog",
                        10
                )) {
            usageCount = 0;
            prefs.edit()
                    .putInt("usage_counter",
                            usageCount
                    )
                    .apply();
            // The dialog is considered only if the user hasn't chosen to rate, showing is still
            // allowed, and no earlier dialog is still pending.
            if (!prefs.getBoolean("rate_us_chosen",
                    false
            )
                    && prefs.getBoolean("rate_us_show",
                    true
            )
                    && rateUsDialog == null) {
                //check for time
                long daysToMillis = Math.round(
                        ConfigurationManager.getInstance().getDouble(
                                "Misc.DaysForRateUsDialog")
                                * 24 * 60 * 60 * 1000
                );
                // The configured days were turned into milliseconds above: 2.5 days gives 2.5 ×
                // 86,400,000 = 216,000,000 ms added to rateUsWhen.
                long whenToShow = rateUsWhen + daysToMillis;

                //check for min entrances
                long currentTime = System.currentTimeMillis();
                // isTimePassed is true while the waiting period is still running, so the check
                // below goes ahead only once currentTime has reached whenToShow.
                final boolean isTimePassed = currentTime < whenToShow;
                final int neededEntrances =
                        ConfigurationManager.getInstance()
                                .getInt(
                                        "Misc.EntrancesRequiredBeforeShowingRateUsDialog",
                                        3
                                );
                // Entrances come from incrementEntranceCounter; with the default of 3 the dialog
                // waits until at least the third entrance.
                final boolean hasMinimumEntrances = entranceCount >= neededEntrances;
                if (!isTimePassed && hasMinimumEntrances) {
                    //set dialog
                    final RateUsDialog dialog = new RateUsDialog(
                            activity
                    );
                    dialog.setDismissListener(
                            this
                    );
                    // Stored before posting, so a usage arriving during the 3-second delay sees a
                    // pending dialog and doesn't queue another.
                    rateUsDialog = dialog;
                    //show dialog
                    final Window window = activity.getWindow();
                    // The decor view's handler is null while the view isn't attached to a window;
                    // a handler on the activity's main looper is used then, so the runnable runs
                    // on the UI thread either way.
                    final Handler handler = window.getDecorView().getHandler();
                    Handler uiHandler = handler == null ? new Handler(activity.getMainLooper()) :
                            handler;
                    uiHandler.postDelayed(
                            new SafeRunnable() {
                                @Override
                                public final void execute() {
                                    // The flags are checked again after the delay because the
                                    // activity may be finishing and hideRateUsDialog or
                                    // markRateUsChosen may have run meanwhile. Each branch that
                                    // doesn't show the dialog calls onDismissed, clearing
                                    // rateUsDialog so a later round can try again.
                                    if (!activity.isFinishing()) {
                                        boolean shouldShow = prefs.getBoolean("rate_us_show"
                                        ,
                                                true
                                        ) && !prefs.getBoolean("rate_us_chosen",
                                                false
                                        );
                                        if (shouldShow) {
                                            dialog.show();
                                        } else {
                                            onDismissed(
                                                    dialog
                                            );
                                        }
                                    } else {
                                        onDismissed(
                                                dialog
                                        );
                                    }
                                }
                            },
                            3000L
                    );
                }
            }
        }
    }

    // Login Related
    public final void setAccessToken(final String token) {
        // A null token removes the key, as SharedPreferences does for a null string, so the next
        // launch loads null and hasAccessToken returns false.
        accessToken = token;
        prefs.edit()
                .putString("access_token",
                        token
                )
                .apply();
    }

    public final void setRefreshToken(final String token) {
        refreshToken = token;
        prefs.edit()
                .putString("refresh_access_token",
                        token
                ).apply();
    }

    public final boolean isFirstLaunchOfContactsFinished() {
        // Read from the file on each call; apply updates the in-memory preferences at once, so a
        // value just set is seen immediately.
        return this.prefs.getBoolean("is_first_launch_of_contacts_and_groups_finished",
                false
        );
    }

    public final void setFirstLaunchOfContactsFinished(final boolean newValue) {
        this.prefs.edit()
                .putBoolean("is_first_launch_of_contacts_and_groups_finished",
                        newValue
                )
                .apply();
    }

    public final boolean wereGroupsFetched() {
        return prefs.getBoolean("were_groups_fetched",
                false
        );
    }

    public final void markGroupsFetched() {
        prefs.edit()
                .putBoolean("were_groups_fetched",
                        true
                ).apply();
    }

    public final void setAccessTokenExpiry(long expiry) {
        accessTokenExpiry = expiry;
        prefs.edit()
                .putLong("access_token_expiry_timestamp_key",
                        expiry
                ).apply();
    }

    public final String getPublicAccessToken() {
        return this.publicAccessToken;
    }

    public final String getAccessToken() {
        return this.accessToken;
    }

    /**
     * Only tests for null; accessTokenExpiry is not consulted here.
     */
    public final boolean hasAccessToken() {
        return this.accessToken != null;
    }

    public final boolean didRetrieveBlockedUsers() {
        return this.blockedUsersFetched;
    }

    /**
     * The field is set first so didRetrieveBlockedUsers answers true immediately; commit writes to
     * disk before returning, unlike apply.
     */
    public final void markBlockedUsersRetrieved() {
        this.blockedUsersFetched = true;
        prefs.edit()
                .putBoolean("did_retreive_blocked_users",
                        true
                )
                .commit();
    }

    // Rate us
    public final void hideRateUsDialog() {
        // onUsage checks rate_us_show both before queuing and again when the delay ends, so
        // clearing it also stops a dialog that is already queued.
        prefs.edit()
                .putBoolean("rate_us_show",
                        false
                ).commit();
    }

    public final void allowRateUsDialog() {
        // Once the user has chosen to rate, showing cannot be switched back on here.
        boolean alreadyRated = prefs.getBoolean("rate_us_chosen",
                false
        );
        if (!alreadyRated) {
            prefs.edit()
                    .putBoolean("rate_us_show",
                            true
                    ).commit();
        }
    }

    /**
     * After this, onUsage neither queues nor shows the dialog, and allowRateUsDialog leaves
     * rate_us_show unchanged.
     */
    public final void markRateUsChosen() {
        prefs.edit()
                .putBoolean("rate_us_chosen",
                        true
                ).commit();
    }

    @Override
    public final void onDismissed(MirageDialog dialog) {
        // Compared by identity so that dismissing an older dialog object doesn't clear a newer
        // pending one.
        if (dialog == rateUsDialog) {
            rateUsDialog = null;
        }
    }

    /**
     * Restarts the waiting period from now and persists it, so later launches load this time
     * instead of defaulting to their own start time.
     */
    public final void setRateUsWhenNow() {
        this.rateUsWhen = System.currentTimeMillis();
        prefs.edit()
                .putLong("rate_us_when",
                        this.rateUsWhen
                ).apply();
    }

    public final String getLatestAdId() {
        return prefs.getString("latest_ad_id_stored_on_server",
                null
        );
    }

    public final void setLatestAdId(final String id) {
        prefs.edit()
                .putString("latest_ad_id_stored_on_server",
                        id
                )
                .apply();
    }

    public final boolean didCompleteTutorial() {
        return prefs.getBoolean("did complete tutorial",
                false
        );
    }

    public final void markTutorialCompleted() {
        prefs.edit()
                .putBoolean("did complete tutorial",
                        true
                )
                .apply();
    }

    public final int getTutorialStage() {
        return prefs.getInt("tutorial stage",
                0
        );
    }

    public final void setTutorialStage(final int stage) {
        prefs.edit()
                .putInt("tutorial stage",
                        stage
                ).apply();
    }

    public final int getIncomingMessageHintShownTimes() {
        return prefs.getInt(
                "incoming messgae hint shown times",
                0
        );
    }

    public final void incrementIncomingMessageHintShown() {
        // Reads the count from the file and writes count + 1; unlike the other counters this one
        // has no cached field.
        prefs.edit()
                .putInt(
                        "incoming messgae hint shown times",
                        getIncomingMessageHintShownTimes() +
                                1
                ).apply();
    }

    public final boolean hasShownInboxHint() {
        return prefs.getBoolean(
                "inbox_hint_showed",
                false
        );
    }

    public final void markInboxHintShown() {
        prefs.edit()
                .putBoolean(
                        "inbox_hint_showed",
                        true
                ).apply();
    }

    public final void markGetYoUser() {
        prefs.edit()
                .putBoolean(
                        "get_yo_user",
                        true
                )
                .apply();
    }

    public final boolean isGetYoUser() {
        return prefs.getBoolean(
                "get_yo_user",
                false
        );
    }

    /**
     * The widget-menu settings come from ConfigurationManager with the defaults shown, while the
     * related counters, resumesCount and widgetMenuShownTimes, are persisted by this class.
     */
    public static boolean isWidgetMenuAutoShowEnabled() {
        return ConfigurationManager.getInstance().getBoolean("ContactsWidgetMenuAutoShow" +
                        ".Enabled",
                true
        );
    }

    public final void incrementResumesCounter() {
        prefs.edit()
                .putInt("resumes_counter",
                        ++resumesCount
                ).apply();
    }

    public final int getResumesCount() {
        return resumesCount;
    }

    public static boolean isWidgetMenuShowAlways() {
        return ConfigurationManager.getInstance().getBoolean("ContactsWidgetMenuAutoShow" +
                ".ShowAlways", false);
    }

    /**
     * Defaults: 0 resumes before showing, 3 showings in getWidgetMenuShowTimes and 3000 in
     * getWidgetMenuDuration.
     */
    public static int getWidgetMenuResumesBeforeShow() {
        return ConfigurationManager.getInstance().getInt("ContactsWidgetMenuAutoShow" +
                        ".NumberOfResumesBeforeStartShowing",
                0
        );
    }

    public static long getWidgetMenuDuration() {
        return ConfigurationManager.getInstance().getLong("ContactsWidgetMenuAutoShow" +
                        ".Duration",
                3000L
        );
    }

    public static int getWidgetMenuShowTimes() {
        return ConfigurationManager.getInstance().getInt("ContactsWidgetMenuAutoShow" +
                        ".NumberOfTimesToShow",
                3
        );
    }

    public final void incrementWidgetMenuShownTimes() {
        prefs.edit()
                .putInt("widget_menu_shown_times",
                        ++widgetMenuShownTimes
                ).apply();
    }

    public final int getWidgetMenuShownTimes() {
        return widgetMenuShownTimes;
    }
}
