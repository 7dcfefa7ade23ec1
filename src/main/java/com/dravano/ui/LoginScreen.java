package com.dravano.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dravano.analytics.AnalyticsEvent;
import com.dravano.analytics.TrackingHelper;
import com.dravano.application.GlobalContext;
import com.dravano.config.ConfigurationManager;
import com.dravano.net.NetUtil;
import com.dravano.api.request.AccessTokenResult;
import com.dravano.api.request.BaseResult;
import com.dravano.api.request.PrivateAccessTokenRequest;
import com.dravano.api.request.RegistrationRequest;
import com.dravano.api.request.ResultListener;
import com.dravano.net.response.StatusResponse;
import com.dravano.tracking.EventTracker;
import com.dravano.tracking.TrackingEvent;
import com.dravano.ui.dialog.LoadingDialog;
import com.dravano.ui.dialog.LoginShareDialog;
import com.dravano.ui.dialog.TwoImageButtonDialog;
import com.dravano.ui.widget.KeyBoardView;
import com.dravano.config3.CountryUtils;
import com.dravano.config3.ScreenMetrics;
import com.dravano.util.text.StringPair;
import com.dravano.util.text.StringUtils;
import com.dravano.widget.CustomToast;
import com.priberio.mirage.R;
import com.priberio.mirage.app.MirageFragmentActivity;
import com.priberio.mirage.contacts.ContactUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Two-step sign-up screen: the user enters a phone number, then the SMS verification code sent to
 * it. A custom on-screen keyboard serves whichever of the two fields is visible.
 */
public class LoginScreen extends MirageFragmentActivity implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, CountrySelectListener
{

	private KeyBoardView keyboardView;
	private TextView dialCodeView;
	private TextView countryView;
	private EditText phoneField;
	ImageView doneButton;
	private Map<String, String> countryNames;
	private String countryCode;

	LoadingDialog loadingDialog;

	EditText smsCodeField;
	private TextView fieldHintView;
	private TextView wontShareView;
	private TextView titleView;
	private View separatorView;

	private ScrollView scrollView;
	private int dialCode;
	private boolean codeEntryMode; // Whether the screen shows the SMS code entry instead of the phone number entry.

	// Skips the first focus-triggered keyboard opening when the layout does not fit the screen.
	boolean skipFocusScroll;

	// Set once a country was selected; contacts are reloaded after a successful registration.
	boolean countryChosen;

	private boolean showWhyDialogEnabled;

	// Minimum length of the verification code
	private final int codeMinLength = 4;
	private final int invalidCodeError = 2007; // Error code that signifies the verification code isn't valid

	private String phoneNumber;
	private CountriesFragment countryFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_screen);

		View appIconView = findViewById(R.id.app_icon);
		appIconView.setVisibility(View.GONE);

		View backButtonView = findViewById(R.id.back_image);
		backButtonView.setVisibility(View.GONE);

		titleView = (TextView) findViewById(android.R.id.title);
		titleView.setText(R.string.login_screen_top_bar_title_phone_number);

		fieldHintView = (TextView) findViewById(R.id.login_screen_field_text);
		countryView = (TextView) findViewById(R.id.login_screen_country_edittext);
		dialCodeView = (TextView) findViewById(R.id.login_screen_phone_number_mcn);
		phoneField = (EditText) findViewById(R.id.login_screen_phone_number_edittext);
		smsCodeField = (EditText) findViewById(R.id.login_screen_sms_code_edittext);

		separatorView = findViewById(R.id.login_screen_third_separator);
		keyboardView = (KeyBoardView) findViewById(R.id.keyboard_view);
		keyboardView.attachTo(phoneField);

		doneButton = (ImageView) findViewById(R.id.login_screen_phone_done);
		scrollView = (ScrollView) findViewById(R.id.details_container);
		wontShareView = (TextView) findViewById(R.id.login_screen_wont_share_sentence);

		showWhyDialogEnabled = ConfigurationManager.getInstance().getBoolean(
				"Misc.LoginShowWhyWeNeedTelephoneDialog",
				false);

		if (showWhyDialogEnabled)
		{
			wontShareView.setText(getResources().getText(R.string.login_screen_wont_share_open_dialog_sentence));
			wontShareView.setOnClickListener(this);
			wontShareView.setBackgroundResource(R.drawable.selector_mirage_common_background);
		}
		else
		{
			wontShareView.setText(getResources().getText(R.string.login_screen_wont_share_sentence));
		}

		// Starts the custom keyboard just below the bottom edge of the screen, out of view.
		keyboardView.setY(ScreenMetrics.height);

		loadingDialog = new LoadingDialog(this);

		int upScrollHeight = getResources().getDimensionPixelSize(R.dimen.login_screen_keyboard_height) + getResources().getDimensionPixelSize(R.dimen.login_screen_layout_height);

		// When the keyboard plus the layout are taller than the screen, the first focus does not
		// open the keyboard. This covers the focus call made in onCreate.
		skipFocusScroll = upScrollHeight > ScreenMetrics.height;

		phoneField.setOnFocusChangeListener(this);
		smsCodeField.setOnFocusChangeListener(this);
		countryView.setOnClickListener(this);

		phoneField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
				// The done button reuses the 4-character minimum as the shortest phone number it
				// accepts.
				doneButton.setEnabled(s.length() >= codeMinLength);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		// Places the cursor where the field is touched.
		phoneField.setOnTouchListener(this);
		phoneField.setOnClickListener(this);

		smsCodeField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
				// minimum length of verification code
				if (s.length() >= codeMinLength)
				{
					// Runs on every edit that leaves 4 or more characters. submitCode accepts only
					// exactly 4 after trimming, so a fifth character gets the invalid-code dialog.
					submitCode();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		smsCodeField.setOnClickListener(this);
		doneButton.setOnClickListener(this);

		// get the list of display names for the possible country names to show on screen
		countryNames = CountryUtils.getCountryNames();
		String iso = CountryUtils.getSimCountryIso();

		if (!TextUtils.isEmpty(iso))
		{
			// Preselects the SIM's country. Without a SIM country no country is set and the
			// keyboard is not opened.
			select(iso);
			// this view should be focused
			onFocusChange(phoneField, true);
		}
	}

	/**
	 * Verifies the code with the server, then goes to the Profile screen or displays error depending on the validity.
	 */
	public final void submitCode()
	{
		// Without a network nothing is sent and no analytics event is recorded.
		if (!NetUtil.checkNetworkAndToast(this))
		{
			return;
		}

		// The code field can fire while the phone step is shown, so submission only happens in
		// code-entry mode.
		if (!codeEntryMode)
		{
			return;
		}

		final String code = smsCodeField.getText().toString().trim();

		// length of verification code
		final boolean codeFormatOK = code.trim().length() == codeMinLength;

		// a code of the wrong length is rejected without asking the server
		if (codeFormatOK)
		{

			loadingDialog.display();

			new PrivateAccessTokenRequest(new ResultListener()
			{
				@Override
				public void onResult(BaseResult result)
				{

					final AccessTokenResult atr = (AccessTokenResult) result;
					loadingDialog.close();
					// A code counts as valid only when a result came back with a non-empty token.
					boolean codeIsValid = (atr != null && !TextUtils.isEmpty(atr.accessToken));

					// verification code analytics
					Map<String, String> parameters = new HashMap<String, String>(1);
					parameters.put("status_of_code", codeIsValid ? "Valid" : "Invalid");
					EventTracker.getInstance().trackEvent(TrackingEvent.CODE_ENTER_VALIDATION, parameters);

					// code accepted, the user is now registered
					if (codeIsValid)
					{
						// Contacts are reloaded only when a country was selected.
						if (countryChosen)
						{
							GlobalContext.getInstance().reloadContacts();
						}

						TrackingHelper.trackEvent(getApplicationContext(), AnalyticsEvent.REGISTRATION.getEventName());

						ScreenNavigator.openProfile(LoginScreen.this, true, 0);
					}
					// code rejected, clear the field and display an error message
					else
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// Clearing leaves 0 characters, which is below the minimum, so the
								// watcher does not resubmit.
								smsCodeField.setText("");

								// Only server code 2007 gets the invalid-code message. Other
								// failures and a null result get the generic login failure.
								if (atr != null && atr.errorCode == invalidCodeError)
								{

									CustomToast.create(LoginScreen.this, R.string.login_screen_invalid_code, CustomToast.LENGTH_LONG).show();
								}
								else
								{
									if (atr != null)
									{
										new StringBuilder("Code: ").append(atr.errorCode);
									}
									CustomToast.create(LoginScreen.this, R.string.login_screen_login_failed, CustomToast.LENGTH_LONG).show();
								}
							}


						});
					}
				}
			}, phoneNumber, code);
		}
		else
		{
			new TwoImageButtonDialog(this, 0, R.string.login_screen_invalid_code, R.drawable.popup_done, 0, this, null).display();

			// verification code analytics
			Map<String, String> parameters = new HashMap<String, String>(1);
			// A wrong-length code is reported as "Empty" when nothing was entered, otherwise as
			// "Invalid".
			parameters.put("status_of_code", TextUtils.isEmpty(code) ? "Empty" : "Invalid");
			EventTracker.getInstance().trackEvent(TrackingEvent.CODE_ENTER_VALIDATION, parameters);
		}
	}

	/**
	 * Toggles between the phone-number step and the code step, and moves the keyboard to the field
	 * that becomes visible.
	 */
	private void showCodeEntry(boolean on)
	{
		codeEntryMode = on;

		if (codeEntryMode)
		{
			// Fills the "{phone number}" placeholder with the normalized number, for example
			// "+447700900123".
			String enterText = StringUtils.replaceAll(getString(R.string.login_screen_enter_activation_code), new StringPair("{phone number}", phoneNumber));
			fieldHintView.setText(enterText);

			wontShareView.setVisibility(View.GONE);

			countryView.setVisibility(View.GONE);
			dialCodeView.setVisibility(View.GONE);
			phoneField.setVisibility(View.GONE);
			smsCodeField.setVisibility(View.VISIBLE);

			separatorView.setVisibility(View.GONE);
			doneButton.setVisibility(View.GONE);

			keyboardView.attachTo(smsCodeField);
			titleView.setText(getString(R.string.login_screen_top_bar_title_code_confirmation));
		}
		else
		{
			fieldHintView.setText(R.string.login_screen_enter_phone_num_text);

			wontShareView.setVisibility(View.VISIBLE);

			countryView.setVisibility(View.VISIBLE);
			dialCodeView.setVisibility(View.VISIBLE);
			phoneField.setVisibility(View.VISIBLE);
			smsCodeField.setVisibility(View.GONE);

			separatorView.setVisibility(View.VISIBLE);
			doneButton.setVisibility(View.VISIBLE);

			keyboardView.attachTo(phoneField);
			titleView.setText(getString(R.string.login_screen_top_bar_title_phone_number));
		}
	}

	/**
	 * Back closes things in order: country list, then keyboard, then the code step, and only then
	 * the screen.
	 */
	@Override
	public void onBackPressed()
	{
		if (countryFragment != null)
		{ // check if region list is displayed now
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(countryFragment);
			transaction.commit();
			countryFragment = null;

			// After the country list closes, the keyboard reopens unless it is already up.
			if (!keyboardView.isKeyboardShown())
			{
				scrollView.fullScroll(View.FOCUS_DOWN);
				keyboardView.show();
			}

		}
		else
		{
			if (keyboardView.isKeyboardShown())
			{
				scrollView.fullScroll(View.FOCUS_UP);
				keyboardView.hide();
			}
			else
			{
				if (codeEntryMode)
				{
					showCodeEntry(false);
				}
				else
				{
					super.onBackPressed();
				}
			}
		}
	}

	/**
	 * This method is called through the xml file that defines the keyboard.
	 */
	public void keyboardClick(View v)
	{
		keyboardView.pressKey(v.getId());
	}

	@Override
	@SuppressLint("DefaultLocale")
	public final void select(final String _countryCode)
	{
		// Selections are ignored until the country names are loaded.
		if (countryNames == null)
		{
			return;
		}

		// update the country view according to submitted code
		countryView.setText(countryNames.get(_countryCode));

		countryCode = _countryCode;

		if (countryCode == null)
		{
			countryCode = _countryCode;
		}

		// look up the dialing code of the selected country
		dialCode = CountryUtils.getCountryCode(countryCode);

		CountryUtils.saveSelectedCountryCode(this, dialCode);

		// The trailing space is part of the displayed text, and the done handler strips it
		// together with the "+".
		dialCodeView.setText("+" + String.valueOf(dialCode) + " ");
		phoneField.requestFocus();

		// if there is a phone number already written, modify it to comply with the new country code
		String phoneNum = phoneField.getText().toString();
		if (!TextUtils.isEmpty(phoneNum))
		{ // there is a number written, need to modify
			// Removes the new country's prefix if the user typed it into the field. For example
			// "+44 7700" becomes "7700".
			String match = "+" + String.valueOf(dialCode);
			if (phoneNum.startsWith(match))
			{
				phoneNum = phoneNum.substring(match.length()).trim();
			}
			phoneField.setText(phoneNum);
		}
		boolean _countryChosen = countryChosen;
		// This is set by any selection, including the SIM preselection in onCreate.
		countryChosen = true;
	}

	// consume the menu key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The menu key is swallowed so it does nothing on this screen.
		return (keyCode == KeyEvent.KEYCODE_MENU) ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		switch (v.getId())
		{
			case R.id.login_screen_phone_number_edittext:
			case R.id.login_screen_sms_code_edittext:
				if (hasFocus)
				{
					// This is a one-shot skip. Every later focus opens the keyboard.
					if (skipFocusScroll)
					{
						skipFocusScroll = false;
					}
					else if (!keyboardView.isKeyboardShown())
					{
						scrollView.fullScroll(View.FOCUS_DOWN);
						keyboardView.show();
					}
				}
				else
				{
					// The keyboard hides when either field loses focus.
					if (keyboardView.isKeyboardShown())
					{
						keyboardView.hide();
					}
				}
		}
	}

	@Override
	public void onClick(final View v)
	{
		FragmentTransaction transaction;
		switch (v.getId())
		{
			case R.id.login_screen_country_edittext:
				// first we disable the view to avoid double tapping
				v.setEnabled(false);
				// then re-enable the view after half a second
				v.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						v.setEnabled(true);
					}
				}, 500L);
				String currentCode = countryCode;
				transaction = getSupportFragmentManager().beginTransaction();

				Bundle bundle = new Bundle();
				bundle.putString("country_code", currentCode); // store the country code

				// A non-null countryFragment marks the list as shown, which onBackPressed relies
				// on.
				countryFragment = (CountriesFragment) Fragment.instantiate(this, CountriesFragment.class.getName(), bundle);
				transaction.add(R.id.login_screen, countryFragment);
				transaction.commit();
				break;
			case R.id.login_screen_sms_code_edittext:
			case R.id.login_screen_phone_number_edittext:
				// Show the keyboard if it is hidden
				if (!keyboardView.isKeyboardShown())
				{
					scrollView.fullScroll(View.FOCUS_DOWN);
					keyboardView.show();
				}
				break;
			case R.id.login_screen_phone_done:

				if (!NetUtil.checkNetworkAndToast(this))
				{
					return;
				}

				String mcc = dialCodeView.getText().toString();
				final String edittext = phoneField.getText().toString();
				final String number = (mcc + edittext);
				// Both the dial code and the number must be non-empty and pass ContactUtils
				// validation for the selected country.
				boolean phoneNumberValid = !TextUtils.isEmpty(mcc) && !TextUtils.isEmpty(edittext) && ContactUtils.isValidPhoneNumber(number, countryCode);
				if (phoneNumberValid)
				{
					// Strip the leading + and the trailing space
					if (mcc.startsWith("+"))
					{
						// mcc has the "+44 " form set in select(), so "+44 " becomes "44".
						mcc = mcc.substring(1, mcc.length() - 1);
					}

					// Keeps digits only. Dial code "+44 " plus field text "07700 900123" gives
					// "4407700900123".
					String adjustedPhoneNum = number.replaceAll("[\\D]", "");
					// Splits at the first occurrence of the dial code only. For example
					// "4407700900123" gives "" and "07700900123".
					String[] split = adjustedPhoneNum.split(String.valueOf(dialCode), 2);
					// trim any zero prefix
					if (split[1].startsWith("0"))
					{
						// Drops one leading zero after the dial code, so "" + 44 + "7700900123"
						// gives "447700900123".
						adjustedPhoneNum = split[0] + dialCode
								+ split[1].substring(1);
					}

					// The value is all digits here, so the "+" is always prepended, giving
					// "+447700900123".
					phoneNumber = adjustedPhoneNum.startsWith("+") ? adjustedPhoneNum : "+" + adjustedPhoneNum;

					loadingDialog.display();

					new RegistrationRequest(new ResultListener()
					{
						@Override
						public void onResult(BaseResult result)
						{
							final StatusResponse res = (StatusResponse) result;
							loadingDialog.close();
							// A null response counts as a failed registration.
							final boolean success = res == null ? false : res.success;
							runOnUiThread(new SafeRunnable()
							{
								@Override
								public void execute()
								{
									if (success)
									{
										// number accepted, ask for the SMS code
										showCodeEntry(true);
									}
									else
									{
										CustomToast.create(LoginScreen.this, R.string.login_screen_login_failed, CustomToast.LENGTH_LONG).show();
									}
								}
							});
						}
					}, phoneNumber, mcc);
				}
				else
				{
					CustomToast.create(this, R.string.login_screen_invalid_number, CustomToast.LENGTH_LONG).show();
				}

				// Runs for both valid and invalid numbers, but not when there is no network.
				Map<String, String> parameters = new HashMap<String, String>(1);
				parameters.put("status_of_phone_number", phoneNumberValid ? "Valid" : "Invalid");
				EventTracker.getInstance().trackEvent(TrackingEvent.REGISTRATION_ENTER_PHONE_NUMBER, parameters);

				break;
			case R.id.login_screen_wont_share_sentence:
				if (showWhyDialogEnabled)
				{
					new LoginShareDialog(this).display();
				}
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		EditText editText = null;
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// Only phoneField registers this listener.
				editText = (EditText) v;
				// get the current layout of the text
				Layout layout = editText.getLayout();

				// horizontal touch position within the text, including the scroll
				float posX = event.getX() + phoneField.getScrollX();

				// calculate the offset
				int pos = layout.getOffsetForHorizontal(0, posX);

				// Uses only the first line, as the field holds one line. At offset 0 the selection
				// is left as it is.
				if (pos > 0)
				{
					// touching past the end of the line puts the cursor at the end,
					// otherwise it goes before the touched character
					if (posX > layout.getLineMax(0))
					{
						phoneField.setSelection(pos);
					}
					else
					{
						phoneField.setSelection(pos - 1);
					}
				}

				// return false so that the event would continue to be in
				// use, allowing for cursor and longClick interactions
				return false;
		}

		return false;
	}
}
