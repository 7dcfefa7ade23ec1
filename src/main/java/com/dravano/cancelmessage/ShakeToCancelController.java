package com.dravano.cancelmessage;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dravano.config.ConfigurationManager;
import com.dravano.mediauploadcontroller.MediaUploadController;
import com.dravano.mediauploadcontroller.UploadJob;
import com.dravano.shake.ShakeDetector;
import com.dravano.shake.ShakeListener;
import com.dravano.tracking.EventTracker;
import com.dravano.tracking.TrackingEvent;
import com.dravano.ui.HomeScreen;
import com.dravano.ui.SafeRunnable;
import com.dravano.ui.dialog.DialogDismissListener;
import com.dravano.ui.dialog.MirageDialog;
import com.dravano.ui.dialog.TwoImageButtonDialog;
import com.dravano.util.text.StringPair;
import com.dravano.util.text.StringUtils;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Media;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Controller for the shake to cancel functionality of a message.
 * This class is in charge of making sure that if we detected a shake, that
 * the message is indeed cancelled and a dialog is shown to the user.
 * In case of no shake, then the message would publish itself automatically after 
 * ShakeToCancelMessageMaxThresholdMs ms.
 */
public final class ShakeToCancelController implements ShakeListener {
	/**
	 * One shared background thread runs the publish timers of every controller, so publishTask
	 * runs off the UI thread.
	 */
	private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	
	final Activity activity;
	final UploadJob messageWrapper;
	final MediaUploadController uploadController;
	
	/**
	 * Set by onShake, or by publishTask once the timer fires, so a later shake is ignored. Both read
	 * and set it under the controller's lock.
	 */
	boolean cancelled;
     // true until the user answered or dismissed the cancel dialog
	boolean cancelPending = true; 
	
	/**
	 * Read from config, with a default of 3000 ms. This is how long a shake can still cancel the
	 * message.
	 */
	private long shakeThresholdMs;
    
	final SafeRunnable hideTask = new SafeRunnable() {
		
		@Override
		public void execute() {
			if(statusView != null){
				statusView.setVisibility(View.INVISIBLE);
			}
		}
	};	
	
	/**
	 * Runs once, shakeThresholdMs after construction. It uploads only if no shake came first, then
	 * stops listening for shakes either way.
	 */
	private final SafeRunnable publishTask = new SafeRunnable() {
		
		@Override
		public void execute() {
			
			boolean publish;
			synchronized (ShakeToCancelController.this) {
				publish = !cancelled;
				cancelled = true;
			}
			if (publish){
				uploadController.startUpload(activity, messageWrapper);
				new StringBuilder().append("Publishing message for - ").append(messageWrapper.params.getFirstRecipient().getTitle());			
			} else {
				new StringBuilder().append("Canceled message for - ").append(messageWrapper.params.getFirstRecipient().getTitle());
			}
			
			// we are no longer waiting for shakes for this message
			ShakeDetector.getInstance(activity).removeListener(ShakeToCancelController.this);
			
		}
	};

	TextView statusView;
	
	public ShakeToCancelController(final HomeScreen activity,
			UploadJob messageWrapper,
			final MediaUploadController uploadController,TextView statusView) {
		this.activity = activity;
		
		this.messageWrapper = messageWrapper;
		this.uploadController = uploadController;
		this.statusView = statusView;
		
		
		shakeThresholdMs = ConfigurationManager.getInstance().getInt("ShakeToCancel.ShakeToCancelMessageMaxThresholdMs", 3000);
		
		// A shake already seen shows the dialog at once and schedules no timer. From then on only
		// the dialog's outcome decides whether the upload starts.
		if (ShakeDetector.getInstance(activity).isDetected()) {
			// In case a shake was detected, remove the listener immediately so the next shake
			// won't be counted too.
			ShakeDetector.getInstance(activity).stop();
			showCancelDialog();
		} else { // start timer
					
			// The timer is scheduled before the listener is registered.
			executor.schedule(publishTask, shakeThresholdMs, TimeUnit.MILLISECONDS);
			ShakeDetector.getInstance(activity).start(this);
		}
	}



	@Override
	public void onShake() {
		new StringBuilder().append("Cancelling message for - ").append(messageWrapper.params.getFirstRecipient().getTitle());
		// Only the first shake opens the dialog. Later shakes just keep the flag set.
		boolean first;
		synchronized (this) {
			first = !cancelled;
			cancelled = true;
		}
		if (first){
			showCancelDialog();	
		}
	}



	/**
	 * Posted to the UI thread so it can be called from the constructor or from a shake callback.
	 */
	private void showCancelDialog() {
		activity.runOnUiThread(new SafeRunnable() {
			@Override
			public void execute() {
				// With exactly one media item, {username} is replaced by the recipient's name. Two
				// or more items use the generic multi-user text.
				String body = messageWrapper.params.recipients.size() == 1 ? 
								StringUtils.replaceAll(activity.getString(R.string.cancel_message_dialog_body),
								new StringPair("{username}", messageWrapper.params.getFirstRecipient().getTitle())) :
								activity.getString(R.string.cancel_message_dialog_body_multiple_users);			
				
				TwoImageButtonDialog dialog = new TwoImageButtonDialog(activity, R.string.cancel_message_dialog_title, body, 
									R.drawable.popup_done, R.drawable.popup_cancel, new View.OnClickListener() {					
									@Override
									public void onClick(View v) {
										// The confirm click, the keep click and the dismiss all
										// check cancelPending and then clear it. Whichever runs
										// first decides the outcome, and the rest do nothing.
										if (cancelPending) {
											// Media is marked as not loaded before the contact
											// cancels it.
											for(Media m : messageWrapper.params.recipients) {
												m.setLoaded(false);
											}
											messageWrapper.contact.refreshContacts(messageWrapper.params.recipients);
											
											statusView.setText(activity.getString(R.string.cancel_message_conformation_cancel_notification));
											statusView.setVisibility(View.VISIBLE);
											// The notification hides itself 3000 ms after it is
											// shown.
											statusView.postDelayed(hideTask, 3000);
											
											Map<String, String> params= new HashMap<String, String>();
											// The confirm button always records "Yes".
											params.put("Confirmation for canceling", !false ? "Yes" : "No");
											EventTracker.getInstance().trackEvent(TrackingEvent.SHAKE, params);
										}
										
										// we got a selection from the user, there are no more cancellation events pending.
										cancelPending = false;
									}
								}, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Map<String, String> params= new HashMap<String, String>();
										// Always records "No", and it is tracked even when nothing
										// is pending.
										params.put("Confirmation for canceling", "No");
										EventTracker.getInstance().trackEvent(TrackingEvent.SHAKE, params);
										
										if (cancelPending) {
										     uploadController.startUpload(activity, messageWrapper);
										}
										
										// we got a selection from the user, there are no more cancellation events pending.
										cancelPending = false;
									}
								});
				dialog.setCancelBehavior(true, true);
				dialog.setDismissListener(new DialogDismissListener() {
					@Override
					public void onDismissed(MirageDialog dialog) {
						// Dismissing without a choice counts as keeping the message, so it is
						// uploaded.
						if (cancelPending) {
						     uploadController.startUpload(activity, messageWrapper);
						}
						
						// if the dialog was dismissed, there's no more pending cancellation events (as otherwise the dialog was never shown)
						cancelPending = false;
					}
				});
				dialog.show();
			}
		});
	}
}
