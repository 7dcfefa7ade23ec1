/*
 * Shows a queue of received messages for one conversation full-screen, one item at a time. Photos
 * and texts run on a progress-wheel timer, while videos and voice clips play from a local file and
 * finish through the player's completion callback. onCreate loads the queue from ContactRepository
 * using the "party_id" argument, onCreateView binds the first item into one of the ViewSwitcher's
 * two children, and showNextItem binds the next valid item into the other child and switches to
 * it. The sliding layout reports drags through the SlidingPanelListener methods: vertical moves
 * dismiss the screen, horizontal ones advance, and a dismissal may fly the userpic towards the
 * sender's bounds in HomeScreen's contacts widget. Lifecycle callbacks pause, seek, release and
 * restore playback and volume, while the dismissed, paused and shouldDeleteMedia flags decide when
 * the shown item is deleted from the repository and when the callback is notified.
 */
package com.dravano.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.dravano.api.request.PutNotificationRequest;
import com.dravano.application.BuildFlavor;
import com.dravano.application.GlobalContext;
import com.dravano.cachemanager.image.ImageCache;
import com.dravano.cachemanager.toolbox.DiskCacheHelper;
import com.dravano.camera.SlideDirection;
import com.dravano.config.ConfigurationManager;
import com.dravano.log.LogUtil;
import com.dravano.session.AppSessionPrefs;
import com.dravano.tracking.EventTracker;
import com.dravano.tracking.TrackingEvent;
import com.dravano.ui.contactswidget.progresswheel.ProgressWheel;
import com.dravano.ui.contactswidget.progresswheel.ProgressWheelListener;
import com.dravano.ui.dialog.LoadingDialog;
import com.dravano.ui.dialog.TwoButtonDialog;
import com.dravano.ui.widget.BlurredImageView;
import com.dravano.ui.widget.PlaceholderOptions;
import com.dravano.config3.FileUtils;
import com.dravano.config3.ScreenMetrics;
import com.dravano.widget.CustomToast;
import com.priberio.mirage.R;
import com.priberio.mirage.app.MirageFragment;
import com.priberio.mirage.contacts.TeamMirageContact;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.MediaType;
import com.priberio.mirage.data.Media;
import com.priberio.mirage.data.Message2;
import com.priberio.mirage.data.MessageThread;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsumptionFragment extends MirageFragment implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, ProgressWheelListener,
        SlidingPanelListener {
    /**
     * Holds the two child layouts that bindItem fills in turn; its in and out animations run on
     * each showNext.
     */
    private ViewSwitcher viewSwitcher;
    private ConsumptionSlidingLayout slidingLayout;
    private VideoTextureView videoView;
    /**
     * Reassigned by bindItem to the views of whichever child was just bound, so they always refer
     * to the current item's layout.
     */
    ImageView userpic;private ViewGroup userpicLayout;
    private RelativeLayout.LayoutParams userpicLayoutParams;
    private TwoButtonDialog volumeDialog;
    /**
     * When set, deleteIfUnviewed removes the current message from the repository and cleanupMedia
     * deletes its local and cached files; bindItem clears it for each new item.
     */
    private boolean shouldDeleteMedia;
    /**
     * Set by onPause and cleared by onResume; while set, the timer's completion does not dismiss
     * and showNextItem does nothing.
     */
    boolean paused;
    /**
     * Guards dismiss so its work runs once per bound item; bindItem clears it.
     */
    private boolean dismissed;
    /**
     * Set once the low-volume dialog has been answered, so playWhenVolumeOk does not ask again for
     * this fragment.
     */
    boolean volumeWarningShown;
    ConsumptionScreenListener callback;
    /**
     * Pixel distance the userpic and wheel travel per unit of slide phase while a dismissal flies
     * to the widget.
     */
    private int userpicAnimationYFactor;
    /**
     * False until the first onStart, so a video or voice item bound earlier defers loadMedia to
     * onStart.
     */
    private boolean started;
    /**
     * Non-null only while the current item is played from a file; startProgress, onPanelSlide,
     * onPause and showNextItem use it to tell media items from timed ones.
     */
    private File localFile;
    /**
     * Last playback position in milliseconds, captured in onPause and used by onResume and onStart
     * to seek or restart.
     */
    private int playbackPosition;
    private int mediaDuration;
    private String mediaPath;
    private String remoteUrl;
    private Message2 currentItem;
    /**
     * Decided once in dismiss from the widget bounds; when true, the vertical slide and panel
     * state change animate the userpic towards targetX and targetY.
     */
    private boolean slidingToUserpic;
    /**
     * Makes dismiss decide slidingToUserpic only on the first dismissal of this fragment.
     */
    private boolean positionCaptured;
    /**
     * Makes the reply prompt in onResume run at most once per fragment instance.
     */
    private boolean resumeHandled;
    ProgressWheel progressWheel;
    private MediaPlayer mediaPlayer;
    /**
     * Before Jelly Bean, loadMedia goes through a loading dialog and FileUtils.prepareFile instead
     * of playing the local path directly.
     */
    private final boolean jellyBeanOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    /**
     * Messages still to show; bindItem removes the head, so the list must not be empty when it is
     * called.
     */
    private List<Message2> pendingItems;
    Media sender;
    /**
     * The two ViewSwitcher children; showNextItem compares the current view with currentView to
     * pick which one to bind next.
     */
    private ViewGroup currentView;
    private ViewGroup nextView;
    /**
     * -1 means no volume has been saved, so onStop restores nothing and playWhenVolumeOk does not
     * raise the volume.
     */
    int savedVolume = -1;
    /**
     * Destination of the userpic flight, computed in dismiss from the widget bounds minus the
     * configured deltas.
     */
    float targetX;
    float targetY;
    private float userpicWidth;
    /**
     * Base Y positions the vertical slide adds its offset to: startY for the userpic, slideOffsetX
     * for the progress wheel.
     */
    float startY;
    float slideOffsetX;
    /**
     * Set by dismiss while the panel animates out; together with an invisible panel it makes
     * onStart and onResume treat the screen as already dismissed.
     */
    boolean dismissAnimating;

    /**
     * Loads the message queue for the conversation whose identifier arrives in the "party_id"
     * argument; a missing argument bundle would throw here.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle arguments = getArguments();
        String mirageId = arguments.getString("party_id");
        ContactRepository repository = ContactRepository.getInstance();
        // The list is kept and consumed in place by bindItem and showNextItem.
        pendingItems = repository.getMessagesForItem(repository.findItemByIdentifier(mirageId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup root, Bundle savedState) {
        // The outgoing item fades to half opacity, shrinks to 90% and sinks by about 5% of the
        // parent height over 100 ms on a black background.
        Resources resources = getResources();AnimationSet out = new AnimationSet(true);
        out.setBackgroundColor(Color.BLACK);
        out.addAnimation(new AlphaAnimation(1f, 0.5f));
        out.addAnimation(new ScaleAnimation(1f, 0.9f, 1f, 0.9f));
        out.addAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
                0f, TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT,
                0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.050000012f));
        out.setInterpolator(new AccelerateInterpolator());
        out.setDuration(100);
        // The incoming item slides in from one full parent width to the right over 100 ms.
        Animation in = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
                1f, TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT,
                0f, TranslateAnimation.RELATIVE_TO_PARENT, 0f);
        in.setInterpolator(new DecelerateInterpolator());
        in.setDuration(100);

        viewSwitcher = (ViewSwitcher) inflater.inflate(R.layout.consumption_fragment, root, false);
        viewSwitcher.setOutAnimation(out);
        viewSwitcher.setInAnimation(in);
        
        // Captures both children once so showNextItem can alternate between them by identity.
        currentView = (ViewGroup) viewSwitcher.getCurrentView();
        nextView = (ViewGroup) viewSwitcher.getNextView();

        int userpicSize = resources.getDimensionPixelSize(R.dimen.consumption_screen_userpic_size);
        userpicLayoutParams = new RelativeLayout.LayoutParams(userpicSize, userpicSize);
        userpicLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        userpicLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        userpicLayoutParams.setMargins(0, 0, 0,
                resources.getDimensionPixelSize(R.dimen.consumption_screen_userpic_bottom_margin));
        // Used by onPanelSlide to scale the userpic's vertical travel during a dismissal.
        userpicAnimationYFactor =
                resources.getDimensionPixelSize(R.dimen.consumption_screen_user_pic_animation_y_factor);
        // Binds the first queued item; media playback for it waits for onStart because started is
        // still false.
        bindItem(currentView);
        return viewSwitcher;
    }

    public final void setCallback(ConsumptionScreenListener listener) {
        callback = listener;
    }

    public final ConsumptionScreenListener getCallback() {
        return callback;
    }

    /**
     * Does nothing when the item has no remote URL; otherwise plays the local copy, checking
     * volume first, or on older platforms prepares the file behind a loading dialog.
     */
    private void loadMedia() {
        if (!TextUtils.isEmpty(remoteUrl)){
            final FragmentActivity activity = getActivity();
            final String localPath = FileUtils.getLocalPath(remoteUrl, true);
            if (jellyBeanOrLater) {
                playWhenVolumeOk(localPath);
            } else {
                // FilePreparedCallback receives the prepared path and dialog so it can hand
                // control back once the file is ready.
                final LoadingDialog dialog = new LoadingDialog(activity);
                try {
                    dialog.show();
                    final String path = FileUtils.getLocalPath(remoteUrl, false);
                    FileUtils.prepareFile(localPath, path,
                            new FilePreparedCallback(this, activity, path, dialog));
                } catch (Exception e) {
                    // Any failure while showing the dialog or preparing the file cancels the
                    // dialog and dismisses the screen with a toast.
                    CustomToast.create(activity, R.string.media_load_error,
                            Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                    dismiss(true, false);
                }
            }
        }
    }

    /**
     * Fills rootView with the head of pendingItems and starts its timer or media, resetting the
     * per-item flags and playback state first; the method throws if the queue is empty.
     */
    private View bindItem(ViewGroup rootView) {
        dismissed = false;
        paused = false;
        shouldDeleteMedia = false;

        Message2 item = pendingItems.remove(0);
        currentItem = item;

        // For a group message the title row shows the group and the second row shows the
        // individual sender; for a direct message only the sender appears.
        sender = item.getGroup() == null ? item.getSender() : item.getGroup();
        Media messageGroup = item.getGroup() == null ? null : item.getSender();
        Contact2 thumbnail = item.getSender();
        String thumbnailUri = thumbnail.getUrl();
        String text = item.getText();
        long size = item.getSize();
        MediaType mediaType = item.getType();
        mediaPath = item.getMimeType();
        remoteUrl = item.getUri();
        // Clears the previous item's file, position and video view so startProgress and the
        // lifecycle callbacks treat the new item as timed until its media is played.
        localFile = null;
        playbackPosition = 0;
        videoView = null;

        slidingLayout = (ConsumptionSlidingLayout) rootView.findViewById(R.id.consumption_sliding_layout);
        // Reset returns the reused sliding layout to its start state before the new item is shown.
        slidingLayout.setPanelListener(this);
        slidingLayout.reset();

        ImageView image = (ImageView) rootView.findViewById(R.id.image);
        BlurredImageView blurredFlippedImage = (BlurredImageView) rootView.findViewById(R.id.blurred_flipped_image);
        userpic = (ImageView) rootView.findViewById(R.id.userpic);
        TextView userName = (TextView) rootView.findViewById(R.id.username);
        TextView consumptionText = (TextView) rootView.findViewById(R.id.text);
        progressWheel = (ProgressWheel) rootView.findViewById(R.id.pw_spinner);
        VideoTextureView video = (VideoTextureView) rootView.findViewById(R.id.video);
        userpicLayout = (ViewGroup) rootView.findViewById(R.id.userpic_layout);

        ImageView micImage = (ImageView) rootView.findViewById(R.id.mic_image);
        ImageView senderUserpic = (ImageView) rootView.findViewById(R.id.group_sender_user_pic);
        TextView senderUserName = (TextView) rootView.findViewById(R.id.group_sender_username);

        userName.setText(sender.getTitle());
        consumptionText.setText(text);if (messageGroup != null){
            senderUserpic.setVisibility(View.VISIBLE);
            senderUserName.setVisibility(View.VISIBLE);
            senderUserName.setText(messageGroup.getTitle());
            messageGroup.loadImageInto(senderUserpic);} else {
            senderUserpic.setVisibility(View.GONE);
            senderUserName.setVisibility(View.GONE);}
        TextView timeStampNumber = (TextView) rootView.findViewById(R.id.time_stamp_number);
        TextView timeStampWord = (TextView) rootView.findViewById(R.id.time_stamp_word);
        Resources resources = getResources();
        
        // Shows elapsed time in its largest nonzero unit: for an age of 125,000 ms, days and hours
        // are 0 and minutes is 2, giving "2" with the minutes plural. Any exception, such as
        // toIntChecked rejecting a huge day count, leaves the previous timestamp text in place.
        try {
            // Treats the item's getSize value as a millisecond timestamp; the clamp keeps a future
            // value from producing negative numbers.
            long timeSinceCreation = Math.max(0L, System.currentTimeMillis() - size);
            long seconds = (timeSinceCreation / 1000) % 60;
            long minutes = (timeSinceCreation / 60000) % 60;
            long hours = (timeSinceCreation / 3600000) % 24;
            long days = (timeSinceCreation / 86400000);
            int timeStampAmount;
            String timeStampCaption;
            if (days > 0) {
                timeStampAmount = toIntChecked(days);
                timeStampCaption = resources.getQuantityString(R.plurals.days, timeStampAmount);
            } else if (hours > 0) {
                timeStampAmount = toIntChecked(hours);
                timeStampCaption = resources.getQuantityString(R.plurals.hours, timeStampAmount);
            } else if (minutes > 0) {
                timeStampAmount = toIntChecked(minutes);
                timeStampCaption = resources.getQuantityString(R.plurals.minutes, timeStampAmount);
            } else {
                timeStampAmount = toIntChecked(seconds);
                timeStampCaption = resources.getQuantityString(R.plurals.seconds, timeStampAmount);
            }
            timeStampNumber.setText(String.format("%d", timeStampAmount));
            timeStampWord.setText(timeStampCaption);
        } catch (Exception e) {
        }
        
        // Image and video heights both come from ScreenMetrics.mediaHeight so the two views occupy
        // the same area.
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) image.getLayoutParams();
        layoutParams.height = ScreenMetrics.mediaHeight;
        image.setLayoutParams(layoutParams);layoutParams = (RelativeLayout.LayoutParams) video.getLayoutParams();
        layoutParams.height =
                ScreenMetrics.mediaHeight;
        video.setLayoutParams(layoutParams);

        Resources res = getResources();
        ImageCache cache = GlobalContext.getImageCache();

        // Text and voice items blur the sender's picture, or the splash drawable if it has no URL;
        // other items blur their own media from mediaPath.
        if (mediaType == MediaType.TEXT || mediaType == MediaType.VOICE) {
            if (thumbnailUri != null) {
                blurredFlippedImage.setPlaceholderOptions(PlaceholderOptions.DEFAULT);
                cache.loadImage(blurredFlippedImage, thumbnailUri,
                        BuildFlavor.DEFAULT);
            } else {
                blurredFlippedImage.setImageBitmap(
                        BitmapFactory.decodeResource(res, R.drawable.splash_screen_mirage));
            }
        } else if (!TextUtils.isEmpty(mediaPath)) {
            blurredFlippedImage.setPlaceholderOptions(PlaceholderOptions.DEFAULT);cache.loadImage(blurredFlippedImage, mediaPath,
                    BuildFlavor.DEFAULT);
        }
        // The large userpic shows the group's image for group messages and the sender's otherwise,
        // matching the name chosen for sender.
        MessageThread group = item.getGroup();
        if (group == null) {
            thumbnail.loadImageInto(userpic);
        } else {
            group.loadImageInto(userpic);
        }
        long displayDuration;
        if (MediaType.PHOTO == mediaType) {
            if (!TextUtils.isEmpty(mediaPath)) {
                cache.loadImage(image, mediaPath, BuildFlavor.DEFAULT);
            }
            // Config values are in seconds: a photo with any caption text defaults to 5, one
            // without to 3, and the result is scaled to milliseconds, so 3 becomes 3000.
            displayDuration =!TextUtils.isEmpty(text) ?
                    ConfigurationManager.getInstance().getLong(
                            "UI.ConsumptionScreenImageWithMoreThanTwoWordsDisplayDurationSec", 5L)
                    : ConfigurationManager.getInstance().getLong(
                            "UI.ConsumptionScreenImageDisplayDurationSec", 3L);
            displayDuration *= 1000;
            startProgress(displayDuration, 0L);
        } else if (mediaType == MediaType.VIDEO) {
            // Setting videoView routes playFromFile, onPrepared and the lifecycle callbacks to the
            // TextureView instead of a MediaPlayer.
            videoView = video;
            ((RelativeLayout.LayoutParams) blurredFlippedImage.getLayoutParams()).addRule(RelativeLayout.BELOW,
                    R.id.video);
            // On Jelly Bean and later the still image is hidden; earlier platforms show the poster
            // from mediaPath while the file is prepared.
            if (jellyBeanOrLater) {
                image.setVisibility(View.GONE);
            } else {
                cache.loadImage(image, mediaPath, BuildFlavor.DEFAULT);
            }
            video.setVisibility(View.VISIBLE);
            // Only items bound after the first onStart start loading here; the first item is
            // loaded by onStart.
            if (started) {
                loadMedia();
            }
        } else if (mediaType == MediaType.VOICE) {
            // A voice clip without text shows a microphone, while one with text uses the text
            // layout's margins and black type.
            image.setImageResource(R.drawable.text_sound_bg);
            if (TextUtils.isEmpty(text)) {
                micImage.setVisibility(View.VISIBLE);
            } else {
                layoutParams = (RelativeLayout.LayoutParams) consumptionText.getLayoutParams();
                layoutParams.setMargins(
                        resources.getDimensionPixelSize(R.dimen.consumption_screen_text_type_textview_margin),
                        resources.getDimensionPixelSize(R.dimen.consumption_screen_text_type_textview_margin_top),
                        resources.getDimensionPixelSize(R.dimen.consumption_screen_text_type_textview_margin),
                        resources.getDimensionPixelSize(R.dimen.consumption_screen_text_type_textview_margin_bottom));
                consumptionText.setLayoutParams(layoutParams);
                consumptionText.setTextColor(resources.getColor(R.color.mirage_black));
            }
            if (started) {
                loadMedia();
            }
        } else if (mediaType == MediaType.TEXT) {
            image.setImageResource(R.drawable.text_sound_bg);
            layoutParams = (RelativeLayout.LayoutParams) consumptionText.getLayoutParams();
            layoutParams.setMargins(
                    resources.getDimensionPixelSize(R.dimen.consumption_screen_text_type_textview_margin),
                    resources.getDimensionPixelSize(R.dimen.consumption_screen_text_type_textview_margin_top),
                    resources.getDimensionPixelSize(R.dimen.consumption_screen_text_type_textview_margin),
                    resources.getDimensionPixelSize(R.dimen.consumption_screen_text_type_textview_margin_bottom));
            consumptionText.setLayoutParams(layoutParams);
            consumptionText.setTextColor(resources.getColor(R.color.mirage_black));
            // Counts whitespace-separated words; an empty text still splits into one element, and
            // a null text would throw.
            int words = text.split("\\s").length;
            long minimumTime = ConfigurationManager.getInstance().getLong(
                    "UI.ConsumptionScreenMinimumDisplayDurationForText", 3000L);
            long maximumTime = ConfigurationManager.getInstance().getLong(
                    "UI.ConsumptionScreenMaximumDisplayDurationForText", 10000L);
            long displayTimePerWord = ConfigurationManager.getInstance().getLong(
                    "UI.ConsumptionScreenExtraTimePerWord", 300L);
            // With defaults, 10 words give 3000 + 300 × 10 = 6000 ms, while 30 words give 12000 ms
            // and are capped at 10000.
            long displayTimeFromWords = minimumTime + displayTimePerWord * words;
            displayDuration = displayTimeFromWords > maximumTime ? maximumTime : displayTimeFromWords;
            startProgress(displayDuration, 0L);
        }

        // Read items get the larger consumption font size.
        if (item.isRead()) {
            consumptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.font_size_big_consumption));
        }

        // A new pre-draw listener is added to the text view each time an item is bound into this
        // layout.
        consumptionText.getViewTreeObserver().addOnPreDrawListener(new MessageTextPreDrawListener(this,
                        consumptionText, resources));
        return rootView;
    }

    /**
     * Narrows a long to int, throwing IllegalArgumentException rather than wrapping when the value
     * lies outside the int range.
     */
    private static int toIntChecked(long value) {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(value
                    + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }

    /**
     * For media playing from a file, the wheel spins at once with no completion listener, because
     * onCompletion ends the item. For timed items this fragment becomes the listener, and spinning
     * starts later in onPanelSlide.
     */
    private void startProgress(long duration, long position) {
        if (localFile != null) {
            progressWheel.setProgressRange(position, duration, null);
            progressWheel.startSpinning();
        } else {
            // Calling onSizeChanged with the current size and zero old sizes makes the sliding
            // layout run its size handling again for the new item.
            progressWheel.setProgressRange(position, duration, this);
            slidingLayout.onSizeChanged(slidingLayout.getWidth(), slidingLayout.getHeight(), 0, 0);
        }
    }

    /**
     * Fires when a timed item's wheel finishes; a paused screen is left open.
     */
    @Override
    public final void onProgressComplete() {
        if (!paused) {
            dismiss(true, false);
        }
    }

    /**
     * Captures the video position and pauses playback, then, when the activity is finishing or the
     * item is not encrypted, marks the screen paused, deletes the item and notifies the callback
     * once.
     */
    @Override
    public void onPause() {
        VideoTextureView video = videoView;
        MediaPlayer player = mediaPlayer;
        if (video != null) {
            playbackPosition = video.getCurrentPosition();
            video.pause();
        } else if (player != null) {
            player.pause();
        }
        // Permits the rate-us dialog while this screen is not in front; onResume hides it again.
        AppSessionPrefs appSessionPrefs = AppSessionPrefs.getInstance();
        appSessionPrefs.allowRateUsDialog();

        super.onPause();
        if (getActivity().isFinishing() || !currentItem.isEncrypted()) {
            if (!paused) {
                paused = true;
                // Setting the flag before deleteIfUnviewed is what makes that call remove the
                // message.
                shouldDeleteMedia = true;
                deleteIfUnviewed();
                progressWheel.stopSpinning();
                // Only timed items release their image here; media items keep their file for
                // onStart to reuse.
                if (localFile == null) {
                    releaseImage();
                }
                if (callback != null) {
                    callback.onScreenAttached(this);
                }
            }
        }
    }

    /**
     * True once dismiss has started the exit and the panel is no longer visible, meaning the
     * screen should not resume its content.
     */
    private boolean isSlidingDismissed() {
        return dismissAnimating && !slidingLayout.isPanelVisible();
    }

    /**
     * Unless already dismissed, offers the reply prompt on the first resume, clears paused and
     * seeks back to the saved position.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isSlidingDismissed()) {
            if (!resumeHandled) {
                HomeScreen activity = (HomeScreen) getActivity();
                // The prompt is posted 300 ms after the view when the sender is neither hidden nor
                // enabled.
                boolean showPrompt = sender != null
                        && !sender.isHidden() && !sender.isEnabled();
                if (showPrompt) {
                    viewSwitcher.postDelayed(new OpenReplyRunnable(this, activity), 300);
                }
                resumeHandled = true;
            }
            paused = false;
            VideoTextureView video = videoView;
            MediaPlayer player = mediaPlayer;
            // Seeks only to a position within (0, mediaDuration], so a zero position or one past
            // the end is skipped.
            if (playbackPosition > 0 && playbackPosition <= mediaDuration) {
                if (video != null) {
                    video.seekTo(playbackPosition);
                } else if (player != null) {
                    player.seekTo(playbackPosition);
                }
            }
            AppSessionPrefs.getInstance().hideRateUsDialog();
        }
    }

    /**
     * Despite its name it only checks shouldDeleteMedia; when the repository reports a deletion,
     * the home screen's contacts widget is refreshed.
     */
    private void deleteIfUnviewed() {
        if (shouldDeleteMedia) {
            Message2 currentItem = this.currentItem;
            ContactRepository repository = ContactRepository.getInstance();
            if (repository.deleteMessage(currentItem)) {
                HomeScreen homeScreen = (HomeScreen) getActivity();
                homeScreen.refreshContactsWidget();
            }
        }
    }

    /**
     * Releases the video view and media player, restores any saved music volume, drops the volume
     * dialog and builds an unread-count request from the remaining message count.
     */
    @Override
    public void onStop() {
        super.onStop();
        VideoTextureView videoView = this.videoView;
        if (videoView != null) {
            videoView.release();
            progressWheel.stopSpinning();
        }MediaPlayer mediaPlayer = this.mediaPlayer;
        // Nulling the player after release keeps onPause and onResume from touching a released
        // instance.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            this.mediaPlayer = null;
            progressWheel.stopSpinning();
        }
        // Restores the music-stream volume that was saved before it was raised, with no UI flags.
        if (savedVolume >= 0) {
            Activity activity = getActivity();
            AudioManager audioManager =
                    (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC, savedVolume, 0);
        }
        if (volumeDialog != null) {
            volumeDialog.cancel();
            volumeDialog = null;
        }
        releaseImage();
        // The count is taken after any deletion in onPause, so it reflects messages still left.
        int n = ContactRepository.getInstance().getMessages().size();
        UnreadCountResultListener notificationListener = new UnreadCountResultListener(this);
        new PutNotificationRequest(notificationListener, n);
    }

    /**
     * Notifies the callback if the screen was already dismissed; otherwise restarts a paused video
     * or, on the first start, loads the current item's media.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isSlidingDismissed()) {
            if (callback != null) {
                callback.onScreenAttached(this);
            }
        } else {
            // A restart with a saved position reloads the video from its local file, since onStop
            // released the view.
            if (started && playbackPosition != 0) {
                VideoTextureView video = videoView;
                if (video != null) {
                    File file = localFile;
                    if (playbackPosition > 0 && playbackPosition <= mediaDuration) {
                        shouldDeleteMedia = true;
                        File previousFile = localFile;
                        String path = previousFile.getPath();
                        // Renames the file to its path plus the position, for example "clip.mp4"
                        // at 4200 ms becomes "clip.mp4_4200", and schedules the renamed file for
                        // deletion when the VM exits.
                        File renamedFile = new File(path + "_" + playbackPosition);
                        previousFile.renameTo(renamedFile);
                        renamedFile.deleteOnExit();
                        localFile = renamedFile;
                        file = renamedFile;
                    }
                    if (file != null) {
                        video.setVideoURI(Uri.fromFile(file));
                    }
                }
            } else {
                // Reached on the first start or when no position was saved; only video and voice
                // items need loading, and started then lets later bindItem calls load media
                // themselves.
                Message2 item = currentItem;
                MediaType mediaType = item.getType();
                if (mediaType == MediaType.VIDEO ||
                        mediaType == MediaType.VOICE) {
                    loadMedia();
                }
                started = true;
            }
        }
    }

    /**
     * Records the duration, starts the wheel from the saved position and starts whichever player
     * prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The duration also bounds the positions onResume and onStart accept.
        mediaDuration = mp.getDuration();
        startProgress(mediaDuration, playbackPosition);
        VideoTextureView video = videoView;
        if (video != null) {
            video.start();
        } else {
            mp.start();
        }
    }

    /**
     * Marks the item for deletion and removes its files before the delayed dismissal.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        shouldDeleteMedia = true;
        cleanupMedia();
        // Ends the screen after 200 ms, as an image's or text's timer does.
        viewSwitcher.postDelayed(new DismissScreenRunnable(this), 200);
    }

    /**
     * Deletes the local file and the cached copy for remoteUrl only when shouldDeleteMedia is set;
     * mediaPath is passed to GlobalContext.log in either case.
     */
    private void cleanupMedia() {
        if (shouldDeleteMedia) {
            if (localFile != null) {
                localFile.delete();
            }
            if (remoteUrl != null) {
                FileUtils.deleteCachedMedia(remoteUrl);
            }
        }
        GlobalContext.log(mediaPath);
    }

    /**
     * Only photo items pass mediaPath to GlobalContext.log; other types do nothing.
     */
    private void releaseImage() {
        if (currentItem.getType() == MediaType.PHOTO) {
            GlobalContext.log(mediaPath);
        }
    }

    // For the companion classes

    static void access$2400(ConsumptionFragment fragment, String path) {
        // Bridges for companion listener classes, which call these to resume playback, play a
        // prepared file, record the volume answer, end a dismissal flight or drop the callback.
        fragment.playWhenVolumeOk(path);
    }

    static void access$2600(ConsumptionFragment fragment, String path) throws IOException {
        fragment.playFromFile(path);
    }

    // The volume warning has been answered.
    static void access$2700(ConsumptionFragment fragment) {
        fragment.volumeWarningShown = true;
    }

    // The userpic of a newly shown item is in place, so no dismissal is flying.
    static void access$2800(ConsumptionFragment fragment) {
        fragment.dismissAnimating = false;
    }

    /**
     * Clears the callback so it cannot be notified again for this screen.
     */
    static void access$3500(ConsumptionFragment fragment) {
        fragment.callback = null;
    }

    /**
     * Plays the file at path, first asking about volume when the music stream is below a third of
     * its maximum and the question has not yet been answered.
     */
    private void playWhenVolumeOk(String path) {
        // Setting localFile here marks the item as a file-backed one for startProgress and the
        // slide callbacks even before playback begins.
        localFile = new File(path);
        final Activity activity = getActivity();
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer division sets the threshold: with a maximum of 15, volumes 0 to 4 trigger the
        // dialog.
        if (!volumeWarningShown && currentVolume < maxVolume / 3) {
            KeepVolumeClickListener negativeListener = new KeepVolumeClickListener(this, path);
            RaiseVolumeClickListener positiveListener = new RaiseVolumeClickListener(this, currentVolume, audioManager,
                    maxVolume, path);
            // The dialog is created once and reused, so repeated calls show the same instance;
            // both listeners carry the path so playback can continue after the answer.
            TwoButtonDialog dialog = volumeDialog;
            if (dialog == null) {
                dialog = new TwoButtonDialog(activity, R.string.volume_low_warning,
                        R.string.no, R.string.yes, negativeListener, positiveListener);
                // Passes false for both cancel options, so the dialog is answered only through its
                // two buttons.
                dialog.setCancelBehavior(false, false);
                volumeDialog = dialog;
            }
            dialog.show();
        } else {
            // After the warning and with a saved volume, the stream is set to 80% of maximum: 15 ×
            // 8 / 10 = 12.
            if (volumeWarningShown && savedVolume >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * 8 / 10, 0);
            }
            // Playback failures are logged and end the screen rather than leaving it stuck.
            try {
                playFromFile(path);
            } catch (Exception e) {
                LogUtil.logError("ConsumptionFragmentScreen", e);
                dismiss(true, false);
            }
        }
    }

    /**
     * Plays path through the video view for video items or a new MediaPlayer otherwise; a missing
     * file dismisses the screen, and setDataSource may throw IOException to the caller.
     */
    private void playFromFile(String path) throws IOException {
        VideoTextureView video = videoView;
        File file = new File(path);
        if (file.exists()) {
            if (video != null) {
                Uri uri = Uri.fromFile(file);
                // Listeners are set before the URI so onPrepared and onCompletion reach this
                // fragment.
                video.setOnPreparedListener(this);
                video.setOnCompletionListener(this);
                video.setVideoURI(uri);
                video.setOnErrorListener(new ConsumptionPlayerErrorListener(this));
            } else {
                MediaPlayer player = new MediaPlayer();
                player.setOnPreparedListener(this);
                player.setOnCompletionListener(this);
                player.setDataSource(path);
                // Preparation is asynchronous; onPrepared starts the player, and the field is
                // stored so the lifecycle callbacks can pause or release it.
                player.prepareAsync();
                mediaPlayer = player;
            }
        } else {
            dismiss(true, false);
        }
    }

    /**
     * Drives the userpic and progress wheel from the sliding layout: a settle slides the userpic
     * in, a vertical drag moves it, and a horizontal drag keeps the timer spinning.
     */
    @Override
    public final void onPanelSlide(View panel, float slideOffset, int direction) {
        // An invisible userpic layout is made visible and springs up from the bottom of the screen
        // over 200 ms with a 1.5 overshoot, and a timed item's wheel starts here.
        if (direction == SlideDirection.NONE) {
            if (userpicLayout.getVisibility() == View.INVISIBLE) {
                userpicLayout.setVisibility(View.VISIBLE);
                ObjectAnimator heightAnim = ObjectAnimator.ofFloat(userpicLayout, "Y",
                        new float[] {ScreenMetrics.screenHeight, 0});
                heightAnim.setDuration(200);
                heightAnim.setInterpolator(new OvershootInterpolator(1.5f));
                heightAnim.addListener(new UserpicSlideInListener(this));
                heightAnim.start();
                if (localFile == null) {
                    progressWheel.startSpinning();
                }
            }
        } else if (direction == SlideDirection.VERTICAL) {
            // Phase runs from 0 at full panel to 1 when slid away; at offset 0.25 the userpic sits
            // 0.75 of the panel height below startY.
            float phase = 1f - slideOffset;
            if (!slidingToUserpic) {
                userpic.setY(startY + phase * panel.getHeight());
                progressWheel.setY(slideOffsetX + phase * panel.getHeight());
            } else if (dismissAnimating) {
                // During a flight to the widget the wheel keeps scale 1 while the userpic shrinks
                // to 80% at phase 1 and both move by phase times userpicAnimationYFactor.
                progressWheel.setScaleX(1f + 0f * phase);
                progressWheel.setScaleY(1f + 0f * phase);
                userpic.setScaleX(1f - 0.2f * phase);
                userpic.setScaleY(1f - 0.2f * phase);
                userpic.setY(startY + phase * userpicAnimationYFactor);
                progressWheel.setY(slideOffsetX + phase * userpicAnimationYFactor);
            }
        } else if (direction == SlideDirection.HORIZONTAL) {
            // Timed items resume spinning on a horizontal drag; file-backed ones are driven by
            // their player.
            if (localFile == null) {
                progressWheel.startSpinning();
            }
        }
    }

    /**
     * A horizontal state change advances to the next item; otherwise the screen is dismissed,
     * either flying the userpic to the widget or notifying and dropping the callback.
     */
    @Override
    public final void onPanelStateChanged(int direction) {
        if (direction == SlideDirection.HORIZONTAL) {
            trackVideoWatched(true);
            showNextItem();
        } else if (slidingToUserpic) {
            // Dismiss is a no-op if already dismissed, so the flight still starts after an earlier
            // dismissal.
            dismiss(false, false);
            UserpicLandedCallback userpicAnimateEndListener = new UserpicLandedCallback(this);
            // The ratio of the widget's userpic width to this userpic's height is handed to
            // UserpicMoveListener for the end of the move.
            float aspectRatio = userpicWidth / userpic.getHeight();
            // The scale from 0.8 to 1.3 finishes in 50 ms while the move to targetX and targetY
            // takes 100 ms, all started together.
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(userpic, "scaleY", new float[] {0.8f, 1.3f});
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(userpic, "scaleX", new float[] {0.8f, 1.3f});
            ObjectAnimator translateYAnim = ObjectAnimator.ofFloat(userpic, "Y",
                    new float[] {userpic.getY(), targetY});
            ObjectAnimator translateXAnim = ObjectAnimator.ofFloat(userpic, "X",
                    new float[] {userpic.getX(), targetX});
            AnimatorSet set = new AnimatorSet();
            set.play(scaleXAnim).with(scaleYAnim).with(translateXAnim).with(translateYAnim);
            scaleXAnim.setDuration(50);
            scaleYAnim.setDuration(50);
            translateYAnim.setDuration(100);
            translateXAnim.setDuration(100);
            scaleXAnim.setInterpolator(new AccelerateInterpolator());
            scaleYAnim.setInterpolator(new AccelerateInterpolator());
            translateXAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            translateYAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            set.addListener(new UserpicMoveListener(this, aspectRatio, userpicAnimateEndListener));
            set.start();
        } else if (callback != null) {
            dismiss(false, false);
            callback.onScreenAttached(this);
            // Clearing the callback ensures this screen notifies it only once on this path.
            callback = null;
        }
    }

    /**
     * A fully opened vertical panel means the user swiped the screen away; a horizontal one means
     * they moved to the next item.
     */
    @Override
    public final void onPanelOpened(int direction) {
        if (direction == SlideDirection.VERTICAL) {
            dismiss(true, true);
        } else if (direction == SlideDirection.HORIZONTAL) {
            showNextItem();
        }
    }

    /**
     * Hides the wheel before dismissing so it does not linger over the exit animation.
     */
    @Override
    public final void onPanelClosed() {
        progressWheel.setVisibility(View.GONE);
        dismiss(true, true);
    }

    public final void dismissAnimated() {
        dismiss(true, true);
    }

    /**
     * Runs once per item: deletes it, clears the unread flag when nothing remains, captures the
     * widget target for the userpic, disables the sliding layout, animates out and tracks the
     * event.
     */
    public final void dismiss(boolean animate, boolean dismissedByUser) {
        if (!dismissed) {
            dismissed = true;
            shouldDeleteMedia = true;
            // shouldDeleteMedia is set first so this call always removes the current message.
            deleteIfUnviewed();
            int count = ContactRepository.getInstance().getMessages().size();
            // The count is read after the deletion, so showing the last message clears the unread
            // state.
            boolean show = count > 0;
            if (!show) {
                HomeScreen homeScreen = (HomeScreen) getActivity();
                homeScreen.setHasUnreadMessages(false);
            }
            if (currentItem != null) {
                HomeScreen homeScreen = (HomeScreen) getActivity();
                Rect widgetRect = homeScreen.getMessageBounds(sender);
                if (widgetRect != null) {
                    Resources res = getResources();
                    int widgetOffset = res.getDimensionPixelSize(
                            R.dimen.contacts_widget_userpic_animation_x_delta);
                    // The target is offset from the widget's top-left corner; for a left edge of
                    // 300 px and an x delta of 20 px, targetX is 280.
                    targetX = widgetRect.left - widgetOffset;
                    targetY = widgetRect.top - res.getDimensionPixelSize(
                            R.dimen.contacts_widget_userpic_animation_y_delta);
                    userpicWidth = widgetRect.width();
                    // Flying is chosen only on the first dismissal and only when the widget
                    // reports a positive width.
                    if (!positionCaptured) {
                        slidingToUserpic = userpicWidth > 0;
                    }
                }
                // Set even when the widget has no bounds, which leaves slidingToUserpic false for
                // later dismissals.
                positionCaptured = true;
            }
            // Disabling the layout before animating stops further drags from reaching the panel
            // callbacks mid-exit.
            slidingLayout.setEnabled(false);
            dismissAnimating = true;
            if (animate) {
                slidingLayout.animateOut();
            } else {
                // Without animation an active drag is stopped first, so animateOut starts from a
                // released panel.
                ConsumptionSlidingLayout layout = slidingLayout;
                layout.stopDragging();
                layout.setEnabled(false);
                layout.animateOut();
            }
            if (getActivity() != null) {
                HomeScreen homeScreen = (HomeScreen) getActivity();
                homeScreen.onConsumptionDismissing();
            }
            // dismissedByUser decides whether tracking reports the item as dismissed or finished.
            trackVideoWatched(dismissedByUser);
        }
    }

    public final Message2 getCurrentItem() {
        return currentItem;
    }

    public final boolean isDismissingOrPaused() {
        return dismissed || paused;
    }

    /**
     * Decides whether an item can be shown and deletes it from the repository when it cannot.
     */
    public static boolean isItemValid(Message2 item) {
        String senderId = item.getSender().getPath();
        boolean isValid = false;
        boolean needDelete = false;
        // Items without a sender path or media type are invalid; text items are valid otherwise.
        if (TextUtils.isEmpty(senderId)) {
            needDelete = true;
        } else {
            MediaType mediaType = item.getType();
            if (mediaType == null) {
                needDelete = true;
            } else {
                boolean needCheckExistence = false;
                boolean exists = false;
                if (mediaType == MediaType.PHOTO) {
                    needCheckExistence = true;
                    // A photo is valid if its image is cached or its sender is a team user, and
                    // video or voice needs the local file to exist.
                    exists = DiskCacheHelper.isCached(item.getMimeType());
                    if (!exists) {
                        exists = TeamMirageContact.isTeamUser(senderId);
                    }
                } else if (mediaType == MediaType.VIDEO || mediaType == MediaType.VOICE) {
                    needCheckExistence = true;
                    String path = FileUtils.getLocalPath(item.getUri(), true);
                    File file = new File(path);
                    exists = file.exists();
                }
                if (needCheckExistence && !exists) {
                    needDelete = true;
                } else {
                    isValid = true;
                }
            }
        }
        if (needDelete) {
            ContactRepository contactRepository = ContactRepository.getInstance();
            contactRepository.deleteMessage(item);
        }
        return isValid;
    }

    /**
     * Moves to the next valid queued item, bouncing the view when none remains; nothing happens
     * while dismissed or paused.
     */
    private void showNextItem() {
        if (!dismissed && !paused) {
            boolean messageAvailable = false;
            // Drops invalid items from the head until a valid one is found or the queue is empty;
            // the valid item stays queued for bindItem to remove.
            while (true) {
                if (!pendingItems.isEmpty()) {
                    Message2 item = pendingItems.get(0);
                    if (isItemValid(item)) {
                        messageAvailable = true;
                        break;
                    }

                    pendingItems.remove(item);
            } else {
                    break;
                }
            }

            // With no next item the switcher bounces in from a quarter width to the left over 100
            // ms and the current item stays on screen.
            if (!messageAvailable) {
                Animation bounceAnimation = new TranslateAnimation(
                        TranslateAnimation.RELATIVE_TO_PARENT, -0.25f,
                        TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                        TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                        TranslateAnimation.RELATIVE_TO_PARENT, 0f);
                bounceAnimation.setInterpolator(new OvershootInterpolator());
                bounceAnimation.setDuration(100);
                viewSwitcher.startAnimation(bounceAnimation);
                return;
            }

                // Marks the current item for deletion before its player and files are released.
                shouldDeleteMedia = true;
            progressWheel.stopSpinning();
                playbackPosition = mediaDuration + 1;
            VideoTextureView video = videoView;
                MediaPlayer player = mediaPlayer;
                if (video != null) {
                    video.release();
                videoView = null;
                }
                if (player != null) {
                    player.stop();
                    player.release();
                mediaPlayer = null;
                }
            // File-backed items have their files deleted; timed ones only release their image.
            if (localFile == null) {
                    releaseImage();


            } else {
                    cleanupMedia();
                }
                // Deletes the item being left before the next one is bound, since bindItem
                // replaces currentItem.
                deleteIfUnviewed();
            // Binds into whichever child is not showing, so showNext brings the new item in with
            // the slide animations.
            if (viewSwitcher.getCurrentView() == currentView) {
                bindItem(nextView);
            } else {
                bindItem(currentView);
            }

            viewSwitcher.showNext();
        }
    }

    /**
     * Reports a watched event only for messages whose sender is a team account.
     */
    private void trackVideoWatched(boolean dismissedByUser) {
        if (currentItem != null) {
            Contact2 contact = currentItem.getSender();
            if (contact != null && TeamMirageContact.isTeamAccountId(contact.getPath())) {
                Map<String, String> eventInfo = new HashMap<>();
                // The value is "Dismissed" when the caller passes true and "Finished" otherwise;
                // horizontal advances pass true.
                eventInfo.put("User finished watching", dismissedByUser ? "Dismissed" : "Finished");
                EventTracker.getInstance().trackEvent(TrackingEvent.TIPS_VIDEO_WATCHED,
                        eventInfo);
            }
        }
    }
}
