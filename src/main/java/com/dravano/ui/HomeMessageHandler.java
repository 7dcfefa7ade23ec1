/*
 * Runs on the home screen's thread and dispatches each message code to a screen or widget update:
 * contact reloads, sent and failed message feedback, incoming messages, online state, hints,
 * tutorial steps and the inbox view. Sent and failed feedback pass through two BundleQueues; each
 * queue's callback checks whether the other queue is busy, so an overlapping sent and failed
 * animation combine instead of running side by side. Each callback gets a Refreshable that it
 * calls, or hands to an animation, when its work ends.
 */
package com.dravano.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dravano.animation.ViewAnimations;
import com.dravano.config.ConfigurationManager;
import com.dravano.session.AppSessionPrefs;
import com.dravano.sound.SoundManager;
import com.dravano.tracking.EventTracker;
import com.dravano.tracking.TrackingEvent;
import com.dravano.ui.contactswidget.ContactItem;
import com.dravano.ui.contactswidget.CounterMessagesView;
import com.dravano.ui.contactswidget.CounterState;
import com.priberio.mirage.R;
import com.priberio.mirage.Refreshable;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Media;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
final class HomeMessageHandler extends Handler {
	final HomeScreen screen;
	private ContactItem contactsView;
	TextView statusView;
	private EditText inputField;
	TextView animationTitleView;
	TextView titleView;
	TextView sentLabel;
	BundleQueue sentAnimation;
	BundleQueue failedAnimation;

	public HomeMessageHandler(final HomeScreen screen,
	                          final ContactItem contactsView,
	                          final TextView titleView,
	                          final TextView animationTitleView,
	                          final EditText inputField,
	                          final TextView statusView,
	                          final TextView sentLabel) {
		this.screen = screen;
		this.titleView = titleView;
		this.contactsView = contactsView;
		this.inputField = inputField;
		this.animationTitleView = animationTitleView;
		this.statusView = statusView;
		this.sentLabel = sentLabel;

		// When not dragging, the sound plays here; when dragging, it plays only in the branch
		// below, so a drag with a failure banner running gets no sound.
		sentAnimation = new BundleQueue(new BundleCallback() {
			@Override
			public final void onBundleReady(final Bundle data, final Refreshable callback) {
				if (!screen.touchDragging) {
					SoundManager.getInstance().playMagicWhish();
				}

				titleView.setAllCaps(true);
				final String msg = data.getString("animation_title");
				animationTitleView.setText(msg);

				// A failure banner is running, so the success shows as a "sent" banner on the
				// animation title, and caps are reset before the queue's callback runs.
				if (failedAnimation.isBusy()) {
					sentLabel.setAllCaps(true);
					sentLabel.setText(R.string.sent);
					ViewAnimations.showBanner(animationTitleView, R.color.mirage_common_background, true, new Refreshable() {
						@Override
						public final void refresh() {
							sentLabel.setAllCaps(false);
							callback.refresh();
						}
					});
				}
				else {
					if (screen.touchDragging) {
						SoundManager.getInstance().playMagicWhish();
					}
					statusView.setVisibility(View.GONE);
					ViewAnimations.playTextPairAnimation(titleView, animationTitleView, callback);
					AppSessionPrefs.getInstance().onUsage(screen);

				}

			}
		});

		// If a sent animation is running, the failure only replaces the title text and finishes at
		// once; otherwise it shows a banner whose side and colour come from the bundle.
		failedAnimation = new BundleQueue(new BundleCallback() {
			@Override
			public final void onBundleReady(final Bundle data, final Refreshable callback) {
				final String msg = data.getString("animation_title");
				sentLabel.setAllCaps(false);
				if (sentAnimation.isBusy()) {
					titleView.setAllCaps(false);
					titleView.setText(msg);
					callback.refresh();
				}
				else {
					boolean above = data.getBoolean("animation_direction");
					int color = data.getInt("animation_color_res_id");
					sentLabel.setText(msg);
					ViewAnimations.showBanner(sentLabel, color, above, new Refreshable() {
						@Override
						public final void refresh() {
							titleView.setAllCaps(true);
							callback.refresh();
						}
					});
				}
			}
		});
	}

	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
			case 3: {
				// msg.getData() creates an empty Bundle when none is set, so a missing flag means
				// false.
				final boolean reloadRecents = (null != msg.getData()) ? msg.getData().getBoolean("reload_recents") : false;
				screen.reloadContacts();
				contactsView.reloadContacts(reloadRecents);
				break;
			}
			case 1: {
				final Bundle data = msg.getData();
				String text = null;
				if (data.containsKey("message_recipient_name")) {
					text = data.getString("message_recipient_name");
				}
				if (data.containsKey("receiver_lookup_key")) {
					final String lookupKeys = data.getString("receiver_lookup_key");
					// The keys are a comma-separated list, e.g. "a,b" gives two lookups; keys with
					// no repository item are skipped.
					final String[] receivers = TextUtils.isEmpty(lookupKeys) ? null : lookupKeys.split(",");

					if (null != receivers) {
						ArrayList<Media> recipients = new ArrayList<Media>();
						for (String receiver : receivers) {
							Media item = ContactRepository.getInstance().findItemByIdentifier(receiver);
							if (null != item) {
								recipients.add(item);
							}
						}
						for (Media item : recipients) {
							item.setLoaded(false);
							item.setSavedWithRefresh(true);
							// The first found recipient's title is used only when no recipient
							// name was given.
							if (null == text) {
								text = item.getTitle();
							}
						}
						contactsView.setSelectedContacts(recipients);
						// The recipients move to the front of the widget, as the repository now orders them.
						contactsView.updateContacts(recipients);
						// A single recipient with an empty path ends here with no sent animation.
						if ((recipients.size() == 1) && TextUtils.isEmpty(recipients.get(0).getPath())) {
							break;
						}
					}
				}

				// text only decides whether the animation runs; the title shown is msg.obj, which
				// must be a String.
				if (null != text) {
					data.putString("animation_title", (String)msg.obj);
					titleView.setText(R.string.home_screen_sent_message);
					if (sentAnimation.isBusy()) {
						sentAnimation.enqueue(msg.getData());
					}
					else {
						sentAnimation.process(msg.getData());
					}
				}
				break;
			}
			case 4: {
				if (!sentAnimation.isBusy() && !failedAnimation.isBusy()) {
					statusView.setText(screen.getResources().getString(R.string.home_screen_sent_message_failed));
					statusView.setVisibility(View.VISIBLE);

					// Code 2 hides the status text again after three seconds.
					sendEmptyMessageDelayed(2, 3000L);
				} else {
					// retry later so the running animation can finish first
					sendEmptyMessageDelayed(4, 300L);
				}
				// This check runs on every pass, including the delayed retries.
				if (null != screen.tutorialFragment) {
					if ((screen.tutorialFragment.isAdded()) && (AppSessionPrefs.getInstance().getTutorialStage() == 2)) {
						screen.tutorialFragment.overlay.setVisibility(View.GONE);
						screen.tutorialFragment.complete(true);
					}
				}
				break;
			}
			case 5: {
				inputField.setText("");
				inputField.setVisibility(View.INVISIBLE);
				((InputMethodManager)screen.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(inputField.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				break;
			}
			case 2 : {
				statusView.setVisibility(View.GONE);
				break;
			}
			case 6: {
				if (null != screen.allMessagesView) {
					screen.allMessagesView.setLatestMessage( ContactRepository.getInstance().getLatestMessage());
				}

				contactsView.refreshInbox(true);

				// Hint choice, e.g. with the default limit of 5: shown 4 times gives hint 0; shown
				// 5 times falls through to hint 1 if the inbox hint has not yet been shown and
				// pinch is supported.
				if (screen.suppressHints || ((screen.tutorialFragment != null) && screen.tutorialFragment.isAdded())) {
					// no hints while suppressed or while the tutorial is shown
				} else if (AppSessionPrefs.getInstance().getIncomingMessageHintShownTimes() < ConfigurationManager.getInstance().getInt("Misc.NumOfTimesToShowIcomingMessageHint", 5)) {
					screen.showIncomingMessageHint(0);
				} else if (!AppSessionPrefs.getInstance().hasShownInboxHint() && HomeScreen.supportsPinchGesture()) {
					screen.showIncomingMessageHint(1);
				}
				break;
			}
			case 7: {
				// msg.obj must be an Intent; its extras go to the screen.
				final Intent intent = (Intent)msg.obj;
				final Bundle extras = intent.getExtras();
				screen.handleIncomingMessage(extras);
				break;
			}
			case 8: {
				contactsView.setOnline(true);
				break;
			}
			case 9: {
				contactsView.setOnline(false);
				break;
			}
			case 10: {
				screen.onContactsLoaded();
				break;
			}
			// Codes 11 and 13 assume screen.tutorialFragment is already set.
			case 11:
				screen.tutorialFragment.advance();
				break;
			case 13:
				screen.tutorialFragment.setWaiting(false);
				break;
			case 14: {
				// Uploads are marked as not loaded, shown in the list, then dropped, so
				// pendingUploads is empty in both branches when the selection is set below.
				if (!screen.pendingUploads.isEmpty()) {
					for (Media m : screen.pendingUploads) {
						m.setLoaded(false);
					}
					screen.contactsListView.refreshContacts(screen.pendingUploads);
					screen.pendingUploads.clear();
				}

				contactsView.setSelectedContacts(screen.pendingUploads);
				screen.resetSelection();

				// Code 14 ends in the failure path of code 4.
				sendEmptyMessage(4);
				break;
			}
			case 16: {
				// The check keeps a visible empty state from being shown again.
				if (!screen.emptyState.isShowing()) {
					screen.emptyState.show();
				}
				break;
			}
			case 19: {
				EventTracker.getInstance().trackEvent(TrackingEvent.TUTORIAL_START, null);
				// The returned fragment is kept so codes 11, 13 and 4 can reach it.
				screen.tutorialFragment = ScreenNavigator.openTutorial(screen);

				break;
			}
			case 20: {
				final CounterMessagesView counter = contactsView.getCounterView();
				// Toggles the inbox view: opening it anchors it at the counter, and 4 is
				// View.INVISIBLE's value, which hides the counter meanwhile.
				if (screen.allMessagesView.isOpen()) {
					screen.hideAllMessages(true);
				} else {
					counter.setState(CounterState.INBOX);
					screen.allMessagesView.open(counter, contactsView.getCounterPosition());
					contactsView.setCounterVisibility(4);
					EventTracker.getInstance().trackEvent(TrackingEvent.INBOX_LONG_TAP_INBOX_DASHBOARD, null);
				}
				break;
			}
			case 21: {
				screen.hideHintOverlay();
				break;
			}
			case 22:
				screen.setTutorialBackground(true);
				break;
			case 23:
				screen.showMainViews();
				break;
			case 24 :
				screen.showRetrievedMessage((String) msg.obj);
				break;
			case 25 :
                screen.cancelSelfie();
				break;
			case 26 :
				// Failures are ignored while the preview is shown.
				if (!screen.previewView.isShown()) {
					final Bundle messageData = (Bundle)msg.obj;
					if (failedAnimation.isBusy()) {
						// Queued failures are dropped, so only the newest one waits for the
						// running banner.
						failedAnimation.clearPending();
						failedAnimation.enqueue(messageData);
					} else {
						failedAnimation.process(messageData);
					}
				}
				break;
		}
	}
}
