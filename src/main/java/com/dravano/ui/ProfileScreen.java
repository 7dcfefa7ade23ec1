/*
 * Lets the user pick a username and profile photo, either on first run (welcome) or later from the
 * app (edit), and sends them to the server. The "screen type" intent extra decides whether the
 * name can be edited and how the header looks. Each name edit is checked locally at once and,
 * after a 300 ms pause, against the server through a Handler message; the results are kept in the
 * shared fields usernameValid and usernameAvailable. Apart from restoring saved state, the Done
 * button is always set through setDoneEnabled, which ANDs its argument with usernameValid. Tapping
 * Done sends an update only when the photo or name changed, then opens home.
 */
package com.dravano.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravano.analytics.AnalyticsEvent;
import com.dravano.analytics.TrackingHelper;
import com.dravano.net.NetUtil;
import com.dravano.api.request.BaseResult;
import com.dravano.api.request.MeRequest;
import com.dravano.api.request.ProfileUpdate;
import com.dravano.api.request.PutMeRequest;
import com.dravano.api.request.ResultListener;
import com.dravano.api.request.ValidateUsernameRequest;
import com.dravano.net.response.OptionalObjectResponse;
import com.dravano.net.response.SingleObjectResponse;
import com.dravano.net.response.StatusResponse;
import com.dravano.application.GlobalContext;
import com.dravano.config3.Analytics;
import com.dravano.log.LogUtil;
import com.dravano.session.SocialShare;
import com.dravano.tracking.EventTracker;
import com.dravano.tracking.TrackingEvent;
import com.dravano.ui.dialog.LoadingDialog;
import com.dravano.ui.dialog.TwoButtonDialog;
import com.dravano.ui.photo.picker.CameraLauncher;
import com.dravano.ui.photo.picker.PhotoPickerCallback;
import com.dravano.ui.group.GroupMemberValidator;
import com.dravano.ui.widget.PhotoListener;
import com.dravano.ui.widget.ProfileNameListener;
import com.dravano.ui.widget.ProfileScreenMainView;
import com.dravano.widget.CustomToast;
import com.priberio.mirage.R;
import com.priberio.mirage.app.MirageFragmentActivity;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class ProfileScreen extends MirageFragmentActivity implements OnClickListener, ProfileNameListener, PhotoListener
{
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		
		setContentView(R.layout.profile_screen);

		// A missing extra gives 1, which is SCREEN_TYPE_EDIT.
		screenType = getIntent().getIntExtra("screen type", 1);
		
		// Hides the layout's android.R.id.button1 view; this screen uses the R.id.next view as its
		// Done control.
		findViewById(android.R.id.button1).setVisibility(View.GONE);
		mainView = (ProfileScreenMainView) findViewById(R.id.profile_screen_layout);
		nextButton = (TextView) findViewById(R.id.next);
		// Restores the Done state written by onSaveInstanceState; a fresh start begins with Done
		// disabled.
		nextButton.setEnabled(savedState != null ? savedState.getBoolean(doneEnabledKey) : false);
		nextButton.setOnClickListener(this);
		TextView mTitle = (TextView) findViewById(android.R.id.title);
		mTitle.setText(R.string.profile_screen_title);
		progressDialog = new LoadingDialog(this);
		
		mainView.setUsernameHint(R.string.profile_screen_user_name_hint);
		// Caps the input field with GroupMemberValidator.nameMaxChars, while validateUsername
		// separately rejects names over 30 characters.
		mainView.setMaxUsernameLength(GroupMemberValidator.nameMaxChars);
		mainView.setPhotoListener(this);
		mainView.setNameListener(this);
		mainView.bindViews();
		// Edit mode locks the existing username; welcome mode lets the user choose one.
		if (screenType == SCREEN_TYPE_EDIT)
		{
			mainView.setUsernameEditable(false);
		}
		else
		{
			mainView.setUsernameEditable(true);
		}

		// Handles the delayed availability check queued by onNameChanged, sending the current name
		// to ValidateUsernameRequest.
		checkHandler = new Handler()
		{
			@Override
			public final void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case MSG_CHECK_NICKNAME:
						
						// Drops any other queued check so one message gives one request.
						checkHandler.removeMessages(MSG_CHECK_NICKNAME);
						
						// With no network a toast is shown and no request is sent, so Done stays
						// disabled as onNameChanged left it.
						if (NetUtil.checkNetworkAndToast(ProfileScreen.this))
						{
							new ValidateUsernameRequest(new ResultListener()
							{
								@Override
								public final void onResult(BaseResult result)
								{
									final StatusResponse response = (StatusResponse) result;

									runOnUiThread(new SafeRunnable()
									{
										@Override
										public final void execute()
										{
											// Availability becomes true only on a successful
											// reply; refreshDoneState(true) then reruns the full
											// check so the "taken" error can appear.
											usernameAvailable = response != null && response.success;
											usernameValid = refreshDoneState(true);
											setDoneEnabled(usernameValid);

											// A null response means no reply arrived, so a network
											// toast is shown.
											if (response == null)
											{
												setDoneEnabled(true);
												CustomToast.create(ProfileScreen.this, R.string.no_network, Toast.LENGTH_LONG).show();
											}
											else if (!response.success && !TextUtils.isEmpty(response.error))
											{
												// The server's error text is shown in a dialog built
												// on the application context.
												new TwoButtonDialog(GlobalContext.getInstance(), response.error, R.string.ok, 0, null, null).show();
											}
										}
									});
								}
							}, mainView.getUsername());
						}

						break;
				}
			}
		};

		// Both defined screen types load the current profile; any other value skips loading.
		if (screenType == SCREEN_TYPE_WELCOME || screenType == SCREEN_TYPE_EDIT)
		{
			Contact2 selfContact = ContactRepository.getInstance().getSelfContact();
			
			// With no cached self contact, or one without a path, the profile is fetched from the
			// server behind the progress dialog.
			if (selfContact == null || TextUtils.isEmpty(selfContact.getPath()))
			{
				progressDialog.show();
				
				new MeRequest(new ResultListener()
				{
					@Override
					public final void onResult(BaseResult result)
					{
						final SingleObjectResponse response = (SingleObjectResponse) result;

						runOnUiThread(new SafeRunnable()
						{
							@Override
							public final void execute()
							{
								if (response == null || !response.success || response.getObject() == null)
								{
									// fall back to the image picked locally
									final Uri profileImageUri = CameraLauncher.getInstance(ProfileScreen.this).getResultUri();
									if (profileImageUri != null)
									{
										try
										{
											// Decodes the picked image; on IOException the error
											// is logged and the photo is left as it was.
											final Bitmap profileBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), profileImageUri);
											mainView.setPhoto(profileBitmap);
										}
										catch (IOException e)
										{
											LogUtil.logError("ProfileScreen", e);
										}
									}
									else
									{
										mainView.setPhoto((Bitmap) null);
									}
								}
							    else
								{
							    	// On success the profile is read again from
							    	// ContactRepository's self contact.
							    	loadExistingProfile();
								}
								
								// The dialog is cancelled on both branches.
								progressDialog.cancel();
							}

						});
					}
				});
			}
			else
			{
				loadExistingProfile();
			}
		}

		// Validates the current name without showing error text and sets Done from the result.
		refreshDoneState(false);

		Button backButton = (Button) findViewById(R.id.back_btn);
		if (screenType == SCREEN_TYPE_EDIT)
		{
		    backButton.setOnClickListener(this);
			backButton.setVisibility(View.VISIBLE);
			findViewById(R.id.app_icon).setVisibility(View.VISIBLE);
			findViewById(R.id.back_image).setVisibility(View.VISIBLE);
		}
		else if (screenType == SCREEN_TYPE_WELCOME)
		{
			findViewById(R.id.app_icon).setVisibility(View.GONE);
			findViewById(R.id.back_image).setVisibility(View.GONE);
			backButton.setVisibility(View.GONE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTitle.getLayoutParams();
			// An anchor of 0 clears the RIGHT_OF rule so the title can center in welcome mode,
			// where the icon and back views are gone.
			lp.addRule(RelativeLayout.RIGHT_OF, 0);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mTitle.setLayoutParams(lp);
		}
	}

	@Override
	public final void onNameChanged(String s)
	{
		// Done stays disabled during each edit until validation settles.
		setDoneEnabled(false);

		usernameAvailable = true; // workaround to allow us to find if nickname valid
		// With availability forced true, validateUsername judges only length and characters and
		// shows the matching error text.
		usernameValid = validateUsername(true);
		// Set back to false so the name counts as untaken only once the server reply says so.
		usernameAvailable = false;
		
		if (screenType == SCREEN_TYPE_WELCOME || screenType == SCREEN_TYPE_EDIT)
		{
			// Only locally valid names are checked remotely; each edit cancels the queued check
			// and queues a new one 300 ms out, so typing "abc" quickly sends one request.
			if (usernameValid)
			{
				checkHandler.removeMessages(MSG_CHECK_NICKNAME);
				checkHandler.sendMessageDelayed(checkHandler.obtainMessage(MSG_CHECK_NICKNAME), CHECK_DELAY_MILLIS);
			}
			else
			{
				setDoneEnabled(usernameValid);
			}
		}
		else
		{
			// Other screen types rely on the local check alone.
			setDoneEnabled(usernameValid);
		}
	}

	/**
	 * Example: setDoneEnabled(true) while usernameValid is false leaves Done disabled.
	 */
	final void setDoneEnabled(final boolean enabled)
	{
		nextButton.setEnabled(enabled && usernameValid);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// onPhotoLoading shows the progress dialog; onPhotoReady hides it, shows the photo and
		// asks for Done, still gated by usernameValid.
		CameraLauncher.handleResult(requestCode, resultCode, data, this, new PhotoPickerCallback()
		{
			@Override
			public void onPhotoReady(Uri imageUri)
			{
                progressDialog.cancel();
                mainView.setPhoto(imageUri);
                setDoneEnabled(true);
			}

			@Override
			public void onPhotoLoading()
			{
                progressDialog.show();
			}
			
		});		
	}

	/**
	 * The view receives the contact's details only when CameraLauncher reports a pending photo,
	 * while the photo URL is set in every case, so selfContact is dereferenced without a null
	 * check.
	 */
	final void loadExistingProfile()
	{
		Contact2 selfContact = ContactRepository.getInstance().getSelfContact();

		if (CameraLauncher.hasPendingPhoto())
		{
			mainView.loadContact(selfContact);
		}

		mainView.setPhotoUrl(selfContact.getUrl());
	}

	public static Class<?> getScreenClass()
	{
		return ProfileScreen.class;
	}

	protected TextView nextButton;

	/**
	 * Values expected in the "screen type" intent extra.
	 */
	public final static int SCREEN_TYPE_WELCOME = 0;

	public final static int SCREEN_TYPE_EDIT = 1;

	int screenType;

	static final int MSG_CHECK_NICKNAME = 2;

	/**
	 * Bundle key for the Done button's enabled state across recreation.
	 */
	private final String doneEnabledKey = "isDoneEnabled";

	Handler checkHandler;

	LoadingDialog progressDialog;

	/**
	 * Result of the last full or local validation; gates every setDoneEnabled call.
	 */
	boolean usernameValid;

	/**
	 * True only after a successful ValidateUsernameRequest reply; validateUsername reports "taken"
	 * while it is false.
	 */
	boolean usernameAvailable;

	/**
	 * Pause between the last name edit and the server check.
	 */
	private final int CHECK_DELAY_MILLIS = 300;

	/**
	 * The upper limit of 30 is written inline in validateUsername and onClick.
	 */
	private final int minUsernameLength = 2;

	ProfileScreenMainView mainView;
		
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Back plays a slide-out-right exit animation.
		overridePendingTransition(0, R.anim.slide_out_right);
	}

	/**
	 * Whole name must be one or more ASCII letters or digits.
	 */
	private final Pattern usernamePattern = Pattern.compile("^[A-Za-z0-9]+$");
	
	/**
	 * Checks in order: under 2 characters, over 30, pattern, then availability; "a" and "a_b" show
	 * the information text, a 31-character name shows the too-long text, and "ab1" passes only if
	 * usernameAvailable is true.
	 */
	protected boolean validateUsername(boolean shouldCheck)
	{
		CharSequence username = mainView.getUsername();
		int nameLength = username.length();

		boolean validName = isValidUsername(username);
		boolean valid = true;
		int errorRes = R.string.profile_screen_username_information_text;
		if (nameLength < minUsernameLength)
		{
			valid = false;
		}
		else if (nameLength > 30)
		{
			errorRes = R.string.profile_screen_invalid_username_too_long;
			valid = false;
		}
		else if (!validName)
		{
			valid = false;
		}
		else if (!usernameAvailable)
		{
			errorRes = R.string.profile_screen_username_taken;
			valid = false;
		}
		else
		{
			valid = true;
			errorRes = 0;
		}

		// With shouldCheck false no error text is shown, though the result is still returned.
		mainView.setUsernameError(shouldCheck ? errorRes : 0);

		return valid;
	}

	/**
	 * Stores the result in usernameValid before calling setDoneEnabled, which reads that field.
	 */
	final boolean refreshDoneState(boolean shouldCheck)
	{
		usernameValid = validateUsername(shouldCheck);
		setDoneEnabled(usernameValid);
		return usernameValid;
	}

	private boolean isValidUsername(CharSequence username)
	{
		Matcher m = usernamePattern.matcher(username);

		boolean matches = m.matches();
		return matches;
	}

	@Override
	protected void onPause()
	{
		// Cancels a pending availability check so no request starts while paused.
		checkHandler.removeMessages(MSG_CHECK_NICKNAME);
		super.onPause();
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.next:

				if (NetUtil.checkNetworkAndToast(ProfileScreen.this))
				{
					// Only length and characters are checked here; availability is not consulted.
					CharSequence username = mainView.getUsername();
					
					boolean proceed = isValidUsername(username) &&
								username.length() >= minUsernameLength &&
								username.length() <= 30;
					
					if (proceed)
					{
						// fields becomes "Photo", "Username" or "PhotoUsername"; null when nothing
						// changed.
						StringBuilder fieldsBuilder = new StringBuilder();
						if (mainView.isPhotoChanged())
						{
							fieldsBuilder.append("Photo");
						}

						if (mainView.isUsernameChanged())
						{
							fieldsBuilder.append("Username");
						}

						final String fields = fieldsBuilder.length() == 0 ? null : fieldsBuilder.toString();
						
                        if (fields != null)
                        {
                        	progressDialog.show();
							
							TrackingHelper.trackEvent(getApplicationContext(), AnalyticsEvent.PROFILE_EDIT.getEventName());
							
							final ProfileUpdate profileUpdate = new ProfileUpdate();
							profileUpdate.username = mainView.getUsername();
							// The photo path is sent only when the photo changed; the username is
							// always sent.
							profileUpdate.profilePicture = fields.contains("Photo") ? mainView.getPhotoPath() : null;

							new PutMeRequest(new ResultListener()
							{
								@Override
								public final void onResult(BaseResult result)
								{
									final OptionalObjectResponse response = (OptionalObjectResponse) result;
									
									// When the server returns the updated contact, the local photo
									// file and share files are deleted and the contact is saved
									// before the UI is updated.
									if (response != null)
									{
										Contact2 updatedContact = (Contact2) response.getObject();
										if (updatedContact != null)
										{
											if (mainView.getPhotoPath() != null)
											{
												new File(mainView.getPhotoPath()).delete();
											}
											
											SocialShare.deleteShareFiles();
											Analytics.trackProfileEvent();
											ContactRepository.getInstance().saveContact(updatedContact);
										}
									}
									
									runOnUiThread(new SafeRunnable()
									{
										@Override
										public final void execute()
										{
											progressDialog.cancel();
											
											// A returned contact opens home; a response without
											// one shows its error text; no response shows the
											// retry title.
											if (response != null)
											{
												if (response.getObject() != null)
												{
													// The second argument is true in edit mode.
													ScreenNavigator.openHome(ProfileScreen.this, screenType == SCREEN_TYPE_EDIT);
												}
												else
												{
													CustomToast.create(ProfileScreen.this, response.error, Toast.LENGTH_LONG).show();
												}
											}
											else
											{
												CustomToast.create(ProfileScreen.this, R.string.splash_screen_retry_dialog_title, Toast.LENGTH_LONG).show();
											}

										}
									});
								}
							}, profileUpdate);
							
							final Map<String, String> data = new HashMap<String, String>(1);
							data.put("fields", fields);
							
							// Welcome mode reports a registration event; any other type reports
							// the menu event.
							final TrackingEvent event = screenType == SCREEN_TYPE_WELCOME ? TrackingEvent.REGISTRATION_EDIT_PROFILE : TrackingEvent.MENU_PROFILE; 
							
							EventTracker.getInstance().trackEvent(event, data);
                        }
                        else
                        {
							// Nothing changed, so no request is sent and home opens at once.
							Analytics.trackProfileEvent();
                        	
                            ScreenNavigator.openHome(this, screenType == SCREEN_TYPE_EDIT);
                        }
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				break;
			case R.id.back_btn:
				// Back discards edits through reset before closing.
				mainView.reset();
				
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
				break;
		}
	}

	@Override
	public final void onPhotoClicked()
	{
		CameraLauncher.showPhotoOptions(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saves the Done state read back in onCreate.
		outState.putBoolean(doneEnabledKey, nextButton.isEnabled());
		super.onSaveInstanceState(outState);
	}
	
}
