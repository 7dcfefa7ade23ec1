package com.dravano.config;

import android.content.SharedPreferences;
import android.util.Log;

import com.dravano.application.GlobalContext;
import com.priberio.mirage.Refreshable;
import com.priberio.mirage.contacts.services.ServiceContactsManager;
import com.priberio.mirage.contacts.services.ServiceEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;

/**
 * Singleton that flattens config.xml into the "configuration_file" preferences, one dotted path
 * key per value, e.g. "Network.Timeout" = "30".
 */
public final class ConfigParser extends XmlConfigReader {

    private final SharedPreferences prefs;
    /**
     * Editor used to add received configuration key - value pairs
     */
    private final SharedPreferences.Editor editor;
    private static ConfigParser instance;
    private Map<String, String> attributeMap;
    private String elementName;
    private String currentPath;              // this variable will hold the full path key at any given moment
    /**
     * Slot 0 holds the root element's name; keys are built from slot 1 on, so the root never
     * appears in a key.
     */
    private static int nameIndex = 1;            // index of first key path
    private static int valueIndex = 2;                // index of value of specific path key
    private String textValue;
    private boolean valid;
    /**
     * Length of keyPath, counting the root slot and the value slot; every index the walk uses must
     * stay below it.
     */
    private static int pathSize = 10;        // max depth of key path
    private String firstAttribute;
    private String secondAttribute;

    private ConfigParser() {
        prefs = GlobalContext.getPreferences("configuration_file");
        editor = prefs.edit();
        attributeMap = new HashMap<String, String>();
    }


    /**
     * Returns the single instance of the ConfigurationParser
     */
    public static ConfigParser getInstance() {
        if (instance == null) {
            instance = new ConfigParser();
        }

        return instance;
    }

    /**
     * This method parses the configurationFile passed (XML file)
     */
    @Override
    protected final void parseElements(XmlPullParser parser, Refreshable refreshable) {
        // The walk starts at slot 0, with the parser on the root's start tag.
        parseNode(parser, new String[pathSize], 0);      // start parsing

        // One batch for the whole walk; apply updates the in-memory values at once, so
        // finishUpdate below already reads the new keys.
        editor.apply();            // submit all new entries to disk

        ConfigurationManager.finishUpdate(refreshable);
    }


    /**
     * This method builds the full path key and puts it in the preferences object
     */
    private void buildKey(String[] keyPath, int index) {
        // currentPath is a field shared by every call and would otherwise keep growing.
        currentPath = "";                // reset full path (after last path was committed to preferences)

        // DataSource values are stored in upper case
        if (keyPath[nameIndex].equals("DataSource")) {
            // Slots 1 and 2 must be filled before any key is built, or this throws.
            keyPath[valueIndex] = keyPath[valueIndex].toUpperCase();
        }

        // build full path
        for (int i = 1; i < index + 1; i++) {
            // Slots 1..index joined by dots; slot index + 1 is the value. E.g. [root, "Network",
            // "Timeout", "30"] with index 2 gives "Network.Timeout" = "30".
            currentPath += (keyPath[i] + (i != index ? "." : ""));
        }

        editor.putString(currentPath, keyPath[index + 1]);    // put into preferences file
        StringBuilder stringBuilder = new StringBuilder(currentPath);
        stringBuilder.append(" = ");
        stringBuilder.append(keyPath[index + 1]);
    }


    /**
     * This method will allow reading from tag elements with optional attributes
     * And optional values in between basically making it the very core of the parser.
     * Returns the next index to update, or -1 after a nested group was parsed or on error
     */
    private int readElement(XmlPullParser parser, String[] keyPath, int indexToUpdate, boolean checkSharingServices) {
        try {
            int attributeCount = 0;
            elementName = parser.getName();

            // when requested, DataSource and SharingServices elements start a nested group that is parsed recursively
            if (checkSharingServices && (elementName != null) && (("DataSource".equals(elementName)) || ("SharingServices".equals(elementName)))) {
                // The group name goes one slot back and its attribute into indexToUpdate.
                keyPath[indexToUpdate - 1] = elementName;
                try {
                    // getAttributeValue throws when the element has no attributes; then nothing is
                    // recursed and -1 ends the walk.
                    firstAttribute = parser.getAttributeValue(0);

                    if (firstAttribute != null) {                            // in case the element contains an attribute
                        keyPath[indexToUpdate] = firstAttribute;
                    }
                    parser.nextTag();

                    indexToUpdate++;
                    parseNode(parser, keyPath, indexToUpdate);
                    // -1 tells the caller that the nested walk has already consumed the rest of
                    // the document.
                    indexToUpdate = -1;
                } catch (Exception eAttr) {
                    firstAttribute = null;
                    indexToUpdate = -1;
                }
            } else {

                readAttributes(parser);                                    // could contain maximum of 2 attributes

                keyPath[indexToUpdate] = elementName;

                int nextIndex = indexToUpdate + 1;

                // attributes and text are stored in the slot after the element name; only the attributes are counted
                if (firstAttribute != null) {
                    keyPath[nextIndex] = firstAttribute;
                    attributeCount = 1;
                }

                if (secondAttribute != null) {
                    // The second attribute overwrites the first in the same slot, and text
                    // overwrites both.
                    keyPath[nextIndex] = secondAttribute;
                    attributeCount++;
                }

                String elementText = readText(parser);
                if (elementText != null) {

                    keyPath[nextIndex] = elementText.trim();               // trim leading and trailing space chars

                    // The key ends at the element name; the slot after it is the value.
                    buildKey(keyPath, nextIndex - 1);
                }

                parser.nextTag();                                        // proceed to the next element
                // E.g. a leaf at slot 2 with no attributes: nextIndex 3 plus 0 attributes gives 3.
                indexToUpdate = attributeCount + nextIndex;

                // After a leaf, this is its own closing tag; skipping it and stepping back (3 to 2
                // above) makes a following sibling reuse the same slot.
                if (parser.getEventType() == XmlPullParser.END_TAG) {
                    parser.nextTag();
                    --indexToUpdate;
                }
            }
        } catch (Exception e) {
            indexToUpdate = -1;
        }

        return indexToUpdate;
    }


    /**
     * Caches first and second attributes into values and remembers elements that carry a first attribute
     */
    private void readAttributes(XmlPullParser parser) {

        // Each index is tried on its own because getAttributeValue throws when out of range,
        // leaving a missing attribute as null.
        try {
            firstAttribute = parser.getAttributeValue(0);
            if (firstAttribute != null) {
                // Keyed by element name: elements named here used two slots (name and attribute),
                // so the walk steps back one extra slot at their closing tag. A repeated name
                // keeps only the latest value.
                attributeMap.put(parser.getName(), firstAttribute);
            }
        } catch (Exception e) {
            firstAttribute = null;
        }
        try {
            secondAttribute = parser.getAttributeValue(1);
        } catch (Exception e) {
            secondAttribute = null;
        }
    }


    /**
     * This method translates the XML elements into a path + attributes tree set and pushes them to preferences.
     * Input will arrive as START_TAG and since is called recursively, all future inputs are treated differently:
     * in end call - END_TAG
     * in sub elements (if any) - START_TAG
     */
    private void parseNode(XmlPullParser parser, String[] keyPath, int index) {

        // The Services subtree is not stored as keys; it fills ServiceContactsManager instead,
        // replacing what it held.
        if ("Services".equals(parser.getName())) {
            ServiceContactsManager.getInstance().clear();
            try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                // resolve external entities to empty content instead of loading them
                documentBuilder.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                InputStream inputStream = new FileInputStream(getConfigFile());
                Document document = documentBuilder.parse(inputStream);
                // The same file is parsed a second time with DOM only to count the Service
                // children of the first Services element.
                Node service, servicesNode = document.getElementsByTagName("Services").item(0);
                NodeList serviceNodeList = servicesNode.getChildNodes();
                int numOfServices = 0;
                for (int i = 0; i < serviceNodeList.getLength(); i++) {
                    service = serviceNodeList.item(i);
                    if ("Service".equals(service.getNodeName())) {
                        numOfServices++;
                    }
                }

                // move to the text of the enabled flag
                parser.next();
                // Fixed steps assume exactly one whitespace text between tags and the enabled flag
                // as first child: this lands on its start tag, and readText then reads its text.
                parser.next();
                String isEnabled = readText(parser);
                // Only the exact text "true" enables; a null from readText throws and ends up in
                // the catch below.
                ServiceContactsManager.getInstance().setEnabled(isEnabled.equals("true"));

                parser.next();
                parser.next();
                // Past the flag's end tag and whitespace, onto the first Service start tag.
                parser.next();

                String serviceName;
                for (int i = 0; i < numOfServices; i++) {
                    // The loop runs once per counted Service; an iteration that is not on a
                    // Service tag adds nothing and does not move the parser.
                    if ("Service".equals(parser.getName())) {
                        ServiceEntry entry = new ServiceEntry();

                        parser.next();
                        parser.next();
                        while (!"Service".equals(parser.getName())) {
                            serviceName = parser.getName();
                            parser.next();

                            entry.setProperty(serviceName, parser.getText());

                            parser.next();
                            parser.next();
                            // From the child's text past its end tag and whitespace to the next
                            // child or to </Service>.
                            parser.next();
                        }

                        // we are on </Service>
                        parser.next();
                        parser.next();

                        ServiceContactsManager.getInstance().addService(entry);
                    }
                }

                // Neither this path nor the catch continues the walk, so elements after Services
                // are not stored as keys.
                ServiceContactsManager.getInstance().save();
            } catch (Exception exp) {
                StringBuilder stringBuilder = new StringBuilder("Exception while parsing Services node with error msg: ");
                stringBuilder.append(exp.getMessage());
                Log.e("config_bug", stringBuilder.toString());
                return;
            }
        } else {
            // These fields are shared across recursive calls and are reset so one element's values
            // do not leak into the next.
            firstAttribute = null;    // initialize editor to prevent previous data overiding
            secondAttribute = null;
            textValue = null;
            elementName = null;
            valid = true;

            try {

                if (parser.getEventType() == XmlPullParser.END_TAG) {
                    // an end tag other than the root's: commit the collected key and continue with the following elements
                    if (!parser.getName().equals(keyPath[0])) {
                        buildKey(keyPath, index);        // construct full path and put into preferences file
                        // The closing tag of the top-level section in slot 1: restart at slot 1
                        // with whatever follows.
                        if (parser.getName().equals(keyPath[nameIndex])) {    // in case group of elements have same element
                            int tempIndex = nameIndex;
                            parser.nextTag();
                            parseNode(parser, keyPath, tempIndex);
                        } else {
                            // False once nextTag throws, e.g. at the end of the document, which
                            // ends the walk.
                            valid = tryNextTag(parser);
                            if (valid) {
                                while (parser.getEventType() != XmlPullParser.END_TAG) {
                                    index = readElement(parser, keyPath, index, true);
                                    if (index == -1) {
                                        return;
                                    }
                                }

                                // Climbing out: each closing tag steps the index back one slot,
                                // plus one more for elements recorded in attributeMap, except
                                // under DataSource.
                                while (parser.getEventType() != XmlPullParser.START_TAG) {

                                    String elementToDelete = null;

                                    if (!"DataSource".equals(keyPath[1])) {
                                        Set<String> attrKeySet = attributeMap.keySet();
                                        Iterator<String> iter = attrKeySet.iterator();
                                        while (iter.hasNext()) {
                                            String temp = iter.next();
                                            if (temp.equals(parser.getName())) {
                                                elementToDelete = temp;
                                                --index;
                                            }
                                        }
                                    }

                                    if (elementToDelete != null) {
                                        attributeMap.remove(elementToDelete);
                                    }

                                    valid = tryNextTag(parser);

                                    if (valid) {
                                        --index;
                                    } else {
                                        return;
                                    }
                                }

                                // The parser is now on the next start tag and index on the slot it
                                // should fill.
                                parseNode(parser, keyPath, index);
                            }
                        }
                    }
                } else if (parser.getEventType() == XmlPullParser.START_TAG) {            // in case first char type == start tag
                    readAttributes(parser);

                    // Two attributes form a key/value pair: the first becomes the last key part
                    // and the second the value, with the index left unchanged.
                    if ((firstAttribute != null) && (secondAttribute != null)) {

                        while (parser.getEventType() != XmlPullParser.END_TAG) {
                            readAttributes(parser);
                            keyPath[index] = firstAttribute;                // key receives firstAttribute, value receives secondAttribute
                            keyPath[index + 1] = secondAttribute;
                            parser.nextTag();
                            buildKey(keyPath, index);                        // the idea here is to collect all values without updating the index
                        }

                    } else if (firstAttribute != null) {    // a single attribute

                        // Under DataSource the attribute replaces the element name in the slot;
                        // elsewhere the name and attribute take two slots.
                        if ("DataSource".equals(keyPath[1])) {
                            keyPath[index] = firstAttribute;
                        } else {
                            keyPath[index++] = parser.getName();
                            keyPath[index] = firstAttribute;
                        }

                        textValue = readText(parser);        // check for text inside current tag
                        // Only whitespace follows, so the element has children, which are read one
                        // slot deeper.
                        if (textValue == null) {            // no text: go to the next tag and read the nested elements
                            parser.nextTag();
                            index++;    // from index to index + 1

                            while (parser.getEventType() != XmlPullParser.END_TAG) {
                                index = readElement(parser, keyPath, index, false);
                                if (index == -1) {
                                    return;
                                }
                            }

                            String elementToDelete = null;

                            // Same climbing out as in the end-tag branch; on failure the walk
                            // ends.
                            while (parser.getEventType() != XmlPullParser.START_TAG) {
                                if (!"DataSource".equals(keyPath[1])) {
                                    Set<String> attrKeySet = attributeMap.keySet();
                                    Iterator<String> iter = attrKeySet.iterator();
                                    while (iter.hasNext()) {
                                        String temp = iter.next();
                                        if (temp.equals(parser.getName())) {
                                            elementToDelete = temp;
                                            --index;
                                        }
                                    }
                                }

                                if (elementToDelete != null) {
                                    attributeMap.remove(elementToDelete);
                                }

                                valid = tryNextTag(parser);

                                if (valid) {
                                    --index;
                                } else {
                                    break;
                                }
                            }

                            if (!valid) {
                                return;
                            }
                        } else {
                            keyPath[index + 1] = textValue;
                            parser.nextTag();
                        }
                    } else {
                        elementName = parser.getName();

                        keyPath[index] = elementName;                // key = tag name

                        textValue = readText(parser);
                        // A "" from readText (tag straight after, no whitespace) is stored as a
                        // value and the index is not advanced.
                        if (textValue != null) {
                            keyPath[index + 1] = textValue;
                        } else {
                            // A container without text: its children go one slot deeper.
                            index++;
                        }

                        parser.nextTag();    // advance to next tag since we already read the text
                    }

                    // Every element adds a stack frame, since the walk recurses instead of
                    // looping.
                    parseNode(parser, keyPath, index);
                }
            } catch (Exception e) {
                // Only logged; keys stored before the failure are still applied and finishUpdate
                // still runs.
                StringBuilder stringBuilder = new StringBuilder("crash inside readConfiguration : ");
                stringBuilder.append(e.getMessage());
                Log.e("config_bug", stringBuilder.toString());
            }
        }
    }


    private static boolean tryNextTag(XmlPullParser parser) {
        boolean returnCode;

        try {
            parser.nextTag();
            returnCode = true;
        } catch (Exception e) {
            returnCode = false;
        }

        return returnCode;
    }


    /**
     * Returns the config.xml file in the application's files directory
     */
    @Override
    public final File getConfigFile() {
        // The same config.xml that ConfigurationManager copies from assets and downloads into.
        return GlobalContext.getInstance().getFileStreamPath("config.xml");
    }
}
