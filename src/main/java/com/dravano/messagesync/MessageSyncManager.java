/*
 * Fetches waiting messages from the server, loads their media, deletes the server copies once
 * handled and tells the UI through broadcasts and a callback. Polling goes through a Throttler:
 * setPushEvent() or clearPushEvent() asks it to run, its task replaces the Timer and TimerTask and
 * schedules fetchMessages(), and the batch end calls flushPending() so a request that arrived
 * meanwhile runs once more. Each listed message is fetched on its own; screenshots become local
 * system messages, video and voice pass through MediaProcessor, and photos through ImageCache.
 */
package com.dravano.messagesync;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dravano.net.NetUtil;
import com.dravano.api.request.BaseResult;
import com.dravano.api.request.DeleteMessageRequest;
import com.dravano.api.request.GetGroupRequest;
import com.dravano.api.request.MessageRequest;
import com.dravano.api.request.MessagesRequest;
import com.dravano.api.request.PutNotificationRequest;
import com.dravano.api.request.ResultListener;
import com.dravano.net.response.SearchResponse;
import com.dravano.net.response.StateResponse;
import com.dravano.net.response.StatusResponse;
import com.dravano.application.GlobalContext;
import com.dravano.cachemanager.image.ImageCache;
import com.dravano.config.ConfigurationManager;
import com.dravano.notificationsmanager.PushEventsIntentReceiver;
import com.dravano.session.AppSessionPrefs;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.SafeRunnable;
import com.dravano.ui.UiEvent;
import com.dravano.ui.widget.systemmessage.builder.GroupMessageBuilder;
import com.dravano.ui.widget.systemmessage.builder.SystemMessageFactory;
import com.dravano.util.text.StringPair;
import com.dravano.util.text.StringUtils;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Attachment;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Group;
import com.priberio.mirage.data.MediaRecord;
import com.priberio.mirage.data.MediaType;
import com.priberio.mirage.data.Message2;
import com.priberio.mirage.data.TextRecord;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public final class MessageSyncManager {
    private static final Object lock = new Object();

    /**
     * volatile so the double-checked getInstance() never hands out a half-built instance.
     */
    private static volatile MessageSyncManager instance;

    public static MessageSyncManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MessageSyncManager();
                }
            }
        }
        return instance;
    }

    MediaProcessor mediaProcessor = new MediaProcessor();
    MessagesCallback messagesCallback;
    TextRecord screenshotMessage;
    /**
     * Captured once at construction, so the manager must first be obtained after
     * GlobalContext.onCreate() has built the cache.
     */
    ImageCache imageCache = GlobalContext.getImageCache();
    /**
     * Starts true and turns false once the first count notification answers, so later fetches
     * don't send it again.
     */
    boolean syncEnabled = true;

    /**
     * Replaced by each throttler run; pollTimer is also cancelled and cleared by stopPolling().
     */
    protected Timer pollTimer;
    TimerTask pollTask;

    /**
     * Lock object as well as list: cleared at the start of each fetch with names, then collects
     * the screenshot system messages built during that batch.
     */
    List<MediaRecord> pendingMessages = new ArrayList<MediaRecord>();
    /**
     * Latest push event, kept so showPushNotification() can target it; null after
     * clearPushEvent().
     */
    private PushEvent pushEvent;

    /**
     * Requires the pollTimer and pollTask that the throttler task has just created. The flag is
     * set while an activity is resumed, so in the foreground the fetch repeats at the configured
     * interval (default 30000 ms, i.e. every 30 s); in the background it runs once, immediately.
     */
    protected final void schedulePoll() {
        if (GlobalContext.isInForeground()) {
            pollTimer.schedule(pollTask, 0, ConfigurationManager.getInstance()
                    .getLong("NetworkMisc.GetMessagesRefreshIntervalMs",
                            30000L));
        } else {
            pollTimer.schedule(pollTask, 0);
        }
    }

    /**
     * Runs on the poll Timer's thread and does nothing until the tutorial is done. Group updates
     * in added are handled first; each name then gets its own MessageRequest.
     */
    public final void fetchMessages() {
        if (AppSessionPrefs.getInstance().didCompleteTutorial()) {
            new MessagesRequest(new ResultListener() {

                @Override
                public void onResult(BaseResult baseResult) {
                    final SearchResponse result = (SearchResponse) baseResult;
                    if (result != null && result.added != null && !result.added.isEmpty()) {
                        processGroupUpdates(result.added);
                    }
                    // A null result or one without names skips to flushPending() below, ending the
                    // cycle with nothing to load.
                    if (result != null && result.names != null && !result.names.isEmpty()) {
                        synchronized (pendingMessages) {
                            pendingMessages.clear();
                        }
                        int totalCount = result.names.size();

                        // Only on the first entrance, and only until one such request has
                        // answered, a PutNotificationRequest carries the message count.
                        if (AppSessionPrefs.getInstance().isFirstEntrance()) {
                            if (syncEnabled) {
                                new PutNotificationRequest(new ResultListener() {
                                    @Override
                                    public void onResult(BaseResult notificationResult) {
                                        syncEnabled = false;
                                    }
                                }, totalCount);
                            }
                        }

                        for (int index = 0; index < totalCount; index++) {
                            // The progress indicator is switched on once per batch, at the first
                            // request.
                            if (index == 0) {
                                sendProgressBroadcast(true);
                            }
                            // True only for the final name: with three names, indexes 0, 1, 2 give
                            // false, false, true.
                            boolean commitRequired = index == totalCount - 1;
                            new MessageRequest(new ResultListener() {

                                @Override
                                public void onResult(BaseResult baseResponse) {
                                    // The response's ok flag is handed on as isLast below, so it
                                    // decides whether handling this message closes the batch.
                                    final StateResponse response = (StateResponse) baseResponse;
                                    if (response != null && response.state != null) {
                                        final Attachment attachment = response.state;
                                        final MediaType type = attachment.getType();
                                        // Screenshot notices carry no media to keep: the server
                                        // copy is deleted, and a system message with {Username}
                                        // filled from the parent message is stored and sent to the
                                        // callback.
                                        if (type == MediaType.SCREENSHOT) {
                                            onMediaProcessed(attachment, response.ok);

                                            String title = GlobalContext.getInstance()
                                                    .getResources()
                                                    .getString(R.string.screenshot_message);
                                            title = StringUtils.replaceAll(title, new StringPair("{Username}",
                                                    attachment.getParentMessage().getUrl2()));

                                            // Built and added under the list lock; the callback
                                            // gets a copy, so later adds or the next clear don't
                                            // change what it holds.
                                            synchronized (pendingMessages) {
                                                screenshotMessage = new TextRecord();
                                                screenshotMessage.setTimestamp(System.currentTimeMillis());
                                                screenshotMessage.setPath(title);
                                                screenshotMessage.setUrl(SystemMessageFactory.TYPE_SCREENSHOT);
                                                screenshotMessage.setText(attachment.getParentMessage().getUrl());
                                                screenshotMessage.setKey(attachment.getPath());
                                                pendingMessages.add(screenshotMessage);

                                                ContactRepository.getInstance().saveSystemMessage(screenshotMessage);

                                                notifyMessagesReceived(new ArrayList<MediaRecord>(pendingMessages));
                                            }

                                            // Starts the image load with no callback; completion
                                            // is not awaited.
                                            imageCache.loadImage(attachment.getMimeType(), null);
                                        } else {
                                            // Other types warm the cache with the parent message's
                                            // URL before their media is handled.
                                            imageCache.preload(attachment.getParentMessage().getUrl());

                                            // Video and voice are decoded first;
                                            // mediaActionListener then loads the image and
                                            // processes the message.
                                            if (type == MediaType.VIDEO || type == MediaType.VOICE) {
                                                mediaProcessor.decodeMediaAsync(mediaActionListener,
                                                        response.state, response.ok);
                                            } else if (type == MediaType.PHOTO) {
                                                // A failed photo load ends the batch without
                                                // deleting the server copy.
                                                imageCache.loadImage(attachment.getMimeType(), new ImageLoadCallback() {
                                                    @Override
                                                    public void onImageLoaded(String url, Bitmap image) {
                                                        onMediaProcessed(attachment, response.ok);
                                                    }

                                                    @Override
                                                    public void onImageFailed(String url) {
                                                        finishLoading(true);
                                                    }
                                                });
                                            } else {
                                                // Any other type has no media to wait for and always
                                                // closes the batch.
                                                onMediaProcessed(attachment, true);
                                            }
                                        }
                                    } else if (response != null) {
                                        // With no state only the batch end is applied; a null
                                        // response is ignored.
                                        finishLoading(response.ok);
                                    }
                                }

                            }, result.names.get(index), commitRequired);
                        }
                    } else {
                        // No names: release the throttler, running a poll that was requested
                        // meanwhile.
                        throttler.flushPending();
                    }
                }
            });
        }
    }

    /**
     * Applies group deletions and participant changes to local groups, then refreshes each
     * distinct group from the server and calls onMessagesLoaded() once all refreshes have
     * answered. A record whose JSON can't be parsed is skipped on its own.
     */
    private void processGroupUpdates(final List<MediaRecord> updates) {
        // TreeSet drops duplicate ids: records for groups b, a, b give {a, b} and two requests,
        // and the second answer triggers the callback.
        final Set<String> groupIds = new TreeSet<String>();
        for (MediaRecord mediaRecord : updates) {
            try {
                final JSONObject path3 = new JSONObject(mediaRecord.getPath3());
                JSONObject groupObject = path3.getJSONObject("group");
                String groupId = groupObject.getString("id");
                groupIds.add(groupId);

                if (SystemMessageFactory.TYPE_GROUP_DELETED.equalsIgnoreCase(mediaRecord.getUrl())) {
                    Group group = ContactRepository.getInstance().findGroupByMirageId(groupId);
                    if (group != null) {
                        group.setDeleted(true);
                    }
                } else if (SystemMessageFactory.TYPE_GROUP_PARTICIPANTS_UPDATED.equalsIgnoreCase(mediaRecord.getUrl())) {
                    Group group = ContactRepository.getInstance().findGroupByMirageId(groupId);
                    if (group != null) {
                        // A hidden group that gets a participant update is shown again, unless its
                        // deleted array passes containsSelf().
                        if (group.isHidden()) {
                            group.setDeleted(false);
                        }
                    }
                    JSONObject jsonObject = new JSONObject(mediaRecord.getPath3());
                    if (GroupMessageBuilder.containsSelf(jsonObject.optJSONArray("deleted"))) {
                        group = ContactRepository.getInstance().findGroupByMirageId(groupId);
                        if (group != null) {
                            group.setDeleted(true);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        // Requests iterate a copy, since each answer removes its id from groupIds.
        final List<String> requestedIds = new ArrayList<String>(groupIds);
        for (final String groupId : requestedIds) {
            new GetGroupRequest(new ResultListener() {

                @Override
                public void onResult(BaseResult result) {
                    // A failed request answers null, so the id is the one this request asked for.
                    synchronized (groupIds) {
                        groupIds.remove(groupId);
                        if (groupIds.isEmpty()) {
                            onMessagesLoaded(updates);
                        }
                    }
                }

            }, groupId);
        }
        // With no ids nothing would answer, so the callback is made here.
        if (requestedIds.size() == 0) {
            onMessagesLoaded(updates);
        }
    }

    /**
     * Deletes the server copy of a handled attachment and, on success, stores its contact and
     * message and broadcasts the new message count. The batch end is applied right away, not after
     * the delete answers.
     */
    private void onMediaProcessed(final Attachment attachment, boolean isLast) {
        if (attachment != null) {
            new DeleteMessageRequest(new ResultListener() {
                @Override
                public void onResult(final BaseResult result) {
                    final StatusResponse status = (StatusResponse) result;
                    // deletes answer on the request pool's threads: one save and count at a time, as parseMessage
                    if (status != null && status.success) synchronized (ContactRepository.getInstance()) {
                        new StringBuilder("Media ").append(attachment.getPath())
                                .append(" was deleted successfully");
                        final Contact2 contact = (Contact2) attachment.getParentMessage();
                        ContactRepository.getInstance().saveContact(contact);
                        attachment.setMessage(contact);
                        // Screenshot attachments are not saved as messages or announced.
                        if (attachment.getType() != MediaType.SCREENSHOT) {
                            ContactRepository.getInstance().saveMessage((Message2) attachment);
                            Intent intent = new Intent(HomeScreen.BROADCAST_ACTION);
                            // The extra carries the total number of stored messages after this
                            // save.
                            intent.putExtra("broadcast_action_type", UiEvent.NEW_MESSAGE_HAS_PROCESSED.name());
                            intent.putExtra(UiEvent.NEW_MESSAGE_HAS_PROCESSED.name(),
                                    ContactRepository.getInstance().getMessages().size());
                            GlobalContext.getInstance().sendBroadcast(intent);
                        }
                    } else {
                        new StringBuilder("Failed to delete media ").append(attachment.getPath());
                    }
                }
            }, attachment.getPath());
        }
        // Batch end: release the throttler, stop the progress indicator and, if a push event is
        // held, notify.
        if (isLast) {
            throttler.flushPending();
            sendProgressBroadcast(false);
            showPushNotification();
        }
    }

    /**
     * Same batch end as onMediaProcessed() but without the push notification.
     */
    private void finishLoading(boolean isLast) {
        if (isLast) {
            throttler.flushPending();
            sendProgressBroadcast(false);
        }
    }

    private void notifyMessagesReceived(List<MediaRecord> messages) {
        if (messagesCallback != null) {
            messagesCallback.onMessagesReceived(messages);
        }
    }

    /**
     * Unlike notifyMessagesReceived(), also broadcasts a cache update and may show the push
     * notification.
     */
    private void onMessagesLoaded(List<MediaRecord> added) {
        if (messagesCallback != null) {
            messagesCallback.onMessagesReceived(added);
        }
        HomeScreen.broadcastCacheUpdate();
        showPushNotification();
    }

    public final void setMessagesCallback(MessagesCallback callback) {
        this.messagesCallback = callback;
    }

    /**
     * Any existing timer and task are cancelled first, so only one Timer polls at a time; the new
     * task fetches only when the network is available, and the throttler stays marked running
     * until a batch end calls flushPending().
     */
    final Throttler throttler = new Throttler(new SafeRunnable() {

        @Override
        public void execute() {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer.purge();
                pollTimer = null;

                pollTask.cancel();
                pollTask = null;
            }
            pollTask = new TimerTask() {
                @Override
                public void run() {
                    if (NetUtil.isNetworkAvailable()) {
                        fetchMessages();
                    }
                }
            };
            pollTimer = new Timer();
            schedulePoll();
        }
    });

    public final void clearPushEvent() {
        setPushEvent(null);
    }

    /**
     * Setting or clearing an event asks the throttler for a poll; while one is running the request
     * waits and runs once at the batch end.
     */
    public final void setPushEvent(PushEvent pushEvent) {
        this.pushEvent = pushEvent;
        throttler.request();
    }

    /**
     * Resetting the throttler lets the next request run at once instead of waiting; pollTask is
     * left as is and replaced on that run.
     */
    public final void stopPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
        if (throttler != null) {
            throttler.reset();
        }
    }

    final void showPushNotification() {
        // Shown only with no activity resumed and only for an
        // event with a non-empty target.
        if (pushEvent != null
                && !GlobalContext.isInForeground()
                && !TextUtils.isEmpty(pushEvent.target)) {

            PushEventsIntentReceiver.showNotification(GlobalContext.getInstance(), pushEvent.target,
                    pushEvent.notificationId);
        }
    }

    /**
     * Receives MediaProcessor results: after decoding, the image is loaded and the message
     * processed whether the load succeeds or fails.
     */
    MessageActionListener mediaActionListener = new MessageActionListener() {

        @Override
        public void onMediaReady(final Attachment attachment, final boolean notify) {
            imageCache.loadImage(attachment.getMimeType(), new ImageLoadCallback() {
                @Override
                public void onImageLoaded(String url, Bitmap image) {
                    onMediaProcessed(attachment, notify);
                }

                @Override
                public void onImageFailed(String url) {
                    onMediaProcessed(attachment, notify);
                }
            });
        }

        @Override
        public void onLoadFinished(boolean notify) {
            finishLoading(notify);
        }
    };

    /**
     * True at the first request of a batch, false at its end.
     */
    public static void sendProgressBroadcast(boolean progressState) {
        final Intent intent = new Intent(HomeScreen.BROADCAST_ACTION);
        intent.putExtra("broadcast_action_type", UiEvent.GET_MESSAGES_PROCESS.name());
        intent.putExtra("progressing", progressState);
        GlobalContext.getInstance().sendBroadcast(intent);
    }
}
