/*
 * Maps each message type to the string that identifies it and parses such strings back into
 * constants.
 */
package com.priberio.mirage.data;

public enum MediaType {
	PHOTO("photo"),
	VIDEO("video"),
	SCREENSHOT("screenshot"),
	VOICE("videotext"),
	TEXT("text");
	
	/**
	 * Enum static fields initialise after all constants, so getValue here already sees the
	 * constructed values.
	 */
	public static final String photoKey = PHOTO.getValue();
	public static final String videoKey = VIDEO.getValue();
	public static final String textKey = TEXT.getValue();
	public static final String voiceKey = VOICE.getValue();
	public static final String screenshotKey = SCREENSHOT.getValue();
	
	private final String value;
	private MediaType(final String value) {
		this.value = value;
	}
	
	public final String getValue() {
		return value;
	}
	
	/**
	 * Case-sensitive linear search over all constants; an unknown value such as "audio", or null,
	 * throws UnsupportedMessageException instead of returning null.
	 */
	public static MediaType fromValue(final String value) throws UnsupportedMessageException {
		MediaType [] types = values();
		for (MediaType type : types) {
			if(type.value.equals(value))
				return type;
		}
		throw new UnsupportedMessageException("message of type: " + value + " not supported in this version");
	}
}
