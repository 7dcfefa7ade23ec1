/*
 * Runs the app's main camera screen: a contacts widget below the camera preview, a sliding
 * settings menu, and fragments laid over them for chats, the contacts list, group editing and the
 * tutorial. A press on a contact starts a recording through startCapture, and a release or cancel
 * goes through handleTouchRelease, which stops the recording with phoneCallListener as the result
 * callback. sendMessage builds an UploadParams and hands the job to MediaUploadController, either
 * directly or through ShakeToCancelController. Most deferred UI work goes to HomeMessageHandler as
 * numbered messages or runs as runnables on the UI thread, and fragments are removed one handler
 * turn later through removeFragmentLater. The fragment fields are set in onAttachFragment and
 * cleared by the close methods, and onResume registers a receiver for databaseChangeAction that
 * onPause unregisters.
 */
package com.dravano.ui;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.dravano.animation.SpringTouchListener;
import com.dravano.net.NetUtil;
import com.dravano.api.request.GetBlockedUsersRequest;
import com.dravano.api.request.MeGroupsRequest;
import com.dravano.api.request.MessageType;
import com.dravano.api.request.PostSearchUserRequest;
import com.dravano.api.request.SubscribeToUserRequest;
import com.dravano.application.GlobalContext;
import com.dravano.camera.CameraActivityImpl;
import com.dravano.camera.RelativeLayoutThatCanCoverWithBitmap;
import com.dravano.camera.VideoCameraManager;
import com.dravano.camera.effects.ResultCallback;
import com.dravano.cancelmessage.ShakeToCancelController;
import com.dravano.config.ConfigurationManager;
import com.dravano.config3.Analytics;
import com.dravano.config3.FileUtils;
import com.dravano.config3.ScreenMetrics;
import com.dravano.config3.TextViewUtils;
import com.dravano.enummap.BitmapUtil;
import com.dravano.log.LogUtil;
import com.dravano.mediauploadcontroller.MediaUploadController;
import com.dravano.mediauploadcontroller.UploadParams;
import com.dravano.mediauploadcontroller.UploadJob;
import com.dravano.messagesync.MessageSyncManager;
import com.dravano.messagesync.MessagesCallback;
import com.dravano.notificationsmanager.NotificationsManager;
import com.dravano.notificationsmanager.PushEventsIntentReceiver;
import com.dravano.session.AppSessionPrefs;
import com.dravano.shake.ShakeDetector;
import com.dravano.telephony.PhoneCallChecker;
import com.dravano.tracking.EventTracker;
import com.dravano.tracking.TrackingEvent;
import com.dravano.ui.contactswidget.ContactItem;
import com.dravano.ui.contactswidget.ContactsWidgetDataListener;
import com.dravano.ui.contactswidget.ContactViewHolder;
import com.dravano.ui.contactswidget.ContactsWidgetScrollView;
import com.dravano.ui.contactswidget.CounterState;
import com.dravano.ui.contactswidget.CounterMessagesView;
import com.dravano.ui.contactswidget.EditModeListener;
import com.dravano.ui.contactswidget.ViewPressCallback;
import com.dravano.ui.contactsListScreen.ContactsListFragment;
import com.dravano.ui.dialog.MirageDialog;
import com.dravano.ui.dialog.TwoButtonDialog;
import com.dravano.ui.group.AddMembersFragment;
import com.dravano.ui.group.CreateGroupFragment;
import com.dravano.ui.group.EditGroupFragment;
import com.dravano.ui.photo.picker.CameraLauncher;
import com.dravano.ui.settings.SettingsWidget;
import com.dravano.ui.tutorial.TutorialFragment;
import com.dravano.ui.widget.EditTextWithKeyListener;
import com.dravano.ui.widget.MirageMenuButton;
import com.dravano.ui.widget.allmessages.AllMessagesView;
import com.dravano.ui.widget.systemmessage.SystemMessageView;
import com.dravano.util.text.StringPair;
import com.dravano.util.text.StringUtils;
import com.dravano.widget.CustomToast;
import com.priberio.mirage.R;
import com.priberio.mirage.contacts.services.ServiceEntry;
import com.priberio.mirage.contacts.services.ServiceContactsManager;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.EntityFactory;
import com.priberio.mirage.data.Group;
import com.priberio.mirage.data.Media;
import com.priberio.mirage.data.MediaRecord;
import com.priberio.mirage.data.MediaType;
import com.priberio.mirage.data.MessageThread;
import com.priberio.mirage.data.Message2;
import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.ThumbnailItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;

/**
 * The screen is also the callback target for animator ends, clicks, list scrolls, incoming
 * messages, widget edit mode and widget data. Much of its state is package-private so that the
 * helper listener and runnable classes built with "this" can read and change it.
 */
public class HomeScreen extends CameraActivityImpl implements Animator.AnimatorListener, View.OnClickListener, AbsListView.OnScrollListener, MessagesCallback, EditModeListener, ContactsWidgetDataListener {

	/**
	 * Delay after the first resume since onCreate, before the re-enable of the search button, and
	 * for the centre notice in showRetrievedMessage.
	 */
	private final int longDelayMillis = 3000;
	/**
	 * Delay used by onResume on every resume after the first.
	 */
	private final int shortDelayMillis = 1000;
	private final int firstIndex = 0;
	private final int secondIndex = firstIndex + 1;

	/**
	 * The one broadcast action for all UI events. Receivers tell events apart by the
	 * "broadcast_action_type" extra, which holds a UiEvent name.
	 */
	public static String databaseChangeAction = "com.dravano.ui.HomeScreen.UpdateWhenDatabaseChange";
	// Senders name the same action in three other ways; the event travels in "broadcast_action_type".
	public static final String BROADCAST_ACTION = databaseChangeAction;
	public static final String UI_EVENT_ACTION = databaseChangeAction;
	public static final String ACTION_BROADCAST = databaseChangeAction;

	/**
	 * Starts as the repository's placeholder contact in onCreate. addWelcomeMessage uses it as the
	 * message's sender.
	 */
	public Message3 meUser;

	public EditText inputText;

	//UI
	public ContactItem contactsListView;
	private RelativeLayout contactsListWrapper;

	RelativeLayout audioMicWrapper;

	TextView sendMessageButton;
	TextView sendingFailedText;
	TextView topNotificationText;
	TextView centerNotificationText;
	private TextView toUsernameView;
	private TextView filterNameText;
	View videoProgressBar;
	View searchView;
	MirageMenuButton menuButton;
	boolean menuRequested;

	RelativeLayout progressBarWrapper;
	RelativeLayout sendMessageWrapper;
	RelativeLayout toUsernameWrapper;

	/**
	 * Receives the numbered UI messages and also runs the runnables posted by removeFragmentLater
	 * and onMessageSent. It is created only when a self user exists, so the methods that use it
	 * assume onCreate took that branch.
	 */
	HomeMessageHandler uiHandler2;

	/**
	 * Cleared in onStop and by isIdleForSync once its 20-second window has passed. isIdleForSync
	 * reports idle only while this list and pendingUploads are both empty.
	 */
	final List<Media> pendingMessages = new ArrayList<Media>();
	/**
	 * onContactTouch fills this with the placeholder contact before a tutorial capture.
	 * isIdleForSync also requires it to be empty.
	 */
	final List<Media> pendingUploads = new ArrayList<Media>();

	// fragments
	public ContactsListFragment contactsListFragment;
	ConsumptionFragment chatFragment;
	private EditGroupFragment optionsFragment;
	private AddMembersFragment groupFragment;
	private CreateGroupFragment infoFragment;

	MediaUploadController mediaUploadController;

	/**
	 * True until the first onResume ends, which picks the longer handler delay there.
	 */
	boolean firstResume;

	/**
	 * Lets onPause unregister only a receiver that onResume actually registered. Unregistering one
	 * that is not registered throws IllegalArgumentException.
	 */
	private boolean receiverRegistered;

	/**
	 * Set by finishGroupEdit and setNeedsRefresh. While it is true, closeInfoFragment clears the
	 * contacts list's selection and reloads its adapter.
	 */
	public boolean forwardMode;

	/**
	 * Set when onReset must scroll the widget to the top first. onScrollStateChanged finishes that
	 * step once scrolling goes idle at the top.
	 */
	private boolean scrollToTopPending;

	boolean locked;

	boolean shakeToCancelEnabled;

	TutorialFragment tutorialFragment;
	boolean tutorialEnabled;

	/**
	 * Gates the search button: a tap opens the contacts list only while this is true, and the tap
	 * clears it. onCreate sets it to true unless the tutorial is about to show, and
	 * markChatListDirty sets it again.
	 */
	boolean tutorialActive;

	View incomingMessageHint;
	/**
	 * 0 or 1, as passed to showIncomingMessageHint. It picks the tip texts, and onReset marks the
	 * inbox hint shown for variant 1.
	 */
	int hintVariant;
	/**
	 * Set when a hint is asked for while the settings menu is open, so the hint is not drawn over
	 * the menu.
	 */
	boolean hintDeferred;

	ContactsWidgetScrollView contactsWidgetController;

	AllMessagesView allMessagesView;
	private Animation fadeInAnimation2;
	private Animation fadeOutAnimation2;
	/**
	 * elapsedRealtime taken in onStart and passed to trackAppClose in onStop.
	 */
	private long startedAtMillis;
	private final BroadcastReceiver updateReceiver = new UiEventReceiver(this);

	public final ViewPressCallback contactsWidgetListener = new CapturePressCallback(this);

	boolean textMode;
	boolean voiceMode;
	/**
	 * The input's margins for text typing. onCreate takes the view's own layout params and sets
	 * these margins on that same object.
	 */
	private ViewGroup.MarginLayoutParams editLayoutParams;
	/**
	 * Layout params saved at the first switch to text mode. Leaving text mode puts them back, and
	 * nothing is restored before the first switch.
	 */
	private ViewGroup.LayoutParams editOriginalParams;

	ResultCallback phoneCallListener;

	SettingsWidget settingsWidget;

	/**
	 * True from startCapture until a release or a cancel. handleTouchRelease, onFlingStarted and
	 * cancelSelfie act on a live press only while it is set.
	 */
	boolean touchDragging;
	boolean touchActive;
	final SpringTouchListener scaleTouchListener = new SpringTouchListener(0.8f);

	GestureDetector gestureDetector2;

	//holds SlidingMenu library components
	SlidingMenu slidingMenu;

	/**
	 * Minimum time between configuration refreshes, read once per instance. The default is 1 × 60
	 * × 60 × 1000 = 3,600,000 ms, which is one hour.
	 */
	final long refreshIntervalMillis = ConfigurationManager.getInstance().getLong("Misc.RefreshIntervalsForFetchingConfigInMillis", 1 * 60 * 60 * 1000);

	/**
	 * Base of the 20-second window in isIdleForSync. Its default is 0.
	 */
	long lastFetchMillis;

	TwoButtonDialog serversDownDialog;

	/**
	 * The current input kind set by setInputMode. sendMessage treats null as video.
	 */
	MessageType inputMode;

	public final View.OnTouchListener swipeTouchListener = new HomeTouchListener(this);

	/**
	 * Formats the createdAt value that sendMessage puts into each upload.
	 */
	SimpleDateFormat timestampFormat;

	/**
	 * Builds the timestamp format with the pattern and the UTC zone fixed, so createdAt does not
	 * depend on the device's time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	public HomeScreen() {
		timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Asks the server once for the user's groups after the first contacts load, with a limit on
	 * how many go into the recents. The default limit is 2. When the widget exists, the limit is
	 * the smaller of the config value (default 5) and 0.3 × min(visible height, content height).
	 * For example, min(1000, 800) × 0.3 = 240, and min(5, 240) = 5. GroupsResultListener receives
	 * the answer.
	 */
	public final void updateCameraState() {
		AppSessionPrefs appSessionPrefs = AppSessionPrefs.getInstance();
		ContactRepository contactRepository = ContactRepository.getInstance();
		// the groups are fetched once, after the first contacts load
		boolean isFirstLaunchOfContactsFinished = appSessionPrefs.isFirstLaunchOfContactsFinished();
		boolean wereGroupsFetched = appSessionPrefs.wereGroupsFetched();
		if (isFirstLaunchOfContactsFinished && !wereGroupsFetched)
		{	
			int maxNumOfGroupsInRecent = 2;
			if (contactsListView != null) 
			{
				int visibleGroups = (int) (Math.min(contactsListView.getVisibleHeight(), contactsListView.getContentHeight()) * .3f);
				 
				 maxNumOfGroupsInRecent = Math.min(ConfigurationManager.getInstance().getInt("Group.MaxNumOfGroupsInRecentUponFirstLaunch", 5), visibleGroups);
			}
			new MeGroupsRequest(new GroupsResultListener(this, appSessionPrefs, contactRepository), maxNumOfGroupsInRecent);
			
		}
	}

	/**
	 * Builds the screen only when a self contact with a non-empty username exists. Otherwise it
	 * shows a toast and finishes. Most other methods use views and fields set here, so they assume
	 * the full branch ran.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		// Kept in a WeakReference, so the static field does not keep a finished activity from
		// being collected.
		instance = new WeakReference<HomeScreen>(this);
		firstResume = true;
		Message3 user = ContactRepository.getInstance().getSelfContact();
		boolean show = !TextUtils.isEmpty(user == null ? null : user.getUsername());
		if (show) {
			Analytics.init(this);
			AppSessionPrefs.getInstance().incrementEntranceCounter();

			// fetch the blocked users unless they were already retrieved
			if (!AppSessionPrefs.getInstance().didRetrieveBlockedUsers()) {
				// The blocked-user list is fetched at most until AppSessionPrefs records that it
				// was retrieved.
				new GetBlockedUsersRequest(new BlockedUsersResultListener(this));
			}

			NotificationsManager.getInstance().register(this);

			// views initializations
			contactsListWrapper = (RelativeLayout) findViewById(R.id.contacts_list_wrapper);
			videoProgressBar = findViewById(R.id.video_progress_bar);
			inputText = (EditText) findViewById(R.id.input_text);
			((EditTextWithKeyListener) inputText).setKeyEventListener(this);
			// The text input's length is capped by config, with a default of 100 characters.
			int maxLength = ConfigurationManager.getInstance().getInt("UI.CameraTextMessageNumberOfCharsAllowed", 100);
			shakeToCancelEnabled = ConfigurationManager.getInstance().getBoolean("ShakeToCancel.IsFeatureEnabled", true);
			TextViewUtils.setMaxLength(inputText, maxLength);

			inputText.setOnEditorActionListener(new KeyboardDoneListener(this));
			inputText.setOnTouchListener(new InputTextTouchListener(this));
			gestureDetector2 = new GestureDetector(this, new HomeGestureListener(this));

			sendMessageButton = (TextView) findViewById(R.id.send_message);

			Resources resources = getResources();
			centerNotificationText = (TextView) findViewById(R.id.center_notifications_text_view);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) centerNotificationText.getLayoutParams();
			// Puts the centre notice near the middle of a square preview. For example, with a
			// screen width of 1080 and a notice height of 120, the bottom margin is 540 − 120 =
			// 420.
			lp.bottomMargin = (ScreenMetrics.screenWidth / 2) - resources.getDimensionPixelSize(R.dimen.home_screen_center_notification_height);
			centerNotificationText.setLayoutParams(lp);

			sendingFailedText = (TextView) findViewById(R.id.sending_failed_message);
			topNotificationText = (TextView) findViewById(R.id.top_notifcation_textview);
			toUsernameView = (TextView) findViewById(R.id.to_username_textview);
			menuButton = (MirageMenuButton) findViewById(R.id.menu_icon);
			audioMicWrapper = (RelativeLayout) findViewById(R.id.audio_mic_wrapper);
			filterNameText = (TextView) findViewById(R.id.filter_name);

			tutorialActive = false;

			searchView = findViewById(R.id.search_view);
			// A separate local listener with a factor of 1.2 for the search button. It forwards
			// clicks to onClick.
			SpringTouchListener scaleTouchListener = new SpringTouchListener(1.2f);
			scaleTouchListener.setClickListener(this);
			searchView.setOnTouchListener(scaleTouchListener);

			// layout params used for the text input while typing a text message
			editLayoutParams = (RelativeLayout.LayoutParams) inputText.getLayoutParams();
			// Margins for text typing. They take effect when setInputMode applies
			// editLayoutParams.
			editLayoutParams.setMargins(
					resources.getDimensionPixelSize(R.dimen.consumption_screen_text_type_textview_margin),
					resources.getDimensionPixelSize(R.dimen.consumption_screen_text_type_textview_margin_top),
					resources.getDimensionPixelSize(R.dimen.consumption_screen_text_type_textview_margin),
					resources.getDimensionPixelSize(R.dimen.consumption_screen_text_type_textview_margin_bottom));

			settingsWidget = SettingsWidget.create(this);
			settingsWidget.setMenuButton(menuButton);

			// The settings widget is at least as tall as the contacts area, so it can cover the
			// whole area when it opens.
			final int height = Math.max(getResources().getDimensionPixelSize(R.dimen.settings_widget_total_height), ScreenMetrics.contactsAreaHeight);

			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			settingsWidget.setLayoutParams(lp2);

			contactsWidgetController = new ContactsWidgetScrollView(this, contactsWidgetListener, swipeTouchListener, this, this, topNotificationText, centerNotificationText);
			contactsListView = contactsWidgetController.getController();
			contactsListView.setScrollListener(this);

			slidingMenu = (SlidingMenu) findViewById(R.id.slidingmenulayout);
			slidingMenu.a(this.contactsWidgetController);
			slidingMenu.b(this.settingsWidget);
			slidingMenu.a(1);
		
			slidingMenu.a(new SettingsMenuOpenListener(this));
            slidingMenu.a(new SettingsMenuCloseListener(this));
            slidingMenu.a(new SettingsMenuClosedListener(this));
            
            SystemMessageView.getInstance().attachTo((ViewGroup)findViewById(R.id.camera_activity));

			menuButton.setOnClickListener(this);

			mediaUploadController = new MediaUploadController();

			// initialize handler
			uiHandler2 = new HomeMessageHandler(this, contactsListView, sendMessageButton, toUsernameView, inputText, sendingFailedText, filterNameText);

			// The widget wrapper takes exactly the contacts-area height that ScreenMetrics
			// computes.
			int targetHeight = ((ScreenMetrics.contactsAreaHeight));
			lp = (RelativeLayout.LayoutParams) contactsListWrapper.getLayoutParams();
			lp.height = targetHeight;
			contactsListWrapper.setLayoutParams(lp);

			meUser = ContactRepository.getInstance().getPlaceholderContact();

			fadeInAnimation2 = new AlphaAnimation(0.0f, 1.0f);
			fadeInAnimation2.setDuration(300);
			fadeOutAnimation2 = new AlphaAnimation(1.0f, 0.0f);
			fadeOutAnimation2.setDuration(300);

			if (sendMessageButton != null) {
				sendMessageButton.setVisibility(View.INVISIBLE);
			}

			serversDownDialog = new TwoButtonDialog(this, R.string.mirage_servers_are_down_text, R.string.ok, 0, null, null);
			emptyState = new TwoButtonDialog(this, R.string.tips_overlay_add_contact, R.string.ok, 0, null, null);
			// The tutorial can be turned off by config and is on by default.
			tutorialEnabled = ConfigurationManager.getInstance().getBoolean("UI.EnableTutorial", true);
			// With the tutorial disabled it is marked done, so later didCompleteTutorial() checks pass.
			if (!tutorialEnabled) {
				AppSessionPrefs.getInstance().markTutorialCompleted();
			}
			if (icicle == null) {
				AppSessionPrefs prefs = AppSessionPrefs.getInstance();
				// On a fresh start (no saved state), the tutorial shows on the first entrance, or
				// when it was left unfinished at a stage of 0 or more.
				boolean willShowTutorial = tutorialEnabled && (prefs.isFirstEntrance() || (!prefs.didCompleteTutorial() && prefs.getTutorialStage() >= 0));
				if (willShowTutorial) {
					uiHandler2.sendEmptyMessage(19);
				} else {
					// With no tutorial to show, the search button is enabled at once.
					tutorialActive = true;
				}
			} else {
				// After a recreation, the tutorial and contacts list fragments are looked up again
				// by tag. The list gets the widget back as its result listener.
				tutorialFragment = (TutorialFragment) getSupportFragmentManager().findFragmentByTag(TutorialFragment.TAG);
				tutorialActive = true;
				contactsListFragment = (ContactsListFragment) getSupportFragmentManager().findFragmentByTag("ContactsListFragment");
				if (contactsListFragment != null) {
					contactsListFragment.setResultListener(contactsListView);
				}
			}

			final Intent intent = getIntent();
			if (intent != null) {
				Bundle data = intent.getExtras();
				// A contact passed as JSON (who invited this user) joins the contacts, and a locked
				// one is subscribed to; a parse failure is logged and the contact is skipped.
				if (data != null && data.containsKey("contact")) {
					// A JSON parse failure leaves contact null, so nothing is saved.
					final String contactJson = data.getString("contact");
					Contact2 contact = null;
					try {
						contact = EntityFactory.parseUser(contactJson);
					} catch (JSONException e) {
						LogUtil.logError("HomeScreen", e);
					}
					if (contact != null) {
						ContactRepository.getInstance().saveContact(contact);
						contact.setSavedWithRefresh(true);
						if (contact.isLocked()) {
							new SubscribeToUserRequest(new SubscribeResultListener(this), contact.getPath());
						}
					}
				}
			}
		} else {
			int duration = Toast.LENGTH_LONG;
			ScreenNavigator.showToastRes(this, R.string.home_screen_no_me_user, duration);
			finish();
		}

		// Runs on both branches, including the one that has just called finish().
		updateCameraState();

		// Receives the result of stopRecording. onResume also calls onFailure on it with the video
		// recorded before a phone call.
		phoneCallListener = new CaptureResultCallback(this);
		MessageSyncManager.getInstance().setMessagesCallback(this);
		
		// The three wrappers exist only below API 16. hideMainViews and showMainViews test
		// progressBarWrapper for null to tell the cases apart.
		if (Build.VERSION.SDK_INT < 16) {
			progressBarWrapper = (RelativeLayout) findViewById(R.id.progress_bar_wrapper);
			sendMessageWrapper = (RelativeLayout) findViewById(R.id.send_message_wrapper);
			toUsernameWrapper = (RelativeLayout) findViewById(R.id.to_username_textview_wrapper);
		}

		final View root = findViewById(R.id.camera_activity);
		// KeyboardLayoutListener watches the root's global layout changes.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardLayoutListener(this, root));
		
		// look up the "YO" service user once enough entrances have passed
		if (!AppSessionPrefs.getInstance().isGetYoUser() && ServiceContactsManager.getInstance().isAddAutomaticallyFor("YO") &&
				AppSessionPrefs.getInstance().didCompleteTutorial() &&
				ServiceContactsManager.getInstance().isEnabled() &&
				ServiceContactsManager.getInstance().getService("YO") != null &&
				ServiceContactsManager.getInstance().getService("YO").getNumberOfEntrancesForAdding() <= AppSessionPrefs.getInstance().getEntranceCount()) {
			// All six conditions must hold: the user was not fetched yet, auto-add is on for "YO",
			// the tutorial is done, services are enabled, the "YO" entry exists, and its entrance
			// threshold is at most the entrance count. For example, a threshold of 3 with 3
			// entrances sends the search.
			new PostSearchUserRequest(new YoUserResultListener(this), "YO");
		}
	}
	/**
	 * Sets the input mode and lays out the input views to match it. TEXT shows black text with
	 * typing margins and opens the keyboard through setupCamera. VOICE hides the text input and
	 * shows the mic. Any other value restores the saved params and hides the keyboard. The text
	 * background shows in TEXT and VOICE modes only.
	 */
	public final void setInputMode(MessageType inputMode) {
		this.inputMode = inputMode;
		textMode = (inputMode == MessageType.TEXT);
		voiceMode = (inputMode == MessageType.VOICE);
		boolean reallyVoiceMode = voiceMode;
		boolean textOrVoiceMode = (textMode || voiceMode);
		boolean reallyTextMode = (textMode);
		final int inputNotificationVisibility = textOrVoiceMode ? View.VISIBLE : View.GONE;
		final int textColor = reallyTextMode ? getResources().getColor(R.color.mirage_black) : getResources().getColor(
				R.color.mirage_common_background);
		// The original params are captured only once, on the first switch to text mode.
		if (reallyTextMode) {
			if (editOriginalParams == null) {
				editOriginalParams = inputText.getLayoutParams();
			}
			setupCamera();
			inputText.setLayoutParams(editLayoutParams);
		} else if (editOriginalParams != null) {
			hideKeyboard();
			inputText.setLayoutParams(editOriginalParams);
		}
		inputText.setVisibility(reallyVoiceMode ? View.GONE : View.VISIBLE);
		inputText.setTextColor(textColor);
		audioMicWrapper.setVisibility(reallyVoiceMode ? View.VISIBLE : View.GONE);
		textBackground.setVisibility(inputNotificationVisibility);
	}

	/**
	 * Re-enables the search button, the same flag onClick checks before opening the contacts list.
	 */
	public final void markChatListDirty() {
		tutorialActive = true;
	}

	/**
	 * Removal is posted to the handler instead of committed at once, so callers can clear their
	 * field and finish the current event first.
	 */
	void removeFragmentLater(final Fragment fragment, final boolean checkTutorial) {
		uiHandler2.post(new RemoveFragmentRunnable(this, checkTutorial, fragment));
	}

	public final void removeFragment(final Fragment fragment) {
		removeFragmentLater(fragment, true);
	}

	/**
	 * Checks the chat, contacts list, options, group and tutorial fragments. Any one of them that
	 * is added makes the result false.
	 */
	public final boolean noFragmentOpen() {
		Fragment[] array = new Fragment[] { chatFragment, contactsListFragment, optionsFragment, groupFragment, tutorialFragment };
		boolean containsFragment = false;
		for (Fragment fragment : array) {
			if (fragment != null && fragment.isAdded()) {
				containsFragment = true;
				break;
			}
		}
		return !containsFragment;
	}

	public final boolean isChatOpen() {
		return chatFragment != null && chatFragment.isAdded();
	}

	/**
	 * Back closes the topmost layer in a fixed order: add members, edit group, chat, create group,
	 * then the contacts list (a running search is cancelled before the list goes back), then an
	 * active widget, then the all-messages view. Only when none of these is open does back close
	 * the settings menu or leave the activity. System messages are refreshed after each of the
	 * first seven cases, but not after the last one.
	 */
	@Override
	public void onBackPressed() {
		if (groupFragment != null && groupFragment.isAdded()) {
			finishGroupEdit(null, groupFragment.membersChanged);
		} else if (optionsFragment != null && optionsFragment.isAdded()) {
			closeOptionsFragment(false, false);
		} else if (chatFragment != null && chatFragment.isAdded()) {
			chatFragment.dismissAnimated();
		} else if (infoFragment != null && infoFragment.isAdded()) {
			closeInfoFragment();
		} else if (contactsListFragment != null && contactsListFragment.isAdded()) {
			if (contactsListFragment.isSearching()) {
				contactsListFragment.cancelSearch();
			} else {
				contactsListFragment.goBack();
			}
		} else if (contactsWidgetController.isActive()) {
			contactsWidgetController.resetToIdle();
		}
		else if(allMessagesView != null && allMessagesView.isDisplayed() ){
			hideAllMessages(true);
			
		}
		else {
			// hideMenuIfOpen returning true means the widget consumed the back press itself.
			boolean needExit = (settingsWidget == null || !settingsWidget.hideMenuIfOpen());
			if (needExit) {
				if (settingsWidget.isOpen()) {
					setSettingsOpen(false);
				} else {
					super.onBackPressed();
				}
			}
			return;
		}
		refreshCounterBadges();
	}

	/**
	 * The animated path shrinks the view into the counter and lets CounterResetCallback reset the
	 * counter afterwards. The direct path resets right away: value 0, default state, closed, scale
	 * 1. Nothing happens when the view is missing or not displayed.
	 */
	public final void hideAllMessages(boolean animated)
	{
		CounterMessagesView counter = contactsListView.getCounterView();
		if (allMessagesView != null && allMessagesView.isDisplayed()) {

			if (animated) {
				allMessagesView.dismissInto(counter, new CounterResetCallback(this, counter));
			} else {
				allMessagesView.dismiss();
				contactsListView.setCounterValue(0);
				counter.setState(CounterState.DEFAULT);
				counter.setOpen(false);
				counter.setScaleX(1.0f);
				counter.setScaleY(1.0f);
			}
		}
	}
	/**
	 * Hides the contacts list screen. Its field and result listener are cleared before the removal
	 * is posted, so later calls see no list while the removal is still pending. Hints are allowed
	 * again, which undoes onContactsScreenCreated.
	 */
	public final void closeContactsList(final boolean resetScroll) {
		if (contactsListFragment != null && contactsListFragment.isAdded()) {
			final ContactsListFragment fragment = contactsListFragment;
			contactsListFragment.markFinishing();
			contactsListFragment.setResultListener(null);
			contactsListFragment = null;
			removeFragmentLater(fragment, true);
		}
		if (resetScroll) {
			contactsListView.scrollTo(0, 0);
			setSettingsOpen(false);
		}
		// The blurred cover that onContactsScreenShown put up is always taken down, even when no
		// list was open.
		setBlurredBackground(false);
		suppressHints = false;
	}

	/**
	 * Closes the add-members screen. The edit screen under it refreshes its profile and, when
	 * contactsToAdd is non-null, takes the new members. wasUpdated is stored in forwardMode for
	 * closeInfoFragment.
	 */
	public final void finishGroupEdit(final List<Message3> contactsToAdd, final boolean wasUpdated) {
		forwardMode = wasUpdated;
		if (groupFragment != null) {
			final Fragment fragment = groupFragment;
			groupFragment = null;
			removeFragmentLater(fragment, true);

			if (optionsFragment != null && optionsFragment.isAdded()) {
				optionsFragment.refreshProfile();
				if (contactsToAdd != null) {
					optionsFragment.updateMembers(contactsToAdd);
				}
			}
		}

		if (contactsWidgetController.isActive()) {
			contactsWidgetController.resetToIdle();
		}
	}

	/**
	 * The open contacts list is reloaded after the edit screen closes: the list itself when
	 * members changed, or the widget contacts on the tag path. When both flags are false, nothing
	 * reloads.
	 */
	public final void closeOptionsFragment(final boolean fromMembers, final boolean fromContTag) {
		if (optionsFragment != null) {
			final Fragment fragment = optionsFragment;
			optionsFragment = null;
			removeFragmentLater(fragment, true);

			if (contactsListFragment != null && contactsListFragment.isAdded()) {
				if (fromMembers) {
					runOnUiThread(new ReloadContactsListRunnable(this));
				} else if (fromContTag) {
					runOnUiThread(new ReloadWidgetContactsRunnable(this));
				}
			}
		}
	}

	/**
	 * forwardMode is read here after the create screen closes, so finishGroupEdit or
	 * setNeedsRefresh must have set it before.
	 */
	public final void closeInfoFragment() {
		if (infoFragment != null) {
			final Fragment fragment = infoFragment;
			infoFragment = null;
			removeFragmentLater(fragment, true);
		}

		if (contactsListFragment != null && contactsListFragment.isAdded() && forwardMode) {
			contactsListFragment.clearSelection();
			contactsListFragment.reloadAdapter();
		}
	}

	/**
	 * Brings up the keyboard for the text input, with the caret after the last character. It does
	 * nothing while the settings menu is open or in voice mode.
	 */
	@Override
	public final void setupCamera() {
		if (settingsWidget.isOpen() || voiceMode) {
			return;
		}

		inputText.setVisibility(View.VISIBLE);
		inputText.setCursorVisible(true);
		inputText.setFocusable(true);
		inputText.setFocusableInTouchMode(true);
		inputText.requestFocus();
		final int length = inputText.getText().length();
		inputText.setSelection(length);

		// Both calls ask for the soft input. SHOW_IMPLICIT lets the system decline when the user
		// did not ask for it explicitly.
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInputFromInputMethod(inputText.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
		imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Also makes the input unfocusable, so a later setupCamera call is needed to type again.
	 */
	public final void hideKeyboard() {
		inputText.clearFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromInputMethod(inputText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		imm.hideSoftInputFromWindow(inputText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		inputText.setCursorVisible(false);
		inputText.setFocusable(false);
	}

	final void updateUiLater() {
		runOnUiThread(new ShowMainViewsRunnable(this));
	}

	/**
	 * Unregisters the receiver, since it is registered in each onResume, and stops shake
	 * detection, which startCapture starts.
	 */
	@Override
	protected void onPause() {
		if (receiverRegistered) {
			unregisterReceiver(updateReceiver);
			receiverRegistered = false;
		}
		ShakeDetector.getInstance(this).stop();
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// The configuration refresh runs on the shared AsyncTask pool, off the UI thread.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new RefreshConfigRunnable(this));

		// The receiver is registered only while the activity is resumed, so UI events broadcast
		// while it is paused never reach it.
		IntentFilter filter = new IntentFilter(databaseChangeAction);
		registerReceiver(updateReceiver, filter);
		receiverRegistered = true;

		MessageSyncManager.getInstance().clearPushEvent();
		GlobalContext.getInstance().markNotFirstLaunch();

		// The widget is refreshed only when there are contacts to show.
		if (uiHandler2 != null && !ContactRepository.getInstance().getContacts().isEmpty()) {
			uiHandler2.sendEmptyMessage(3);
		}
		((NotificationManager) (getSystemService(NOTIFICATION_SERVICE))).cancel(PushEventsIntentReceiver.NOTIFICATION_ID);

		settingsWidget.refreshUser();

		contactsListView.setScrollLocked(false);

		FileUtils.cleanCache();

		if (!NetUtil.isNetworkAvailable()) {
			int duration = Toast.LENGTH_LONG;
			CustomToast.create(this, R.string.no_network, duration).show();
		}

		// A call received during a recording is reported once: the flag is cleared, and the video
		// from before the call goes to the failure path.
		if (PhoneCallChecker.wasPhoneCallReceived()) {
			PhoneCallChecker.clearPhoneCallReceived();
			if (captureController != null) {
				String video = captureController.getVideoBeforePhoneCall();
				phoneCallListener.onFailure(video);
			}
		}
		refreshCounterBadges();
		hideCounterBadge();

		AppSessionPrefs.getInstance().incrementResumesCounter();

		// The delay is 3000 ms on the first resume since onCreate and 1000 ms afterwards.
		// firstResume must be cleared after this line, or every resume would wait the longer time.
		uiHandler2.sendEmptyMessageDelayed(25, firstResume ? longDelayMillis : shortDelayMillis);

		firstResume = false;

		if (tutorialEnabled && tutorialFragment != null && tutorialFragment.isAdded()) {
			tutorialFragment.scheduleTipsIfIdle();
		}
	}

	/**
	 * Hands all stored system messages to the shared SystemMessageView, with the flag set to true.
	 */
	private static void refreshCounterBadges() {
		SystemMessageView.getInstance().addMessages(ContactRepository.getInstance().getSystemMessages(), true);
	}

	@Override
	public void onAnimationStart(Animator animation) {

	}

	/**
	 * When the animation ends or is cancelled, a synthetic release or cancel is fed through the
	 * touch path.
	 */
	@Override
	public void onAnimationEnd(Animator animation) {
		dispatchTouchAction(MotionEvent.ACTION_UP);
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		dispatchTouchAction(MotionEvent.ACTION_CANCEL);
	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	/**
	 * Builds a bare MotionEvent with time 0 and position (0, 0) so handleTouchRelease can run
	 * without a real touch. The view is null, so that method skips the parent intercept call. The
	 * event is recycled right after use.
	 */
	void dispatchTouchAction(int action) {
		MotionEvent motionEvent = MotionEvent.obtain(0, 0, action, 0, 0, 0);
		videoProgressBar.setVisibility(View.GONE);
		handleTouchRelease(null, motionEvent);
		motionEvent.recycle();
	}

	/**
	 * The menu icon toggles settings only while no chat is visible, and menuRequested records the
	 * request. A search tap opens the contacts list once. tutorialActive is cleared so further
	 * taps are ignored until ReenableSearchRunnable runs 3000 ms later, and the search is tracked.
	 */
	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		switch (viewId) {
			case R.id.menu_icon: {
				final boolean isChatFragmentActive = chatFragment != null && chatFragment.isVisible();
				if (!isChatFragmentActive) {
					toggleSettings();
					menuRequested = true;
				}
				break;
			}
				case R.id.search_view: {
					// A list that is still attached blocks a second list from being opened.
					if (tutorialActive && (contactsListFragment == null || !contactsListFragment.isAdded())) {
						tutorialActive = false;
						inputText.clearFocus();

					boolean isFragmentActive = contactsListFragment != null;
					if (!isFragmentActive) {
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						final Fragment fragment = ContactsListFragment.instantiate(this, ContactsListFragment.class.getName(), null);
						ft.setCustomAnimations(R.anim.slide_in_bottom, 0);
						ft.add(R.id.fragments_container, fragment, "ContactsListFragment");
						ft.commit();
					}
					v.postDelayed(new ReenableSearchRunnable(this), longDelayMillis);
					EventTracker.getInstance().trackEvent(TrackingEvent.SEARCH, null);
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Every options item toggles settings unless the all-messages view is shown or the widget is
	 * active. The item is always reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if ((allMessagesView == null || !allMessagesView.isShown()) && !contactsWidgetController.isActive()) {
					toggleSettings();
		}

		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		startedAtMillis = SystemClock.elapsedRealtime();
	}

	/**
	 * Stops message polling, reports how long the screen was open, and drops the pending messages
	 * list.
	 */
	@Override
	protected void onStop() {
		MessageSyncManager.getInstance().stopPolling();
		EventTracker.getInstance().trackAppClose(startedAtMillis);
		pendingMessages.clear();
		contactsListView.stopAnimations();
		super.onStop();
	}

	/**
	 * Photos picked or taken from the settings flow come back here and go to CameraLauncher with
	 * SettingsPhotoCallback.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CameraLauncher.handleResult(requestCode, resultCode, data, this, new SettingsPhotoCallback(this));
	}

	// Handles the end of a touch: stops an ongoing capture and releases the touch state
	void handleTouchRelease(final View v, final MotionEvent event) {
		// The test reads as (dragging and UP) or CANCEL. A cancel always runs the release, while
		// an UP runs it only during a press started by startCapture.
		int action = event.getAction();
		if (touchDragging && action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if ((captureController != null) && (captureController.isBusy())) {
				startFadeIn();
				final VideoCameraManager captureController1 = captureController;
				final List<Media> _pendingUploads = pendingUploads;
				// Only a recording that is still busy is stopped, and the fade-in starts first.
				// The result goes to phoneCallListener.
				captureController1.stopRecording(phoneCallListener);
				ShakeDetector.getInstance(this).stop();
			}
			updateUiLater();

			touchDragging = false;
			// A real view was touched, so its parent may intercept touches again.
			if (v != null) {
				((ViewGroup) v).requestDisallowInterceptTouchEvent(false);
			}
			if (contactsListView != null) {
				contactsListView.setScrollLocked(false);
			}
		}
	}

	/**
	 * Drops any pending message 17, so the handler does not run it after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		if (uiHandler2 != null) {
			uiHandler2.removeMessages(17);
		}
		super.onDestroy();
	}

	/**
	 * A new intent can carry the SMS request, and the screen returns to the camera with the list
	 * closed and its scroll reset.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		sendSmsAfterUpload(intent.getExtras());
		closeContactsList(true);
		slidingMenu.f();
	}

	/**
	 * Sends an SMS only when "send_sms_after_upload" is true in the extras. It uses "sms_body" and
	 * the "sms_phone_numbers" list. A null bundle or a missing flag does nothing.
	 */
	void sendSmsAfterUpload(final Bundle data) {
		if (data != null) {
			final boolean sendSmsAfterUpload = data.getBoolean("send_sms_after_upload", false);
			if (sendSmsAfterUpload) {
				final String body = data.getString("sms_body");
				final ArrayList<String> phoneNumbers = data.getStringArrayList("sms_phone_numbers");
				Analytics.sendSms(this, phoneNumbers, body);

			}
		}
	}

	/**
	 * The MENU key is always consumed. It toggles settings only when no tutorial is attached and
	 * the menu button is enabled. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU: {
				if ((tutorialFragment == null || !tutorialFragment.isAdded()) && (menuButton.isEnabled())) {
					toggleSettings();
					handled = true;
				} else {
					handled = true;
				}
				break;
			}
			default:
				handled = super.onKeyUp(keyCode, event);
				break;
		}
		return handled;
	}

	/**
	 * Always goes through setSettingsOpen, which does nothing when the state is already the one
	 * asked for.
	 */
	private void toggleSettings() {
		setSettingsOpen(!settingsWidget.isOpen());
	}

	private void setSettingsOpen(final boolean open) {
		// An open or close runs only on a real change. The keyboard is hidden through the window
		// token of the send button, so a menu never opens over the keyboard.
		if (open != settingsWidget.isOpen()) {
			menuButton.invalidate();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(sendMessageButton.getWindowToken(), 0);

			if (open) {
				settingsWidget.openMenu();
				slidingMenu.d();
				EventTracker.getInstance().trackEvent(TrackingEvent.SETTINGS, null);
			} else {
				settingsWidget.closeMenu();
				slidingMenu.f();
			}
		}
	}
	/**
	 * Does nothing when the widget has no counter view.
	 */
	public final void resetCounterBadge() {
		CounterMessagesView counter = (CounterMessagesView) contactsListView.findViewById(R.id.counter);
		if (counter != null) {
			counter.resetCount();
		}
	}
	/**
	 * Opens a chat for the item when its first message is valid. An invalid first message hides
	 * and resets the counter instead. With no messages, only the scroll lock is released, and the
	 * lock is released on every path.
	 */
	@Override
	public final void onContactChanged(final Media item) {
		final List<Message2> messages = ContactRepository.getInstance().getMessagesForItem(item);
		if (!messages.isEmpty()) {
			final Message2 firstMessage = messages.get(0);
			if (!ConsumptionFragment.isItemValid(firstMessage)) {
				hideCounterBadge();
				resetCounterBadge();
			} else {
				// The chat learns its party through the "party_id" argument, which holds the
				// item's path, or null when the item is null.
				final String userName = item == null ? null : item.getPath();
				final Bundle args = new Bundle();
				args.putString("party_id", userName);

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				final ConsumptionFragment consumptionFragment = (ConsumptionFragment) Fragment.instantiate(this, ConsumptionFragment.class.getName(), args);
				final ConsumptionFragment fragment = consumptionFragment;
				// The previous chat's callback is told before chatFragment is replaced, while that
				// old fragment is still reachable.
				if (chatFragment != null && chatFragment.getCallback() != null) {
					chatFragment.getCallback().onScreenAttached(chatFragment);
				}
				chatFragment = fragment;
				if (fragment != null) {
					// A group message is keyed by its group, and any other message by its sender.
					final ThumbnailItem type = firstMessage.getGroup() == null ? firstMessage.getSender() : firstMessage.getGroup();
					fragment.setCallback(new ChatScreenListener(this, type, fragment));
				}
				ft.setCustomAnimations(R.anim.slide_in_bottom, 0);
				ft.add(R.id.camera_activity, consumptionFragment);
				ft.commit();
			}
		}
		contactsListView.setScrollLocked(false);
	}
	/**
	 * Opens the all-messages view, unless the tutorial is attached. The view is built once at full
	 * size over the camera layout. When the widget is not at the top, message 20 is sent only
	 * after the scroll settles (see onScrollStateChanged). A visible hint is closed, and variant 1
	 * also marks the inbox hint as shown.
	 */
	@Override
	public final void onReset() {
		if (tutorialFragment != null && tutorialFragment.isAdded()) {
			return;
		}
		final List<Message2> messages = ContactRepository.getInstance().getMessages();

		if (!messages.isEmpty()) {
			if(allMessagesView == null)
			{
				allMessagesView  = new AllMessagesView(this);
				RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				allMessagesView.setLayoutParams(p);
				((ViewGroup) findViewById(R.id.camera_activity)).addView(allMessagesView);
			}
			if (contactsListView.isAtTop()) {
				uiHandler2.sendEmptyMessage(20);
			} else {
				scrollToTopPending = true;
				contactsListView.smoothScrollTo(0, 0);
			}	
		}
		if (incomingMessageHint != null && incomingMessageHint.getVisibility() == View.VISIBLE) {
			if (hintVariant == 1) {
				AppSessionPrefs.getInstance().markInboxHintShown();
			}
			hideHintOverlay();
		}
	}
	public final void hideCounterBadge() {
		contactsListView.showCounterBadge(false);
	}

	/**
	 * The MENU key is consumed while the tutorial is attached or the menu is disabled, which
	 * mirrors onKeyUp. Back hides the keyboard, then the default handling runs. handled stays
	 * false, so any other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_MENU && (tutorialFragment != null && tutorialFragment.isAdded() || !menuButton.isEnabled())) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			hideKeyboard();
		}
		return handled ? true : super.onKeyDown(keyCode, event);
	}

	/**
	 * Keeps one field per fragment type, so fragments re-attached after a recreation are reachable
	 * again. A new contacts list gets the widget as its result listener.
	 */
	@Override
	public void onAttachFragment(final Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof ContactsListFragment) {
			contactsListFragment = (ContactsListFragment) fragment;
			contactsListFragment.setResultListener(contactsListView);
		} else if (fragment instanceof ConsumptionFragment) {
			chatFragment = (ConsumptionFragment) fragment;
		} else if (fragment instanceof EditGroupFragment) {
			optionsFragment = (EditGroupFragment) fragment;
		} else if (fragment instanceof AddMembersFragment) {
			groupFragment = (AddMembersFragment) fragment;
		} else if (fragment instanceof CreateGroupFragment) {
			infoFragment = (CreateGroupFragment) fragment;
		}
	}

	/**
	 * Stores a welcome photo message sent by meUser, then tells the UI through a
	 * NEW_MESSAGE_HAS_PROCESSED broadcast that carries the new message count.
	 */
	public final void addWelcomeMessage() {
		final long time = System.currentTimeMillis();
		final Resources resources = getResources();
		// At tutorial stage 0 the message carries the tutorial text and is stored as read.
		// Otherwise its text is empty and it is stored unread.
		final boolean isTutorialMessage = tutorialFragment != null && tutorialFragment.isAdded() && AppSessionPrefs.getInstance().getTutorialStage() == 0;
		final String text = isTutorialMessage ? resources
				.getString(R.string.tutorial_message_text) : "";
		final Message2 message = new Message2();
		message.setMessage(meUser);
		message.setRemoteId(UUID.randomUUID().toString());
		message.setType(MediaType.PHOTO);
		String greeetingUrl = "android.resource://" + getPackageName() + "/";
		// nextInt(5) returns 0 to 4, so values 0 and 2 both pick the second image.
		int randomInt = (new Random().nextInt(5));
		switch (randomInt) {
			case 0:
			case 2:
				greeetingUrl += R.raw.mirage_team02;
				break;
			case 1:
				greeetingUrl += R.raw.mirage_team01;
				break;
			case 3:
				greeetingUrl += R.raw.mirage_team03;
				break;
			case 4:
				greeetingUrl += R.raw.mirage_team04;
				break;
			case 5:
				greeetingUrl += R.raw.mirage_team05;
				break;
			default:
				greeetingUrl += R.raw.mirage_team02;
				break;
		}
		message.setImageUrl(greeetingUrl);
		message.setText(text);
		message.setCreatedAt(time);
		message.setRead(isTutorialMessage);

		ContactRepository.getInstance().saveMessage(message);

		Intent intent = new Intent(HomeScreen.databaseChangeAction);
		intent.putExtra("broadcast_action_type", UiEvent.NEW_MESSAGE_HAS_PROCESSED.name());
		intent.putExtra(UiEvent.NEW_MESSAGE_HAS_PROCESSED.name(), ContactRepository.getInstance().getMessages().size());
		GlobalContext.getInstance().sendBroadcast(intent);

		// During stage 0 the widget jumps to the top before message 11 is sent.
		if (tutorialFragment != null && tutorialFragment.isAdded() && AppSessionPrefs.getInstance().getTutorialStage() == 0) {
			contactsListView.scrollTo(0, 0);
			uiHandler2.sendEmptyMessage(11);
		}
	}
	/**
	 * Gives the item's on-screen rectangle. It comes from the all-messages view while that view is
	 * displayed, and from the widget cell otherwise. The result is null when neither has a view
	 * for the item.
	 */
	public final Rect getMessageBounds(final Media item) {
		Rect bounds = null;
		if(allMessagesView != null && allMessagesView.isDisplayed())
		{
			bounds = allMessagesView.getItemBounds(item);
		}
		else if (contactsListView != null) {
			final View view = contactsListView.contactView(item);
			if (view != null) {
				bounds = new Rect();
				Analytics.getViewRect(bounds, view);
			}
		}
		return bounds;
	}
	public final boolean isAllMessagesShown() {
		return allMessagesView != null && allMessagesView.isDisplayed();
	}
	@Override
	public final void onRefreshed() {
		hideAllMessages(true);
		
	}
	
	final void hideHintOverlay() {
		if (incomingMessageHint != null) {
			incomingMessageHint.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
	}

	/**
	 * A finger scroll while a chat is dismissing or paused removes that chat at once. Its sender's
	 * cell shows again, its callback is detached so it cannot reach this screen, and no tutorial
	 * check runs. An idle state with a scroll to the top pending either sends message 20 after 200
	 * ms or scrolls again until the top is reached.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState){
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			if (chatFragment != null && chatFragment.isDismissingOrPaused()) {
				contactsListView.setContactVisibility(chatFragment.sender, View.VISIBLE);

				resetCounterBadge();

				final ConsumptionFragment fragment = chatFragment;
				fragment.setCallback(null);
				removeFragmentLater(fragment, false);
				AppSessionPrefs.getInstance().onUsage(this);
				contactsListView.setScrollLocked(false);
				chatFragment = null;
			}
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && scrollToTopPending) {
			if (contactsListView.isAtTop()) {
				scrollToTopPending = false;
				uiHandler2.sendEmptyMessageDelayed(20, 200);
			} else {
				contactsListView.smoothScrollTo(0, 0);
			}
		}
	}

	@Override
	public final void onMessagesReceived(final List<MediaRecord> messages) {
		// Messages are forwarded to the UI thread only while an activity is resumed.
		if (GlobalContext.isInForeground()) {
			runOnUiThread(new QueueSystemMessagesRunnable(this, messages));
		}
	}

	/**
	 * In edit mode the text input hides and the menu button is disabled. Leaving edit mode
	 * reverses both.
	 */
	@Override
	public final void onEditModeChanged(final boolean inEditMode) {
		slidingMenu.a(!inEditMode);
		inputText.setVisibility(inEditMode ? View.INVISIBLE : View.VISIBLE);
		menuButton.setEnabled(!inEditMode);
	}

	@Override
	public final void onLocaleChanged(final Locale locale) {
		super.onLocaleChanged(locale);
		runOnUiThread(new ApplyLocaleRunnable(this));
	}

	/**
	 * Created once on the first blurred request, then posted again on each later one.
	 */
	private Runnable backgroundCoverRunnable;

	/**
	 * true puts up the blurred cover over the main container, after the preview's own cover is
	 * shown without animation. The runnable is posted to the widget wrapper, so it runs after
	 * pending layout. false takes the cover down, removes the preview cover unless the widget
	 * locks it, and drops any message 22 left by scheduleCoverRemoval.
	 */
	public final void setBlurredBackground(final boolean glass) {
		if (glass) {
			setCoverNoAnim(true);
			final View contactsContainer = contactsListWrapper;
			if (backgroundCoverRunnable == null) {
				final RelativeLayoutThatCanCoverWithBitmap mainContanier = (RelativeLayoutThatCanCoverWithBitmap) findViewById(R.id.main_container);
				backgroundCoverRunnable = new BlurBackgroundRunnable(this, mainContanier);
			}
			contactsContainer.post(backgroundCoverRunnable);
		} else {
			final RelativeLayoutThatCanCoverWithBitmap mainContanier = (RelativeLayoutThatCanCoverWithBitmap) findViewById(R.id.main_container);
			if (!contactsListView.isCoverLocked()) {
				setCoverNoAnim(false);
			}
			mainContanier.showCover(false, true);
			uiHandler2.removeMessages(22);
		}
	}

	/**
	 * Sends message 22 on the next handler turn. setBlurredBackground(false) removes it if it has
	 * not run yet.
	 */
	public final void scheduleCoverRemoval() {
		uiHandler2.sendEmptyMessageDelayed(22, 0);
	}

	/**
	 * showMainViews undoes this. The three wrappers exist only below API 16.
	 */
	@Override
	public final void hideMainViews() {
		if (progressBarWrapper != null) {
			progressBarWrapper.setVisibility(View.GONE);
			sendMessageWrapper.setVisibility(View.GONE);
			toUsernameWrapper.setVisibility(View.GONE);
		}
		searchView.setVisibility(View.GONE);
		inputText.setVisibility(View.GONE);
		contactsWidgetController.setBottomVisibility(View.GONE);
	}

	/**
	 * Assumes the contacts list screen is open, because contactsListFragment is used without a
	 * null check.
	 */
	public final void selectContactInList(final Media item) {
		contactsListFragment.addActiveContact(item);
	}

	public final boolean isTutorialFragmentActive() {
		return tutorialFragment != null && tutorialFragment.isAdded() && !AppSessionPrefs.getInstance().didCompleteTutorial();
	}

	@Override
	public final void scheduleDelayedRefresh() {
		uiHandler2.sendEmptyMessageDelayed(23, 500);
	}

	/**
	 * Hides the text input while messages are open or in voice mode.
	 */
	public final void updateInputVisibility(final boolean cover, final boolean messagesOpen) {
		super.setCoverVisible(cover);
		inputText.setVisibility(messagesOpen || voiceMode ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Static, so code without a HomeScreen can still signal a cache change. The receiver tells it
	 * apart by LOCAL_CACHE_UPDATE_EVENT.
	 */
	public static void broadcastCacheUpdate() {
		Intent intent = new Intent(HomeScreen.databaseChangeAction);
		intent.putExtra("broadcast_action_type", UiEvent.LOCAL_CACHE_UPDATE_EVENT.name());
		GlobalContext.getInstance().sendBroadcast(intent);
	}

	/**
	 * Each showing counts toward the widget-menu limit in showWidgetMenuHintIfNeeded.
	 * ResetWidgetRunnable runs after the given delay.
	 */
	private void refreshAfterDelay(long delay) {
		AppSessionPrefs.getInstance().incrementWidgetMenuShownTimes();
		contactsWidgetController.a(true);
		contactsWidgetController.postDelayed(new ResetWidgetRunnable(this), delay);
	}

	// stale pending lists are dropped after 20 seconds
	final boolean isIdleForSync() {
		// For example, with lastFetchMillis = 100000 and a call at 125000, 125000 > 120000, so
		// both lists are cleared. The result is true only with a network and both lists empty.
		if (SystemClock.elapsedRealtime() > lastFetchMillis + 20000L) {
			pendingMessages.clear();
			pendingUploads.clear();
		}
		return NetUtil.isNetworkAvailable() && pendingMessages.isEmpty() && pendingUploads.isEmpty();
	}

	/**
	 * Reloads the recents on the UI thread, so it can be called from any thread.
	 */
	public final void postRefresh() {
		runOnUiThread(new ReloadRecentsRunnable(this));
	}

	/**
	 * Shows the incoming-message tips over the preview. It does nothing while a hint is already
	 * visible or the all-messages view is displayed. While settings are open, the hint is deferred
	 * through hintDeferred.
	 */
	final void showIncomingMessageHint(final int variant) {
		if ((incomingMessageHint != null && incomingMessageHint.getVisibility() == View.VISIBLE)
				|| (allMessagesView != null && allMessagesView.isDisplayed())) {
			return;
		}
		// The variant is stored before the settings check, so a deferred hint keeps the variant
		// that was asked for.
		hintVariant = variant;
		if (settingsWidget.isOpen()) {
			hintDeferred = true;
			return;
		}
		// Only variant 0 counts as a hint showing, and it counts before any view work is done.
		if (variant == 0) {
			AppSessionPrefs.getInstance().incrementIncomingMessageHintShown();
		}
		// The stub is inflated and laid out only on the first call. Later calls only change the
		// texts.
		if (incomingMessageHint == null) {
			incomingMessageHint = ((ViewStub) findViewById(R.id.incoming_message_hint_stub)).inflate();
			RelativeLayout.LayoutParams hintParams = (RelativeLayout.LayoutParams) incomingMessageHint.getLayoutParams();
			hintParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			// The bottom margin leaves the hint over a square preview at the top. For example,
			// 1920 − 1080 = 840 px.
			hintParams.setMargins(0, 0, 0, ScreenMetrics.screenHeight - ScreenMetrics.screenWidth);
			incomingMessageHint.setLayoutParams(hintParams);

			LinearLayout tipsLayout = (LinearLayout) incomingMessageHint.findViewById(R.id.tips_layout);
			RelativeLayout.LayoutParams tipsParams = (RelativeLayout.LayoutParams) tipsLayout.getLayoutParams();
			tipsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			tipsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			tipsLayout.setLayoutParams(tipsParams);

			Resources resources = getResources();
			int sidesMargin = resources.getDimensionPixelSize(R.dimen.education_row_sides_margin);
			// The arrow points at the first widget column. For example, with a width of 1080 and
			// side margins of 40, each column is 260 px, so the arrow's left margin is half the
			// list margin + 130.
			int columnWidth = (ScreenMetrics.screenWidth - sidesMargin) / 4;
			ImageView arrow = (ImageView) incomingMessageHint.findViewById(R.id.arrow);
			LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) arrow.getLayoutParams();
			int arrowBottomMargin = resources.getDimensionPixelSize(R.dimen.education_arrow_top_bottom_margin);
			int arrowTopMargin = resources.getDimensionPixelSize(R.dimen.education_arrow_top_bottom_margin);
			arrowParams.setMargins(resources.getDimensionPixelSize(R.dimen.contacts_widget_list_view_margin) / 2 + columnWidth / 2,
					arrowTopMargin, 0, arrowBottomMargin);
			arrow.setLayoutParams(arrowParams);
			incomingMessageHint.setOnClickListener(new HideHintClickListener(this));
		}
		TextView firstTip = (TextView) incomingMessageHint.findViewById(R.id.tip_text1);
		TextView secondTip = (TextView) incomingMessageHint.findViewById(R.id.tip_text2);
		if (variant == 0) {
			firstTip.setText(getResources().getText(R.string.tips_overlay_counter1));
			secondTip.setText(getResources().getText(R.string.tips_overlay_counter2));
		} else {
			firstTip.setText(getResources().getText(R.string.tips_overlay_counter3));
			secondTip.setText(getResources().getText(R.string.tips_overlay_counter4));
		}
		incomingMessageHint.setVisibility(View.VISIBLE);
		contactsListView.smoothScrollTo(0, 0);
	}

	/**
	 * Deletes a leftover media file. The file is found from the uri when one is given, and from
	 * the path otherwise. Any failure is caught and ignored.
	 */
	final void deleteMediaFile(final Uri uri, final String path) {
		try {
			String filePath = uri != null ? BitmapUtil.getPathFromUri(this, uri) : path;
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			// the file is only a leftover, failures are ignored
		}
	}

	/**
	 * The saved media goes to SendSavedMediaRunnable on the UI thread.
	 */
	final void onMediaSaved(final Uri uri, final List mediaList) {
		runOnUiThread(new SendSavedMediaRunnable(this, uri, mediaList));
	}

	final void runContactAction(final View.OnClickListener listener, final Media item) {
		runOnUiThread(new RunContactActionRunnable(this, item, listener));
	}

	/**
	 * Shows a "sent to" notice naming the receiver, then schedules the follow-ups. Only the
	 * tutorial at stage 2 keeps its notice, and it moves on with message 13 after 3000 ms. Every
	 * other case clears the notice with message 10 after 3000 ms. The receiver's cell is refreshed
	 * 1000 ms later.
	 */
	final void onMessageSent(final Media receiver) {
		boolean keepNotification = true;
		uiHandler2.sendEmptyMessage(5);
		uiHandler2.sendEmptyMessage(21);
		String receiverName = receiver.getDisplayName();
		// Message 1 carries the text with the name placeholder replaced, and the receiver's path
		// under "receiver_lookup_key".
		Message message = uiHandler2.obtainMessage(1);
		message.obj = StringUtils.replaceAll(getString(R.string.home_screen_sent_to),
				new StringPair("{Phone book name / username}", receiverName));
		if (tutorialFragment == null || !tutorialFragment.isAdded() || AppSessionPrefs.getInstance().getTutorialStage() != 2) {
			keepNotification = false;
		}
		Bundle data = new Bundle();
		data.putString("receiver_lookup_key", receiver.getPath());
		message.setData(data);
		message.sendToTarget();
		if (!keepNotification) {
			uiHandler2.sendEmptyMessageDelayed(10, 3000L);
		} else {
			// The tutorial's send is done: its release tip goes, and its next stage follows the notice.
			if (tutorialFragment.releaseTipText != null) {
				tutorialFragment.releaseTipText.setVisibility(View.GONE);
			}
			uiHandler2.sendEmptyMessageDelayed(13, 3000L);
		}
		runOnUiThread(new ClearSendingStateRunnable(this, receiver, keepNotification));
		uiHandler2.postDelayed(new RefreshReceiverCellRunnable(this, receiver), 1000L);
	}

	/**
	 * Any visibility other than View.VISIBLE (0) also locks widget scrolling. The item is changed
	 * in the all-messages view while it is displayed, and in the widget otherwise.
	 */
	final void setContactVisibility(final Media item, final int visibility) {
		if (visibility != 0) {
			contactsListView.setScrollLocked(true);
		}
		if (allMessagesView != null && allMessagesView.isDisplayed()) {
			allMessagesView.setItemVisibility(item, visibility);
		} else {
			contactsListView.setContactVisibility(item, visibility);
		}
	}

	/**
	 * Builds the dialog title by replacing "{service name}". The download button gets
	 * OpenStoreClickListener for that service.
	 */
	final void showDownloadAppDialog(final String serviceName) {
		String title = StringUtils.replaceAll(getString(R.string.download_app_dialog_title),
				new StringPair("{service name}", serviceName));
		new TwoButtonDialog(this, title, R.string.download, R.string.cancel,
				new OpenStoreClickListener(this, serviceName), null).display();
	}

	/**
	 * The service entry is looked up on the calling thread, and the contact is added on the UI
	 * thread.
	 */
	final void onServiceContactFound(final String serviceName, final String username, final String userId) {
		ServiceEntry serviceContact = ServiceContactsManager.getInstance().getService(serviceName);
		runOnUiThread(new AddServiceContactRunnable(this, userId, serviceContact, username, serviceName));
	}

	/**
	 * Uploads a captured file to its recipients. An empty path or an empty recipient list is
	 * ignored.
	 */
	final void sendMessage(final String mediaPath, final List recipients, final boolean withFilter) {
		if (TextUtils.isEmpty(mediaPath) || recipients == null || recipients.isEmpty()) {
			return;
		}
		// The tutorial's demo contact is no user on the server: its capture is only shown as sent.
		if (recipients.size() == 1 && recipients.get(0) == ContactRepository.getInstance().getPlaceholderContact()) {
			deleteMediaFile(null, mediaPath);
			onMessageSent((Media) recipients.get(0));
			return;
		}
		// A lone Group recipient whose getMessages() holds exactly one entry gets the empty-group
		// dialog and a cell refresh, and nothing is uploaded.
		if (recipients.size() == 1) {
			Media recipient = (Media) recipients.get(0);
			if (recipient instanceof Group
					&& ((Group) recipient).getMessages().size() == 1) {
				String groupName = recipient.getDisplayName();
				new TwoButtonDialog(this,
						StringUtils.replaceAll(getResources().getString(R.string.home_screen_empty_group_message),
								new StringPair("{group name}", groupName)), R.string.ok, 0, null, null).display();
				recipient.setLoaded(false);
				contactsListView.refreshContact(recipient);
				return;
			}
		}
		// createdAt is the current time in UTC, formatted as "yyyy-MM-dd HH:mm:ss".
		String createdAt = timestampFormat.format(new Date());
		uiHandler2.sendEmptyMessage(5);
		// -1 stands for no filter when withFilter is false; with no text or voice mode the clip is a video.
		UploadParams request = new UploadParams(mediaPath, inputMode == null ? MessageType.VIDEO : inputMode, withFilter ? getSelectedFilter() : -1,
				inputText.getText().toString(), createdAt, recipients, captureController.isFrontCamera(),
				captureController.getFilterName());
		// With shake-to-cancel on, ShakeToCancelController receives the job and the upload
		// controller, while the other path starts the upload directly.
		UploadJob task = new UploadJob(contactsListView, request, false);
		if (shakeToCancelEnabled) {
			new ShakeToCancelController(this, task, mediaUploadController, sendingFailedText);
		} else {
			mediaUploadController.startUpload(this, task);
		}
	}

	/**
	 * Shows the widget menu only when the widget is idle, auto-show is enabled and the tutorial is
	 * done.
	 */
	final void showWidgetMenuHintIfNeeded() {
		if (!contactsWidgetController.isActive()) {
			AppSessionPrefs prefs = AppSessionPrefs.getInstance();
			// Without "show always", the menu needs more resumes than the threshold and fewer
			// showings than the limit. For example, 4 resumes > 3 and 1 showing < 2 shows the
			// menu.
			if (AppSessionPrefs.isWidgetMenuAutoShowEnabled() && prefs.didCompleteTutorial()) {
				if (AppSessionPrefs.isWidgetMenuShowAlways()) {
					refreshAfterDelay(AppSessionPrefs.getWidgetMenuDuration());
				} else if (prefs.getResumesCount() > AppSessionPrefs.getWidgetMenuResumesBeforeShow()
						&& prefs.getWidgetMenuShownTimes() < AppSessionPrefs.getWidgetMenuShowTimes()) {
					refreshAfterDelay(AppSessionPrefs.getWidgetMenuDuration());
				}
			}
		}
	}

	/**
	 * Refreshes the configuration once the wall clock has passed the last parse time +
	 * refreshIntervalMillis. For example, a parse at t with a 3,600,000 ms interval means the next
	 * refresh comes after t + 1 hour.
	 */
	final void refreshConfigurationIfNeeded() {
		if (System.currentTimeMillis() > ConfigurationManager.getInstance().getLastParsingTime() + refreshIntervalMillis) {
			try {
				ConfigurationManager.getInstance().setContext(this).refresh();
			} catch (Exception e) {
				LogUtil.logError("HomeScreen", e);
			}
			// Each step has its own catch, so a failed configuration refresh still lets the data
			// sync run.
			try {
				GlobalContext.getInstance().syncData();
			} catch (Exception e) {
				LogUtil.logError("HomeScreen", e);
			}
		}
	}

	/**
	 * Returns true as soon as one message's group or sender path differs from the first message's.
	 * One sender, or a single message, gives false. An empty list throws at get(0).
	 */
	static boolean hasMessagesFromSeveralSenders() {
		List<Message2> messages = ContactRepository.getInstance().getMessages();
		Message2 firstMessage = messages.get(0);
		Media firstSender = firstMessage.getGroup() == null ? firstMessage.getSender() : firstMessage.getGroup();
		for (Message2 message : messages) {
			Media sender = message.getGroup() == null ? message.getSender() : message.getGroup();
			if (!firstSender.getPath().equals(sender.getPath())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		if (tutorialFragment != null && tutorialFragment.isAdded()) {
			return true; // disable global touch and fling reactions on tutorial
		}
		return super.onTouchEvent(motionEvent);
	}

	static WeakReference<HomeScreen> instance = null;

	// =========================
	// Members the screen's fragments, views and handler call
	// =========================

	/** Set when a contact was added elsewhere; the contacts list redraws on its next resume. */
	public static boolean contactsChanged;
	/** No hints while the contacts list screen is up. */
	boolean suppressHints;
	/** A slot refresh came while a finger was down; it is applied on release. */
	boolean refreshOnRelease;
	/**
	 * Created in onCreate with the add-contact tip and an OK button.
	 */
	MirageDialog emptyState;
	public final CancelGuard cancelGuard = new CancelGuard(this);
	final ReplyController replyController = new ReplyController(this);

	/**
	 * Static, so screens without a HomeScreen reference can mark the list stale.
	 * onContactsScreenCreated clears the flag.
	 */
	public static void onContactAdded() {
		contactsChanged = true;
	}

	/**
	 * The contacts screen now exists: hints are blocked, any open hint is hidden, and the keyboard
	 * is dismissed. closeContactsList allows hints again.
	 */
	public final void onContactsScreenCreated() {
		contactsChanged = false;
		suppressHints = true;
		hideHintOverlay();
		hideKeyboard();
	}

	/**
	 * The contacts list has slid in: the camera goes behind a blurred cover.
	 */
	public final void onContactsScreenShown() {
		setBlurredBackground(true);
	}

	/**
	 * A message was thrown away: the widget and its counter are brought up to date.
	 */
	public final void refreshContactsWidget() {
		uiHandler2.sendEmptyMessage(3);
		resetCounterBadge();
	}

	/**
	 * Only a false value acts, by zeroing the counter. A true value leaves the counter as it is.
	 */
	public final void setHasUnreadMessages(final boolean hasUnread) {
		if (!hasUnread) {
			contactsListView.setCounterValue(0);
		}
	}

	/**
	 * The message screen is leaving: the widget may move again.
	 */
	public final void onConsumptionDismissing() {
		contactsListView.setScrollLocked(false);
	}

	/**
	 * The contacts list reloads when the group screens close.
	 */
	public final void setNeedsRefresh(final boolean refresh) {
		forwardMode = refresh;
	}

	/**
	 * Closes the topmost group screen: adding members, editing a group, or creating one.
	 */
	public final void closeCurrentScreen() {
		// Closes exactly one screen, checked in the order add members, edit group, then create
		// group. closeInfoFragment runs even when no create screen is open.
		if (groupFragment != null) {
			final Fragment fragment = groupFragment;
			groupFragment = null;
			removeFragmentLater(fragment, true);
		} else if (optionsFragment != null) {
			closeOptionsFragment(false, false);
		} else {
			closeInfoFragment();
		}
	}

	/**
	 * Leaves the group screens for the contacts list, opening target over it when given.
	 */
	public final void navigateTo(final Fragment target, final boolean animate) {
		// The create screen is closed first, so its forwardMode handling runs before the target is
		// added.
		closeInfoFragment();
		if (target != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (animate) {
				ft.setCustomAnimations(R.anim.slide_in_bottom, 0);
			}
			ft.add(R.id.fragments_container, target);
			ft.commit();
		}
	}

	/**
	 * A group the user deleted or left is stored deleted (a group's setPinned writes DELETED) and
	 * leaves the widget and the contacts list.
	 */
	public final void removeGroup(final MessageThread group) {
		((ThumbnailItem) group).setPinnedWithRefresh(true);
		postRefresh();
	}

	/**
	 * Reads the self contact again on every call. It is not cached.
	 */
	public final Message3 getCurrentUser() {
		return ContactRepository.getInstance().getSelfContact();
	}

	/**
	 * In bulk mode with nothing chosen yet, the search button hides and the menu is off until a
	 * contact is picked.
	 */
	public final void updateBulkSelectionState(final boolean choosing, final boolean menuLocked) {
		searchView.setVisibility(choosing ? View.INVISIBLE : View.VISIBLE);
		menuButton.setEnabled(!menuLocked);
	}

	/**
	 * The tutorial's demo contact: a press captures for the placeholder contact, a release sends.
	 */
	public final void onContactTouch(final MotionEvent event, final ContactViewHolder holder) {
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// The list is cleared first, so it holds only the placeholder while the tutorial
			// capture runs.
			pendingUploads.clear();
			pendingUploads.add(ContactRepository.getInstance().getPlaceholderContact());
			startCapture();
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			dispatchTouchAction(action);
		}
	}

	/**
	 * The effect chosen for the capture, as its place in the camera's effect list.
	 */
	final int getSelectedFilter() {
		// cameraSettings comes from the camera base class. sendMessage uses -1 instead of this
		// value when no filter applies.
		return cameraSettings.getCurrentIndex();
	}

	/**
	 * A press on a contact or the counter starts a capture for them.
	 */
	final void startCapture() {
		// These steps set up what handleTouchRelease undoes: the dragging flag, the scroll lock,
		// the progress bar and the shake detector.
		touchDragging = true;
		contactsListView.setScrollLocked(true);
		videoProgressBar.setVisibility(View.VISIBLE);
		// shakes count from the start of each capture: one while recording asks at once on release
		ShakeDetector.getInstance(this).start(null);
		// The recording starts only when a capture controller exists. The touch state is set
		// either way.
		if (captureController != null) {
			captureController.startRecording();
		}
	}

	/**
	 * Any touch keeps the camera from idling.
	 */
	final void onUserTouch() {
		if (captureController != null) {
			captureController.keepAlive();
		}
	}

	/**
	 * A fling is no press: a capture it started is cancelled.
	 */
	final void onFlingStarted() {
		if (touchDragging) {
			dispatchTouchAction(MotionEvent.ACTION_CANCEL);
		}
	}

	/**
	 * The counter and selection count follow the widget's selection.
	 */
	final void onSelectionChanged() {
		// Feeds the widget's current selection back into itself.
		contactsListView.setSelectedContacts(contactsListView.getSelectedContacts());
	}

	/**
	 * The contacts list screen, when open, reloads with the widget.
	 */
	final void reloadContacts() {
		if (contactsListFragment != null && contactsListFragment.isAdded()) {
			contactsListFragment.reloadAdapter();
		}
	}

	/**
	 * The sent notice is over: the recipients' cells go back to their resting look.
	 */
	final void onContactsLoaded() {
		contactsListView.reloadContacts(false);
	}

	/**
	 * A send failed: the widget is released.
	 */
	final void resetSelection() {
		// Clears the press state that startCapture set, so handleTouchRelease no longer treats an
		// UP as the end of a capture.
		touchDragging = false;
		contactsListView.setScrollLocked(false);
	}

	/**
	 * Extras handed over in an intent, as onNewIntent takes them.
	 */
	final void handleIncomingMessage(final Bundle extras) {
		sendSmsAfterUpload(extras);
	}

	/**
	 * The blurred cover of the main container is up, so the preview's own cover can go.
	 */
	final void setTutorialBackground(final boolean covered) {
		// covered = true removes the preview's cover, and covered = false puts it back.
		setCoverNoAnim(!covered);
	}

	/**
	 * Brings back what hideMainViews hid.
	 */
	final void showMainViews() {
		// Voice mode keeps the text input hidden.
		inputText.setVisibility(voiceMode ? View.GONE : View.VISIBLE);
		searchView.setVisibility(View.VISIBLE);
		contactsWidgetController.setBottomVisibility(View.VISIBLE);
		// The wrappers exist only below API 16, as in hideMainViews.
		if (progressBarWrapper != null) {
			progressBarWrapper.setVisibility(View.VISIBLE);
			sendMessageWrapper.setVisibility(View.VISIBLE);
			toUsernameWrapper.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows a message's text in the middle of the screen for three seconds.
	 */
	final void showRetrievedMessage(final String text) {
		// The notice hides longDelayMillis (3000 ms) later. A second call within that time leaves
		// the first hide callback pending.
		centerNotificationText.setText(text);
		centerNotificationText.setVisibility(View.VISIBLE);
		centerNotificationText.postDelayed(new Runnable() {
			@Override
			public void run() {
				centerNotificationText.setVisibility(View.GONE);
			}
		}, longDelayMillis);
	}

	/**
	 * Some time after a resume: a press left over from before is dropped, and the widget menu
	 * hint shows when due.
	 */
	final void cancelSelfie() {
		if (touchDragging) {
			dispatchTouchAction(MotionEvent.ACTION_CANCEL);
		}
		showWidgetMenuHintIfNeeded();
	}

	/**
	 * A message went to a service's user: without the service's app on the device, the download
	 * dialog offers it.
	 */
	final void onServiceMessage(final String receiverKey) {
		// Resolves the receiver from its key, then the service from the receiver's title. A
		// missing key, receiver or service ends the check without a dialog.
		final Media receiver = receiverKey == null ? null : ContactRepository.getInstance().findItemByIdentifier(receiverKey);
		final ServiceEntry service = receiver == null ? null : ServiceContactsManager.getInstance().getService(receiver.getTitle());
		if (service != null && !ServiceContactsManager.isPackageInstalled(this, service.getPackageName())) {
			showDownloadAppDialog(receiver.getTitle());
		}
	}

	/**
	 * The inbox hint asks for a pinch, which needs a multi-touch screen.
	 */
	static boolean supportsPinchGesture() {
		return GlobalContext.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	}
}
