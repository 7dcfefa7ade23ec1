package com.dravano.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravano.application.FacebookTransparency;
import com.dravano.application.GlobalContext;
import com.dravano.application.ShapeType;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.MessageThread;

/**
 * The photo and name header of the profile screen and of the group screens: a tappable photo, one
 * name field (the username on the profile screen, the group name on the group screens) and an
 * information line below it. Edits are compared with the last loaded or saved values.
 */
public class ProfileScreenMainView extends LinearLayout {

	ImageView photoView;
	EditText nameField;
	TextView infoView;

	private PhotoListener photoListener;
	private ProfileNameListener nameListener;
	private MessageThread group;

	private String savedName = "";
	private boolean photoChanged;
	private String photoPath;
	private boolean editable = true;
	// Set while the name is filled in by code, so the listener hears only the user's edits.
	private boolean settingName;
	private boolean wired;

	public ProfileScreenMainView(Context context) {
		this(context, null);
	}

	public ProfileScreenMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		int size = (int) (120 * getResources().getDisplayMetrics().density);
		photoView = new ImageView(context);
		photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(photoView, new LayoutParams(size, size));
		nameField = new EditText(context);
		nameField.setSingleLine(true);
		nameField.setGravity(Gravity.CENTER);
		addView(nameField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		infoView = new TextView(context);
		infoView.setGravity(Gravity.CENTER);
		infoView.setVisibility(GONE);
		addView(infoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Wired at once, as the group screen never calls initViews.
		initViews();
	}

	/** Wires the photo and name to their listeners, once. */
	public void initViews() {
		if (wired) {
			return;
		}
		wired = true;
		photoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editable && photoListener != null) {
					photoListener.onPhotoClicked();
				}
			}
		});
		nameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!settingName && nameListener != null) {
					nameListener.onNameChanged(s.toString());
				}
			}
		});
	}

	/** As initViews, then shows the own contact when the repository has it. */
	public void bindViews() {
		initViews();
		Contact2 self = ContactRepository.getInstance().getSelfContact();
		if (self != null) {
			loadContact(self);
		}
	}

	/** Shows the contact's username and, unless a new photo was chosen, its photo. */
	public void loadContact(Contact2 contact) {
		setName(contact.getUrl2());
		setPhotoUrl(contact.getUrl());
	}

	public void setPhotoUrl(String url) {
		if (!photoChanged && !TextUtils.isEmpty(url)) {
			GlobalContext.getImageCache().loadImage(photoView, url, FacebookTransparency.DEFAULT, ShapeType.CIRCLE);
		}
	}

	public void setGroup(MessageThread group) {
		this.group = group;
		group.loadImageInto(photoView);
	}

	public void setPhotoListener(PhotoListener listener) {
		photoListener = listener;
	}

	public void setNameListener(ProfileNameListener listener) {
		nameListener = listener;
	}

	/** A new photo, picked by the user: its file is what getPhotoPath gives. */
	public void setPhoto(Uri uri) {
		if (uri == null) {
			return;
		}
		photoChanged = true;
		photoPath = uri.getPath();
		photoView.setImageURI(uri);
	}

	public void setPhoto(Bitmap bitmap) {
		photoView.setImageBitmap(bitmap);
	}

	/** The chosen photo's file, or null. */
	public String getPhoto() {
		return photoPath;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public boolean isPhotoChanged() {
		return photoChanged;
	}

	public void setHint(int resId) {
		nameField.setHint(resId);
	}

	public void setUsernameHint(int resId) {
		setHint(resId);
	}

	public void setMaxLength(int length) {
		nameField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
	}

	public void setMaxNameLength(int length) {
		setMaxLength(length);
	}

	public void setMaxUsernameLength(int length) {
		setMaxLength(length);
	}

	/** Fills the name as the saved one, without telling the listener. */
	public void setName(String name) {
		savedName = name == null ? "" : name;
		settingName = true;
		nameField.setText(savedName);
		settingName = false;
	}

	public String getName() {
		return nameField.getText().toString();
	}

	public String getUsername() {
		return getName();
	}

	public boolean isNameChanged() {
		return !getName().equals(savedName);
	}

	public boolean isUsernameChanged() {
		return isNameChanged();
	}

	/** Whether the name and the photo can be changed. */
	public void setEditable(boolean editable) {
		this.editable = editable;
		nameField.setEnabled(editable);
	}

	public void setUsernameEditable(boolean editable) {
		nameField.setEnabled(editable);
	}

	/** Shows the text below the name; 0 hides it. */
	public void setInfoText(int resId) {
		if (resId == 0) {
			infoView.setText(null);
			infoView.setVisibility(GONE);
		} else {
			infoView.setText(resId);
			infoView.setVisibility(VISIBLE);
		}
	}

	public void setNameMessage(int resId) {
		setInfoText(resId);
	}

	public void setUsernameError(int resId) {
		setInfoText(resId);
	}

	/** Puts the cursor in the name field and raises the soft keyboard. */
	public void onShown() {
		nameField.requestFocus();
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
	}

	public void clearInputFocus() {
		nameField.clearFocus();
		((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nameField.getWindowToken(), 0);
	}

	/** The current name and photo become the saved ones. */
	public void onSaved() {
		savedName = getName();
		photoChanged = false;
	}

	/** Shows the group's stored photo again. */
	public void refresh() {
		if (group != null) {
			group.loadImageInto(photoView);
		}
	}

	/** Drops unsaved edits: the saved name comes back and a chosen photo is forgotten. */
	public void reset() {
		setName(savedName);
		photoChanged = false;
		photoPath = null;
		refresh();
		if (group == null) {
			Contact2 self = ContactRepository.getInstance().getSelfContact();
			if (self != null) {
				setPhotoUrl(self.getUrl());
			}
		}
	}
}
