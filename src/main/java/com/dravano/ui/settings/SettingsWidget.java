/*
 * Bottom panel of the home screen with a row of main buttons (profile, invite, settings) and a row
 * of invite buttons that send an invite by SMS or through other installed apps. The two rows
 * cross-fade: showInvites and showMainButtons each start a pair of 200 ms alpha animators, and the
 * fade-in end listeners switch which container is visible. Before showing the invite row, the
 * invite button makes sure a captured photo and share files exist; if the files are missing it
 * asks SocialShare to build them and waits for onResult. The widget must be built with a
 * HomeScreen context, and setMenuButton must be called before openMenu or closeMenu, since both
 * use menuButton.
 */
package com.dravano.ui.settings;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravano.analytics.AnalyticsEvent;
import com.dravano.analytics.TrackingHelper;
import com.dravano.common.PermissionHelper;
import com.dravano.enummap.BitmapUtil;
import com.dravano.log.LogUtil;
import com.dravano.session.ShareResultListener;
import com.dravano.session.SocialShare;
import com.dravano.tracking.EventTracker;
import com.dravano.tracking.TrackingEvent;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.ScreenNavigator;
import com.dravano.ui.photo.picker.CameraLauncher;
import com.dravano.ui.dialog.LoadingDialog;
import com.dravano.ui.dialog.TwoImageButtonDialog;
import com.dravano.ui.social.instagram.InstagramShare;
import com.dravano.ui.social.twitter.TwitterAvailability;
import com.dravano.ui.social.facebook.MirageFacebookStealthActivity;
import com.dravano.ui.widget.MirageMenuButton;
import com.priberio.mirage.R;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Message3;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class SettingsWidget extends RelativeLayout implements View.OnClickListener, View.OnTouchListener,
        ShareResultListener {
    /**
     * Text sent by the SMS, Twitter and WhatsApp invites. It stays null until initLayout or
     * refreshUser finds a self contact.
     */
    private String inviteMessage;
    protected View secondContainer;
    private MirageMenuButton menuButton;
    /**
     * Changes only through openMenu, closeMenu, resetMenu and markMenuOpen; isOpen and isMenuOpen
     * both return it.
     */
    private boolean menuOpen;
    /**
     * One lock shared by every button. A click sets it, and it is cleared one second later, so any
     * further click on any button within that second is dropped.
     */
    boolean clickLocked;
    LinearLayout mainButtonsContainer;
    RelativeLayout invitesContainer;
    private TextView usernameView;
    private ObjectAnimator invitesFadeIn, invitesFadeOut, mainFadeIn, mainFadeOut;
    /**
     * Shown while SocialShare prepares share content and cancelled in onResult; it is replaced on
     * each new share request.
     */
    private LoadingDialog loadingDialog;
    private HomeScreen homeScreen;

    /**
     * Builds the widget without XML attributes; the context must be a HomeScreen, as for the
     * constructors.
     */
    public static SettingsWidget create(Context context) {
        return new SettingsWidget(context, null);
    }

    /**
     * Used when inflating from XML. The cast throws ClassCastException when the context is not a
     * HomeScreen.
     */
    public SettingsWidget(Context context, AttributeSet attrs) {
        this((HomeScreen) context, attrs);
    }

    private SettingsWidget(HomeScreen context, AttributeSet attrs) {
        super(context, attrs);
        homeScreen = context;
        setBackgroundColor(getResources().getColor(R.color.mirage_brown));
        setOnTouchListener(this);
        initLayout(context);
        // Has to follow initLayout, because it looks up button views that only exist after
        // inflation.
        updateInviteButtons();
    }

    protected void initLayout(Context context) {
        // Clears earlier children, so calling initLayout again does not stack a second copy of the
        // layout.
        removeAllViews();
        LayoutInflater.from(context).inflate(R.layout.bottom_settings_layout, this);
        mainButtonsContainer = (LinearLayout) findViewById(R.id.settings_widget_main_btns_container);
        invitesContainer = (RelativeLayout) findViewById(R.id.settings_widget_invites_btns_container);
        usernameView = (TextView) findViewById(R.id.settings_widget_username);
        secondContainer = findViewById(R.id.settings_btn_second_container);
        findViewById(R.id.settings_btn_first_container).setOnClickListener(this);
        secondContainer.setOnClickListener(this);
        findViewById(R.id.settings_btn_third_container).setOnClickListener(this);
        findViewById(R.id.settings_widget_messages_button).setOnClickListener(this);
        findViewById(R.id.settings_widget_facebook_button).setOnClickListener(this);

        // The animators only change alpha. Visibility changes in the listeners below, only when a
        // fade-in ends.
        invitesFadeIn = ObjectAnimator.ofFloat(invitesContainer, "alpha", 1f);
        invitesFadeOut = ObjectAnimator.ofFloat(invitesContainer, "alpha", 0f);
        mainFadeIn = ObjectAnimator.ofFloat(mainButtonsContainer, "alpha", 1f);
        mainFadeOut = ObjectAnimator.ofFloat(mainButtonsContainer, "alpha", 0f);
        invitesFadeIn.setDuration(200);
        invitesFadeOut.setDuration(200);
        mainFadeIn.setDuration(200);
        mainFadeOut.setDuration(200);

        // Once the invite row has faded in, the main row is set to GONE, so it no longer takes
        // space or clicks.
        invitesFadeIn.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                mainButtonsContainer.setVisibility(View.GONE);
                invitesContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });
        // The mirror of the listener above: once the main row has faded in, the invite row is set
        // to GONE.
        mainFadeIn.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                mainButtonsContainer.setVisibility(View.VISIBLE);
                invitesContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        });


        // With no self contact, the username view and inviteMessage stay unset. Otherwise
        // "{username}" in the invite text is replaced; for example, "Join me as {username}" with
        // username "sam" becomes "Join me as sam".
        ContactRepository cr = ContactRepository.getInstance();
        Message3 self = cr.getSelfContact();
        if (null != self) {
            String username = self.getUrl2();
            usernameView.setText(username);
            inviteMessage =
                    getContext().getString(R.string.invite_message).replace("{username}",
                            username);
        }
    }

    /**
     * Checks all four app-specific invite buttons again. Each one is set to full alpha and enabled
     * only when its target is available, and dimmed to half alpha and disabled otherwise. Only
     * enabled buttons get this widget as their click listener.
     */
    private void updateInviteButtons() {

        /**
         * Priberio
         */
        if (isPriberioInstalled(homeScreen)) {
            enableButton(findViewById(R.id.settings_widget_priberio_button));
            findViewById(R.id.settings_widget_priberio_button).setOnClickListener(this);
        } else {
            disableButton(findViewById(R.id.settings_widget_priberio_button));
        }

        /**
         * WhatsApp
         */
        if (isWhatsAppInstalled(homeScreen)) {
            enableButton(findViewById(R.id.settings_widget_whatsapp_button));
            findViewById(R.id.settings_widget_whatsapp_button).setOnClickListener(this);
        } else {
            disableButton(findViewById(R.id.settings_widget_whatsapp_button));
        }

        /**
         * Twitter
         */
        if (TwitterAvailability.isAvailable(homeScreen)) {
            enableButton(findViewById(R.id.settings_widget_twitter_button));
            findViewById(R.id.settings_widget_twitter_button).setOnClickListener(this);
        } else {
            disableButton(findViewById(R.id.settings_widget_twitter_button));
        }

        /**
         * Instagram
         */
        if (InstagramShare.isAvailable(homeScreen)) {
            findViewById(R.id.settings_widget_instagram_button).setOnClickListener(this);
            enableButton(findViewById(R.id.settings_widget_instagram_button));
        } else {
            disableButton(findViewById(R.id.settings_widget_instagram_button));
        }
    }

    private static void enableButton(View button) {
        button.setAlpha(1);
        button.setEnabled(true);
    }

    private static void disableButton(View button) {
        button.setAlpha(0.5f);
        button.setEnabled(false);
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, so
     * result becomes true only when the lookup succeeds.
     */
    private static boolean isWhatsAppInstalled(Context context) {
        boolean result = false;
        try {
            context.getPackageManager().getApplicationInfo("com.whatsapp", 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Same lookup pattern as isWhatsAppInstalled, for the package named below.
     */
    private static boolean isPriberioInstalled(Context context) {
        boolean result = false;
        try {
            context.getPackageManager().getApplicationInfo("com.priberio", 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * Always returns to the main row before opening, so the menu never reopens on the invite row.
     */
    public final void openMenu() {
        showMainButtons();
        menuButton.open();
        menuOpen = true;
    }

    public final void closeMenu() {
        // Only the menu button and the flag change; whichever row was showing stays as it is.
        menuButton.close();
        menuOpen = false;
    }

    @Override
    public void onClick(View v) {
        // One-second debounce: the first click goes through and schedules the unlock, and clicks
        // in between return before the switch.
        if (!clickLocked) {
            clickLocked = true;
            v.postDelayed(new Runnable() {

                @Override
                public void run() {
                    clickLocked = false;
                }
            }, 1000l);
        } else {
            return;
        }
        switch (v.getId()) {
            case R.id.settings_btn_first_container: // profile
                homeScreen.closeContextMenu();
                ScreenNavigator.openProfile(homeScreen, false, 1);
                break;
            // The invite flow has three outcomes. With no captured image, it launches the camera
            // when permissions are granted. With an image and existing share files, it shows the
            // invite row. With an image but no files, it starts SocialShare and waits for
            // onResult.
            case R.id.settings_btn_second_container: // invite
                if (CameraLauncher.hasCapturedImage()) {
                    if (SocialShare.socialFilesExist()) {
                        showInvites();
                    } else {
                        Message3 self = ContactRepository.getInstance().getSelfContact();
                        // Without a self contact there is no image path or name to share, so the
                        // click does nothing.
                        if (null == self) {
                            break;
                        }
                        loadingDialog = new LoadingDialog(homeScreen); // disposed by the result listener
                        loadingDialog.show();
                        SocialShare.setListener(this);
                        SocialShare.setContext(homeScreen);
                        SocialShare.requestDeleteAfterShare();
                        // The self contact's image path and its getUrl2 value are passed to
                        // SocialShare. Completion arrives through onResult, which closes the
                        // dialog and shows the invite row on success.
                        SocialShare.shareToSocial(self.getImagePath(), self.getUrl2());
                    }
                } else {
                    // When hasPermissions returns false, nothing is launched on this click.
                    if (PermissionHelper.hasPermissions(homeScreen)) {
                        CameraLauncher.launch(homeScreen);
                    }
                }
                break;
            case R.id.settings_btn_third_container: // settings
                homeScreen.closeContextMenu();
                HomeScreen settingsHome = homeScreen;
                Intent i = new Intent(settingsHome, SettingsScreenFragment.class);
                settingsHome.startActivity(i);
                // Slides the settings activity in over the home screen, with no exit animation for
                // the home screen.
                settingsHome.overridePendingTransition(R.anim.slide_in_fragment, 0);
                break;

                /**
                 * Invite
                 */
            case R.id.settings_widget_messages_button:
                Intent intent = new Intent();
                // Below KitKat the SMS app is opened with ACTION_VIEW on "sms:"; from KitKat on,
                // ACTION_SENDTO with "smsto:" is used. Both pass the invite text as sms_body.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("sms:"));
                    intent.putExtra("sms_body", inviteMessage);
                } else {
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("smsto:"));
                    intent.putExtra("sms_body", inviteMessage);
                }
                // startActivity throws when no app handles the intent, and that is caught here.
                // Tracking runs after the call, so a failed launch is never counted.
                try {
                    getContext().startActivity(intent);
                    Map<String, String> attr = new HashMap<String, String>(1);
                    attr.put("type", "SMS");
                    EventTracker.getInstance().trackEvent(TrackingEvent.INVITE_USER, attr);
                    TrackingHelper.trackEventWithValue(homeScreen,
                            AnalyticsEvent.INVITE_USER.getEventName(), "SMS");
                } catch (Exception e) {
                    Log.e("SettingsWidget", "settings_widget_messages ", e);
                }
                break;
            case R.id.settings_widget_twitter_button:
                // Tweet intent with the invite text and an image, aimed at the Twitter app's
                // package.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                intent.setPackage("com.twitter.android");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, inviteMessage);
                try {
                    // insertImage copies the image file into the media store and returns its
                    // content URI string. If the file is missing, FileNotFoundException is logged
                    // and the intent goes out with text only.
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(
                            MediaStore.Images.Media.insertImage(getContext().getContentResolver(),
                                    SocialShare.mirageTwitterImagePath,
                                    getContext().getString(R.string.app_name),
                                    getContext().getString(R.string.settings_widget_invite))));
                } catch (FileNotFoundException e) {
                    Log.e("tag", "Failed to copy asset file: mirage.jpg", e);
                }
                try {
                    getContext().startActivity(intent);
                    Map<String, String> attr = new HashMap<String, String>(1);
                    attr.put("type", "TW");
                    EventTracker.getInstance().trackEvent(TrackingEvent.INVITE_USER, attr);
                    TrackingHelper.trackEventWithValue(homeScreen,
                            AnalyticsEvent.INVITE_USER.getEventName(), "TW");
                } catch (Exception e) {
                    Log.e("SettingsWidget", "settings_widget_whatsapp ", e);
                }
                break;
            case R.id.settings_widget_priberio_button:
                intent = new Intent();
                // This invite sends only an image stream, with no invite text, and the MIME type
                // is set after the stream extra is added.
                intent.setAction(Intent.ACTION_SEND);
                intent.setPackage("com.priberio");
                try {
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(
                            MediaStore.Images.Media.insertImage(getContext().getContentResolver(),
                                    SocialShare.mirageImagePath,
                                    getContext().getString(R.string.app_name),
                                    getContext().getString(R.string.settings_widget_invite))));

                } catch (FileNotFoundException e) {
                    Log.e("tag", "Failed to copy asset file: mirage.jpg", e);
                }
                intent.setType("image/jpeg");

                try {
                    getContext().startActivity(intent);
                    Map<String, String> attr = new HashMap<String, String>(1);
                    attr.put("type", "Priberio");
                    EventTracker.getInstance().trackEvent(TrackingEvent.INVITE_USER, attr);
                    TrackingHelper.trackEventWithValue(homeScreen,
                            AnalyticsEvent.INVITE_USER.getEventName(), "Priberio");
                } catch (Exception e) {
                    Log.e("SettingsWidget", "settings_widget_email ", e);
                }
                break;
            case R.id.settings_widget_whatsapp_button:
                // Plain-text share of the invite message, aimed at the WhatsApp package.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage("com.whatsapp");
                intent.putExtra(Intent.EXTRA_TEXT, inviteMessage);
                try {
                    getContext().startActivity(intent);
                    Map<String, String> attr = new HashMap<String, String>(1);
                    attr.put("type", "WA");
                    EventTracker.getInstance().trackEvent(TrackingEvent.INVITE_USER, attr);
                    TrackingHelper.trackEventWithValue(homeScreen,
                            AnalyticsEvent.INVITE_USER.getEventName(), "WA");
                } catch (Exception e) {
                    Log.e("SettingsWidget", "settings_widget_whatsapp ", e);
                }
                break;

            case R.id.settings_widget_facebook_button:
                // Opens an in-app activity. A failure to start it is swallowed without logging,
                // and it is then not tracked.
                intent = new Intent(getContext(), MirageFacebookStealthActivity.class);
                try {
                    getContext().startActivity(intent);
                    Map<String, String> attr = new HashMap<String, String>(1);
                    attr.put("type", "FB");
                    EventTracker.getInstance().trackEvent(TrackingEvent.INVITE_USER, attr);
                    TrackingHelper.trackEventWithValue(homeScreen,
                            AnalyticsEvent.INVITE_USER.getEventName(), "FB");
                } catch (Exception e) {
                }
                break;

            case R.id.settings_widget_instagram_button:
                // share() is not wrapped in a try block, so this invite is tracked whenever
                // share() returns, unlike the other targets.
                InstagramShare.share();
                Map<String, String> fbAttr = new HashMap<String, String>(1);
                fbAttr.put("type", "IG");
                EventTracker.getInstance().trackEvent(TrackingEvent.INVITE_USER, fbAttr);
                TrackingHelper.trackEventWithValue(homeScreen,
                        AnalyticsEvent.INVITE_USER.getEventName(), "IG");
                break;

        }
    }

    private void showInvites() {
        // Starts both halves of the cross-fade at once; the invite row's fade-in listener switches
        // visibility when it ends.
        invitesFadeIn.start();
        mainFadeOut.start();
    }

    private void showMainButtons() {
        // The reverse cross-fade; the main row's fade-in listener switches visibility when it
        // ends.
        invitesFadeOut.start();
        mainFadeIn.start();
    }

    public final void resetMenu() {
        // Clears the flag without touching menuButton, unlike closeMenu, and switches back to the
        // main row.
        menuOpen = false;
        showMainButtons();
    }

    /**
     * Returns true only when the menu is open on the invite row and it switches back to the main
     * row. The visibility it checks is set by the animator listeners, so during a cross-fade it
     * still reflects the row from before the switch.
     */
    public final boolean hideMenuIfOpen() {
        boolean result = false;
        if (menuOpen && invitesContainer.getVisibility() == View.VISIBLE) {
            showMainButtons();
            result = true;
        }
        return result;
    }

    /**
     * Consumes every touch event so it does not pass through the widget.
     */
    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        return true;
    }

    public final void setMenuButton(MirageMenuButton menuButton) {
        this.menuButton = menuButton;
    }

    /**
     * Shows the loading dialog and registers this widget with SocialShare before handing the
     * shared image's file path to CameraLauncher, so a later onResult can close the dialog.
     */
    public final void handleSharedImage(Uri receivedImageUri) {
        loadingDialog = new LoadingDialog(homeScreen);
        loadingDialog.show();
        SocialShare.setListener(this);
        String path = BitmapUtil.getPathFromUri(homeScreen, receivedImageUri);
        CameraLauncher.launchWithImage(homeScreen, path);
    }

    public final void refreshUser() {
        // Repeats initLayout's username and invite-text update, then checks which invite apps are
        // available again, since apps may have been installed or removed since the last check.
        ContactRepository cr = ContactRepository.getInstance();
        Message3 self = cr.getSelfContact();
        if (null != self) {
            String username = self.getUrl2();
            usernameView.setText(username);
            inviteMessage =
                    getContext().getString(R.string.invite_message).replace("{username}",
                            username);
        }
        updateInviteButtons();
        // Hides the soft keyboard for this window; any failure is logged so it does not escape
        // refreshUser.
        try {
            InputMethodManager imm = (InputMethodManager) homeScreen
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(invitesContainer.getWindowToken(), 0);
        } catch (Exception e) {
            LogUtil.logError("SettingsWidget", e);
        }
    }

    @Override
    public final void onResult(boolean success) {
        if (null != loadingDialog) {
            loadingDialog.cancel();
        }
        if (!success) {
            new TwoImageButtonDialog(homeScreen,
                    R.string.invite_screen_image_creation_failed_title,
                    R.string.invite_screen_image_creation_failed_msg,
                    R.drawable.popup_done,
                    0, null, null).show();
            return;
        }
        showInvites();
    }

    public final boolean isOpen() {
        return menuOpen;
    }

    public final boolean isMenuOpen() {
        return menuOpen;
    }

    /**
     * Sets the flag without animating or touching menuButton, unlike openMenu.
     */
    public final void markMenuOpen() {
        menuOpen = true;
    }

}
