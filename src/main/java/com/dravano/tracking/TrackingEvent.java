/*
 * Maps each tracking event to the exact name string sent to the analytics back ends. EventTracker
 * passes getValue(), not the constant name, to each tracker, so changing a string changes the
 * reported event name.
 */
package com.dravano.tracking;

/**
 * Enumeration for different tracking events.
 */
public enum TrackingEvent {
	REGISTRATION_ENTER_PHONE_NUMBER("Registration_Enter_PhoneNumber_2.0"), 
	CODE_ENTER_VALIDATION("Code_Enter_Validation_2.0"), 
	REGISTRATION_EDIT_PROFILE("Registration_EditProfile_2.0"), 
	PERMISSION_APPROVAL("Permission_Approval_2.0"), 
	TUTORIAL_START("HomeScreen_Tutorial_Starts_2.0"), 
	TUTORIAL_END("HomeScreen_Tutorial_Ends_2.0"), 
	MESSAGE_SENT("Message_Sent_2.0"), 
	MESSAGE_OPEN("Message_Open_2.0"), 
	SEARCH("HomeScreen_Search_2.0"), 
	NEW_GROUP_CREATE("NewGroup_Create_2.0"), 
	INVITE_USER("Menu_Invite_2.0"), 
	MENU_PROFILE("Menu_Profile_2.0"), 
	SCREENSHOTS("Message_Open_Screenshots_2.0"), 
	SETTINGS("Menu_Settings_2.0"), 
	SETTINGS_HOW_TO_USE_VIDEO("Settings_HowToUse_Video_2.0"), 
	TIPS_VIDEO_WATCHED("Tips_Video_Watched_2.0"), 
	TIPS_VIDEO_HOW_TO_NEW_USER("Tips_Video_HowTo_NewUser_2.0"), 
	EDIT("Edit_2.0"), 
	SHAKE("Shake_2.0"), 
	INBOX_LONG_TAP_INBOX_DASHBOARD("inbox_LongTap_InboxDashboard_2.0"),
	/**
	 * These three lowercase names are the ones EventTracker sends itself, on app close, app open
	 * and first install.
	 */
	APP_CLOSE("app_close"),
	APP_OPEN("app_open"),
	INSTALL("install");

	/**
	 * The name string reported to the back ends for this constant.
	 */
	private final String value;

	TrackingEvent(String value) {
		this.value = value;
	}

	public final String getValue() {
		return this.value;
	}
}
