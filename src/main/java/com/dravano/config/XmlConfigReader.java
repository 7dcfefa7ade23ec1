package com.dravano.config;

import android.util.Xml;

import com.priberio.mirage.Refreshable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Subclasses supply the file and the walk over its elements; this class only opens the file and
 * reads element text.
 */
public abstract class XmlConfigReader {

    protected final String configPath = null;

    /**
     * The regular expression used to find text value inside an element tag
     */
    String textRegex = ".*\\w.*";

    /**
     * Pattern used to check whether an element text contains any word character
     */
    Pattern textPattern;

    /**
     * Matcher to check if current text contains any value
     */
    private Matcher textMatcher;

    public XmlConfigReader() {
        textPattern = Pattern.compile(textRegex);
    }

    /**
     * The abstract method that must be implemented by extending concrete classes to parse the elements of the
     * configuration file, starting at its root element
     */
    protected abstract void parseElements(XmlPullParser parser, Refreshable refreshable);

    /**
     * The abstract method that must be implemented by extending concrete classes to define the XML file to
     * be parsed
     *
     * @return The XML file to be parsed
     */
    public abstract File getConfigFile();

    /**
     * Parses the XML configuration file and hands the parser, positioned at the root element, to parseElements
     */
    public final void parseConfig(final Refreshable refreshable) {
        try (final FileInputStream inputStream = new FileInputStream(getConfigFile())) {
            final XmlPullParser pullParser = Xml.newPullParser();
            pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            pullParser.setInput(inputStream, null);
            // Skips the prolog and any whitespace, so parseElements always starts on the root
            // element's start tag.
            pullParser.nextTag();
            parseElements(pullParser, refreshable);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the text that directly follows the current tag. Returns an empty string if no text follows,
     * the text if it contains a word character, or null otherwise.
     */
    public final String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {

        String result = null;

        String elementValue = null;

        // holding a reference to the current event type
        final int eventType = parser.next();

        // the next event is the element's text
        if (eventType == XmlPullParser.TEXT) {
            elementValue = parser.getText();
        }
        // No TEXT event means a tag came straight after, e.g. "<a><b>", which gives "".
        if (elementValue == null) {
            result = "";
        } else {
            textMatcher = textPattern.matcher(elementValue);

            // Text with no word character, such as the whitespace in "<a>\n  <b>", gives null; " x
            // " is returned untrimmed.
            if (textMatcher.find()) {
                result = elementValue;
            }
        }

        return result;
    }

}
