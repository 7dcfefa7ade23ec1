package com.priberio.mirage.localization2;

/**
 * Where LocalizationHandler stands in the Localization XML.
 */
enum LocalizationState {
	START, ROOT, MISC, LANGUAGES, LANGUAGE, PARAMETER, END
}
