package com.dravano.ui.widget.systemmessage;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravano.application.GlobalContext;
import com.dravano.cachemanager.image.ImageCache;
import com.dravano.config.ConfigurationManager;
import com.dravano.messagesync.ImageLoadCallback;
import com.dravano.messagesync.MessagesCallback;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.widget.systemmessage.builder.SystemMessage;
import com.dravano.ui.widget.systemmessage.builder.SystemMessageFactory;
import com.priberio.mirage.R;
import com.priberio.mirage.Refreshable;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.MediaRecord;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Creates and manages the view displaying a system message.
 */
public final class SystemMessageView implements MessagesCallback {

    /**
     * Single shared instance, created on the first call to getInstance.
     */
    private static SystemMessageView instance;
    private static final Object lock = new Object();

    /**
     * Returns the shared view, building it under lock the first time. The second null check stops
     * two callers that raced past the first check from each creating one.
     */
    public static SystemMessageView getInstance() {
        if (SystemMessageView.instance == null) {
            synchronized (SystemMessageView.lock) {
                if (SystemMessageView.instance == null) {
                    SystemMessageView.instance = new SystemMessageView();
                }
            }
        }

        return SystemMessageView.instance;
    }

    private Context context;
    /**
     * Fixed duration between the message and the next message being displayed.
     */
    int messageGapMs;

    /**
     * Used in case the system message doesn't have a duration defined.
     */
    int displayDurationMs;

    /**
     * Fixed duration between the {@link #addMessages} is being called and the message is actually displayed.
     */
    private int startUpDelayMs;

    /**
     * Only show messages in {@link com.dravano.ui.HomeScreen}.
     */
    private boolean onlyInHomeScreen;

    /**
     * Job queue.
     */
    LinkedList<SystemMessage> pendingMessages;

    /**
     * Main view displaying the message and with the animation support.
     */
    RelativeLayout messageView;

    /**
     * View containing the pic.
     */
    ImageView picView;

    /**
     * View containing the System message text.
     */
    TextView textView;

    /**
     * The height of the view.
     */
    private int viewHeight;

    /**
     * The left margin of the image view.
     */
    private int imageMarginLeft;

    /**
     * The current message being displayed.
     */
    SystemMessage currentMessage;

    /**
     * Class to handle asynchronous download of images.
     */
    private ImageCache imageLoader;

    SystemMessageHandler handler;

    /**
     * Reads the timing and filtering settings. The second argument of each lookup is the value
     * passed as default: 300, 3000 and 5000 ms, and false. Then it inflates the layout and reads
     * the pixel sizes that the animations need.
     */
    public SystemMessageView() {
        final Context appContext = GlobalContext.getInstance();

        // Load configuration values
        messageGapMs = ConfigurationManager.getInstance().getInt("SystemMessagesManager.DurationBetweenMesagesMs", 300);
        displayDurationMs = ConfigurationManager.getInstance().getInt("SystemMessagesManager.DefaultDisplayDurationMs", 3000);
        startUpDelayMs = ConfigurationManager.getInstance().getInt("SystemMessagesManager.StartUpDelay", 5000);
        onlyInHomeScreen = ConfigurationManager.getInstance().getBoolean("SystemMessagesManager.DisplayMessagesOnlyInHomeScreen", false);

        pendingMessages = new LinkedList<>();

        // Create the view
        final LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and no layout params. attachTo adds the view to a parent and
        // sets its params.
        messageView = (RelativeLayout) inflater.inflate(R.layout.system_message_layout, null);

        picView = (ImageView) this.messageView.findViewById(R.id.system_message_pic);
        textView = (TextView) this.messageView.findViewById(R.id.system_message_text);

        // Calculate the view height limit.
        final Resources resources = appContext.getResources();
        viewHeight = resources.getDimensionPixelSize(R.dimen.system_message_view_height);
        imageMarginLeft = resources.getDimensionPixelSize(R.dimen.system_message_image_view_margin_left);

        // Set the image loader
        imageLoader = GlobalContext.getImageCache();

        // The handler keeps a reference to this view. Delayed SHOW and HIDE messages posted to it
        // call back into showNextMessage and the hide animator.
        handler = new SystemMessageHandler(this);
    }

    /**
     * Attach the view to a parent ViewGroup.
     *
     * @param parent The parent ViewGroup.
     */
    public void attachTo(final ViewGroup parent) {
        // Only the first attach has any effect. While the view already has a parent, later calls
        // change nothing, not even the stored context.
        if (messageView.getParent() == null) {
            // showNextMessage casts this context to HomeScreen, so the parent must belong to a
            // HomeScreen.
            this.context = parent.getContext();

            // Add tha view to the parent and setup the touch events
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, viewHeight);
            messageView.setLayoutParams(layoutParams);
            parent.addView(messageView);
            // Starts one full height above the top edge; for example, a height of 120 px puts it
            // at Y = -120. The show animation moves it to Y 0.
            messageView.setY(-viewHeight);

            messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap hides the view at once. The pending timed hide is removed so the hide
                    // animation is not started a second time.
                    getAnimator(false).start();
                    handler.removeMessages(SystemMessageHandler.MESSAGE_HIDE);
                }
            });
        }
    }

    /**
     * Takes a list of media records and adds is as a series of system messages.
     *
     * @param messages List of messages;
     * @param first    If we are displaying the first message.
     */
    public final void addMessages(final List<MediaRecord> messages, final boolean first) {
        // A null or empty list is ignored. Nothing is queued or scheduled.
        if (messages != null && !messages.isEmpty()) {
            int maxSystemMessages = ConfigurationManager
                    .getInstance()
                    .getInt("SystemMessagesManager.MaxNumberOfSystemMessagesToFetchInFirstLaunch", 10);
            int messagesNumber = messages.size();
            // Records past the configured maximum are deleted from the database and removed from
            // the caller's list, so that list must be modifiable. Example: 14 records with a limit
            // of 10 deletes the last 4.
            if (messagesNumber > maxSystemMessages) {
                List<MediaRecord> messagesToBeDelete = new ArrayList<MediaRecord>(messagesNumber - maxSystemMessages);
                messagesToBeDelete.addAll(messages.subList(maxSystemMessages, messagesNumber));
                for (MediaRecord message : messagesToBeDelete) {
                    ContactRepository.getInstance().deleteSystemMessage(message);
                }
                messages.removeAll(messagesToBeDelete);

            }

            // Iterates over a copy. A record the factory turns into null is deleted from the
            // database instead of queued.
            for (final MediaRecord record : new ArrayList<>(messages)) {
                final SystemMessage message = SystemMessageFactory.create(record);
                if (message != null) {
                    pendingMessages.add(message);
                } else { // Ignore system message
                    // Delete from database
                    ContactRepository.getInstance().deleteSystemMessage(record);
                }
            }

            // Show the first message
            if (first) {
                // The first batch waits startUpDelayMs before showing. Later batches try to show
                // at once, which does nothing while a message is already on screen.
                handler.sendEmptyMessageDelayed(SystemMessageHandler.MESSAGE_SHOW, startUpDelayMs);
            } else {
                showNextMessage();
            }
        }
    }

    /**
     * Shows a system message.
     */
    final void showNextMessage() {
        // Only one message shows at a time. Nothing happens if the queue is empty or the view is
        // visible.
        if (!pendingMessages.isEmpty() && !(messageView != null && messageView.isShown())) {

            // Check if we should display a message when leaving the home screen
            if (onlyInHomeScreen && !((HomeScreen) context).noFragmentOpen()) {
                // Off the home screen the whole queue is dropped, not deferred. The dropped
                // records are only removed from memory here, not from the database.
                pendingMessages.clear();
                return;
            }

            // Check if the home screen blocks system messages.
            if (((HomeScreen) context).isTutorialFragmentActive()) {
                pendingMessages.clear();
                return;
            }

            // Get the message and set the text
            this.currentMessage = pendingMessages.getFirst();

            final Refreshable onDone = new Refreshable() {
                @Override
                public final void refresh() {
                    getAnimator(true).start();
                }
            };

            // Load the image and animate the view in once done
            final String imageUrl = this.currentMessage.getImageUrl();

            // The text is set first, and the view animates in only after the image has loaded or
            // failed. A failed image still shows the message.
            this.textView.setText(this.currentMessage.getText());
            this.imageLoader.load(this.picView, imageUrl, new ImageLoadCallback() {
                @Override
                public void onImageLoaded(String uri, Bitmap loadedImage) {
                    if (onDone != null) {
                        onDone.refresh();
                    }
                }

                @Override
                public void onImageFailed(String uri) {
                    if (onDone != null) {
                        onDone.refresh();
                    }
                }
            });
        }
    }

    private AnimatorSet showAnimator;
    private AnimatorSet hideAnimator;

    /**
     * Both animators are built on first use and reused afterwards. Every later show and hide
     * shares these two sets and their listeners.
     */
    AnimatorSet getAnimator(final boolean in) {
        if (showAnimator == null) {
            showAnimator = createAnimator(true);
        }

        if (hideAnimator == null) {
            hideAnimator = createAnimator(false);
        }

        return in ? showAnimator : hideAnimator;
    }

    private AnimatorSet createAnimator(final boolean in) {
        // Show moves the view to Y 0 and the image to its left margin, upright and opaque. Hide
        // moves the view up by its height and the image to minus the margin, rotated -90 degrees
        // and faded out. Example: a 16 px margin moves the image between X 16 and X -16.
        ObjectAnimator translation = ObjectAnimator.ofFloat(messageView, "Y", in ? 0 : -viewHeight);
        ObjectAnimator imageTranslation = ObjectAnimator.ofFloat(picView, "X", in ? imageMarginLeft : -imageMarginLeft);
        ObjectAnimator imageTranslationVertical = ObjectAnimator.ofFloat(picView, "rotation", in ? 0 : -90);
        ObjectAnimator fade = ObjectAnimator.ofFloat(picView, "alpha", in ? 1 : 0);

        AnimatorSet animator = new AnimatorSet();
        animator.playTogether(translation, fade, imageTranslationVertical, imageTranslation);

        // 500 ms with a decelerating curve of factor 2, in both directions.
        animator.setDuration(500);
        animator.setInterpolator(new DecelerateInterpolator(2));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible as the show starts, because the previous hide left the view GONE.
                if (in)
                    messageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hide end resets the view, removes the message from the queue and the database,
                // then schedules the next message.
                if (!in) {
                    // Reset values to defaults
                    textView.setText(null);
                    picView.setImageResource(R.drawable.contacts);

                    // Set the view status
                    messageView.setVisibility(View.GONE);

                    // Remove current message from pending list
                    pendingMessages.removeFirstOccurrence(currentMessage);

                    if (currentMessage != null) {
                        // Delete from database
                        ContactRepository.getInstance().deleteSystemMessage(currentMessage.getSource());
                    }

                    // Set current message as null.
                    currentMessage = null;

                    // Schedule the new one if there is another message to be displayed
                    if (!pendingMessages.isEmpty()) {
                        // The next message shows only after messageGapMs, and only if something is
                        // still queued.
                        handler.sendEmptyMessageDelayed(SystemMessageHandler.MESSAGE_SHOW, messageGapMs);
                    }
                } else {
                    // Set a runnable to hide the view in the future.
                    int durationMs = currentMessage != null && currentMessage.getDurationMs() > 0 ? currentMessage.getDurationMs() : displayDurationMs;
                    handler.sendEmptyMessageDelayed(SystemMessageHandler.MESSAGE_HIDE, durationMs);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        return animator;
    }

    @Override
    public void onMessagesReceived(List<MediaRecord> messages) {
        // Messages that arrive later are shown without the startup delay.
        addMessages(messages, false);
    }
}
