/*
 * Reads a CS key database in XML and returns the key descriptions listed for one build ID. parse
 * sets up a pull parser without namespace handling, moves it to the root element, delegates to
 * readPskeysEntry and closes the stream in its finally block whether parsing succeeds or throws.
 * readPskeysEntry walks the PSKEYS blocks and passes the matching ones to readPskeyEntries, which
 * turns PSKEY tags into CskeyItem objects. skip consumes any unwanted element together with its
 * children. Entries from several matching blocks are concatenated, and no match gives an empty
 * list.
 */
package com.alvafen.app.ota;

import android.os.Environment;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CsKeyXmlParser {
    /**
     * Built once at class load from the external storage path; parse takes a stream and does not
     * open this file itself.
     */
    public static final String CSKEY_XML_FILE = Environment
            .getExternalStorageDirectory().getPath() + "/avion/cskey_db.xml";

    public List<CskeyItem> parse(InputStream in, int buildId)
            throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // nextTag moves past whitespace to the root start tag, so the require call in
            // readPskeysEntry sees START_TAG; it throws if the first event is content other than a
            // tag.
            parser.nextTag();
            return readPskeysEntry(parser, buildId);
        } finally {
            in.close();
        }
    }

    // Parses the contents of the database. If a PSKEYS tag has a matching
    // BUILD_ID, hands off to readPskeyEntries for processing. Otherwise, skips the tag.
    private List<CskeyItem> readPskeysEntry(XmlPullParser parser, int buildId)
            throws IOException, XmlPullParserException {
        List<CskeyItem> entries = new ArrayList<CskeyItem>();

        parser.require(XmlPullParser.START_TAG, null, "PSKEY_DATABASE");
        // Nested elements are fully consumed by skip or readPskeyEntries, so the END_TAG that
        // stops this loop is the database element's own closing tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the PSKEYS tag
            if (name.equals("PSKEYS")) {
                // Only the first attribute is checked, so BUILD_ID must come first; a block
                // without it first is skipped. A non-numeric value throws NumberFormatException.
                String matchString = parser.getAttributeName(0);

                if (matchString.equalsIgnoreCase("BUILD_ID")) {
                    String idString = parser.getAttributeValue(0);
                    int id = Integer.parseInt(idString);

                    // With buildId 5, a block with BUILD_ID="5" is read and one with "7" is
                    // skipped; two blocks both marked "5" both contribute entries.
                    if (buildId == id) {
                        List<CskeyItem> pskeyItem = readPskeyEntries(parser);
                        if (pskeyItem.size() > 0) {
                            entries.addAll(pskeyItem);
                        }
                    } else {
                        skip(parser);
                    }
                } else {
                    skip(parser);
                }
            } else {
                skip(parser);
            }
        }
        return entries;
    }

    // Parses the contents of a PSKEYS tag. Each PSKEY tag with at least four
    // attributes becomes a CskeyItem. Other tags, and PSKEY tags with fewer, are skipped.
    private List<CskeyItem> readPskeyEntries(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        List<CskeyItem> entries = new ArrayList<CskeyItem>();
        parser.require(XmlPullParser.START_TAG, null, "PSKEYS");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("PSKEY")) {
                int attributeCount = parser.getAttributeCount();
                if (attributeCount >= 4) {
                    String itemName = null;
                    // Missing attributes keep these defaults of null and -1. The count check
                    // counts any attributes, so a PSKEY with four unrelated ones still yields an
                    // item with every default. Unknown names are ignored, and a non-numeric ID,
                    // OFFSET or LENGTH throws NumberFormatException.
                    int itemId = -1;
                    int offset = -1;
                    int length = -1;
                    for (int i = 0; i < attributeCount; i++) {
                        String attributeName = parser.getAttributeName(i);
                        if (attributeName.equalsIgnoreCase("NAME")) {
                            itemName = parser.getAttributeValue(i);
                        } else if (attributeName.equalsIgnoreCase("ID")) {
                            itemId = Integer
                                    .parseInt(parser.getAttributeValue(i));
                        } else if (attributeName.equalsIgnoreCase("OFFSET")) {
                            offset = Integer
                                    .parseInt(parser.getAttributeValue(i));
                        } else if (attributeName.equalsIgnoreCase("LENGTH")) {
                            length = Integer
                                    .parseInt(parser.getAttributeValue(i));
                        }
                    }

                    entries.add(new CskeyItem(itemName, itemId, offset, length));
                    // skip consumes the rest of this PSKEY up to its end tag, so the loop resumes
                    // at the next sibling.
                    skip(parser);
                } else {
                    skip(parser);
                }

            } else {
                skip(parser);
            }
        }
        return entries;
    }

    /**
     * Counts nesting depth until the start tag it began on is closed: for <A><B/></A> starting at
     * A, depth goes 1, 2, 1, 0. It throws IllegalStateException if not called on a start tag.
     */
    private void skip(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
