/*
 * SAX handler that builds LocalizationEntry objects from a Localization XML document and appends
 * them to a list supplied by the caller. A state machine tracks the nesting: START, ROOT, then
 * MISC or LANGUAGES, LANGUAGE, PARAMETER and finally END; a start tag may move one level down, and
 * the matching end tag moves back up. Inside a Parameter, text for the Code key is buffered and
 * parsed into a locale when the Parameter closes, while text for the Link key is appended to the
 * entry's url. Other elements and keys are ignored.
 */
package com.priberio.mirage.localization2;

import android.text.TextUtils;

import com.priberio.locale.LocaleUtil;
import com.priberio.mirage.localization.LocalizationEntry;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public final class LocalizationHandler extends DefaultHandler2
{
	private LocalizationState state = LocalizationState.START;

	/**
	 * Owned by the caller; each finished Language entry is appended in document order.
	 */
	private final List<LocalizationEntry> languages;
	private String currentKey;
	private LocalizationEntry currentLanguage;
	/**
	 * Collects Code text across characters calls; emptied whenever a Parameter closes.
	 */
	private final StringBuilder codeText = new StringBuilder();

	public LocalizationHandler(final List<LocalizationEntry> languages)
	{
		this.languages = languages;
	}

	@Override
	public final void startElement(final String uri, final String localName, final String qName,
			final Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		// A parser that is not namespace-aware may pass an empty local name, so the qualified name
		// is used then.
		final String name = TextUtils.isEmpty(localName) ? qName : localName;
		switch (state) {
			case START:
				if ("Localization".equals(name)) {
					state = LocalizationState.ROOT;
				} else {
					// A document whose root is not Localization aborts parsing.
					throw new SAXException("Unexpected root element " + name);
				}
				break;
			case ROOT:
				if ("Misc".equals(name)) {
					state = LocalizationState.MISC;
				} else if ("Languages".equals(name)) {
					state = LocalizationState.LANGUAGES;
				}
				break;
			case MISC:
				// Children of Misc leave the state at MISC, so their text is ignored and the Misc
				// end tag returns to ROOT.
				if("LocalizationChangeAllowed".equals(name)) {
					state = LocalizationState.MISC;
				}
				break;
			case LANGUAGES:
				if ("Language".equals(name)) {
					state = LocalizationState.LANGUAGE;
					currentLanguage = new LocalizationEntry();
					// Every new entry starts with a date of 0.
					currentLanguage.setDate(0L);
				}
				break;
			case LANGUAGE:
				if ("Parameter".equals(name)) {
					state = LocalizationState.PARAMETER;
					// If the key attribute is absent, currentKey is null and the parameter's text
					// matches neither Code nor Link, so it is ignored.
					currentKey = attributes.getValue("key");
				}
				break;
			case PARAMETER:
				// A Parameter may hold only text; any nested element aborts parsing.
				throw new SAXException("Unexpected child element " + name + " in Parameter");
			default:
				break;
		}
	}

	@Override
	public final void endElement(final String uri, final String localName, final String qName)
			throws SAXException
	{
		super.endElement(uri, localName, qName);
		final String name = TextUtils.isEmpty(localName) ? qName : localName;
		switch (state) {
			case ROOT:
				if ("Localization".equals(name)) {
					// END has no transitions of its own, so later elements change nothing.
					state = LocalizationState.END;
				}
				break;
			case MISC:
				if ("Misc".equals(name)) {
					state = LocalizationState.ROOT;
				}
				break;
			case LANGUAGES:
				if ("Languages".equals(name)) {
					state = LocalizationState.ROOT;
				}
				break;
			case LANGUAGE:
				if ("Language".equals(name)) {
					if (currentLanguage != null) {
						languages.add(currentLanguage);
					}
					currentLanguage = null;
					state = LocalizationState.LANGUAGES;
				}
				break;
			case PARAMETER:
				if ("Parameter".equals(name)) {
					// The locale is set only for a non-empty Code; for example a Code text of "
					// en_US " reaches LocaleUtil.parseLocale as "en_US".
					if ("Code".equals(currentKey) && currentLanguage != null && codeText.length() > 0) {
						currentLanguage.setLocale(LocaleUtil.parseLocale(codeText.toString()));
					}
					// Cleared on every Parameter end so Code text cannot carry over into the next
					// Parameter.
					codeText.setLength(0);
					state = LocalizationState.LANGUAGE;
					currentKey = null;
				}
				break;
			default:
				break;
		}
	}

	@Override
	public final void characters(final char[] chars, final int start, final int length)
			throws SAXException
	{
		super.characters(chars, start, length);
		if (length == 0) {
			return;
		}
		// Each chunk is trimmed on its own, so whitespace-only chunks are skipped and whitespace
		// at chunk boundaries is dropped from the joined value.
		final String data = new String(chars, start, length).trim();
		if ( data.length() == 0 ) {
			return;
		}
		switch (state) {
			case PARAMETER:
				if (currentLanguage != null) {
					if ("Code".equals(currentKey)) {
						// SAX may split one text node across several calls, so Code text is
						// collected here and parsed when Parameter closes.
						codeText.append(data);
					} else if (!"Language".equals(currentKey) && "Link".equals(currentKey)) {
						// Link text is appended to any url already set, so split chunks or several
						// Link parameters are concatenated.
						String url = currentLanguage.getUrl();
						if (url == null) {
							url = data;
						} else {
							url += data;
						}
						currentLanguage.setUrl(url);
					}
				}
				break;
			default:
				break;
		}
	}
}
