/*
 * Flattens an XML stream into the public elements table. Each non-whitespace text value is keyed
 * by its path of tag names joined with underscores. All parsing happens in the constructor, using
 * a pull parser, a stack of open tag names and the most recent text seen.
 */
package com.telteno.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlPullFeedParser {

    /**
     * Example: <a><b>x</b></a> stores "a_b" mapped to "x". A repeated path keeps only the last
     * value, because put replaces the earlier one.
     */
    public final Hashtable<String, String> elements = new Hashtable<String, String>();

    public XmlPullFeedParser(InputStream xmlFileStream)throws IOException, XmlPullParserException {
        // A null stream raises XmlPullParserException at once rather than failing later inside the
        // parser.
        if (xmlFileStream == null)
            throw new XmlPullParserException("Error parsing XML file!");

        // InputStreamReader without a charset decodes with the platform default.
        parseElements(new InputStreamReader(xmlFileStream));
    }

    private void parseElements(InputStreamReader inputStramReader) throws IOException, XmlPullParserException {
        String fullKeyName = "";
        String tagValue = "";
        boolean recordElement = false;
        Stack<String> keysStack = new Stack<String>();

        XmlPullParserFactory pullParserFactory;

        pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser xmlPullParser = pullParserFactory.newPullParser();
        xmlPullParser.setInput(inputStramReader);
        int eventType = xmlPullParser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {

            case XmlPullParser.START_DOCUMENT:

                keysStack.empty();
                elements.clear();
                recordElement = false;
                tagValue = "";
                break;

            case XmlPullParser.START_TAG:

                keysStack.push(xmlPullParser.getName());
                break;

            case XmlPullParser.TEXT:

                // Whitespace-only text, such as indentation between tags, is ignored and does not
                // set recordElement.
                if (!xmlPullParser.isWhitespace()) {
                    tagValue = xmlPullParser.getText();
                    recordElement = true;
                }
                break;

            case XmlPullParser.END_TAG:

                if (recordElement) {
                    // The key is built from the bottom of the stack to the top while the closing
                    // tag is still on it, so the pop must come afterwards. Resetting recordElement
                    // stops the enclosing end tag from storing the same text again.
                    StringBuilder elementName = new StringBuilder(keysStack.get(0));

                    for (int i = 1, size = keysStack.size(); i < size; ++i)
                        elementName.append("_").append(keysStack.get(i));

                    fullKeyName = elementName.toString();

                    elements.put(fullKeyName, tagValue);

                    tagValue = "";
                    recordElement = false;
                }

                keysStack.pop();
                break;
            }
            // Try to read next event
            eventType = xmlPullParser.next();
        }
    }
}
