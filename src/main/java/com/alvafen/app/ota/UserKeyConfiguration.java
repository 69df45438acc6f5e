/*
 * Reads two integer settings, an upgrade behaviour and a confirmation method, from a small XML
 * document into this object's fields. Both load overloads build a SAX reader with external
 * entities switched off, attach a new ConfigXMLHandler and parse. The handler is an inner class,
 * so it writes straight into the enclosing fields as elements arrive. Any key the document lacks
 * leaves its field at its previous value, which starts as the Unknown constant 0.
 */
package com.alvafen.app.ota;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UserKeyConfiguration {

    public static final int UpgradeMethodUnknown = 0;
    public static final int UpgradeMethod1 = 1;
    public static final int UpgradeMethod2 = 2;
    public static final int UpgradeMethod3 = 3;
    public static final int UpgradeMethod4 = 4;

    /**
     * No range check is made when this is parsed, so any value can land here, for example 0x1F =
     * 31, even though only 0 to 4 have names.
     */
    private int mUpgradeBehaviour = UpgradeMethodUnknown;

    public static final int ConfirmationMethodUnknown = 0;
    public static final int ConfirmationMethod1 = 1;
    public static final int ConfirmationMethod2 = 2;
    public static final int ConfirmationMethod3 = 3;
    public static final int ConfirmationMethod4 = 4;

    private int mConfirmationMethod = ConfirmationMethodUnknown;

    public int getUpgradeBehaviour() {
        return mUpgradeBehaviour;
    }

    public void setUpgradeBehaviour(int mUpgradeBehaviour) {
        this.mUpgradeBehaviour = mUpgradeBehaviour;
    }

    public int getConfirmationMethod() {
        return mConfirmationMethod;
    }

    public void setConfirmationMethod(int mConfirmationMethod) {
        this.mConfirmationMethod = mConfirmationMethod;
    }

    /**
     * Returns true only when the file exists and the parse finishes without an exception. A
     * missing file, a parser setup failure, a malformed document or a read error all give false.
     * Because the handler writes fields as it goes, a document that fails partway may already have
     * changed a field before false is returned.
     */
    public boolean load(String filename) {

        try {
            File file = new File(filename);
            if (file.exists()) {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();

                XMLReader xr = sp.getXMLReader();
                // do not resolve external entities
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                ConfigXMLHandler xmlHandler = new ConfigXMLHandler();
                xr.setContentHandler(xmlHandler);

                FileInputStream fis = new FileInputStream(file);
                try {
                    InputSource is = new InputSource(fis);
                    xr.parse(is);
                } finally {
                    // Closing in finally releases the file even when parse throws.
                    fis.close();
                }

                return true;
            }

        } catch (ParserConfigurationException e) {
            Log.e("UserConfiguration", "sax parse error", e);
        } catch (SAXException e) {
            Log.e("UserConfiguration", "sax error", e);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs the same parsing path on a stream the caller supplies, and null returns false at once.
     * The stream is not closed here, so the caller keeps ownership of it. True means only that
     * parsing finished: a document with neither key still returns true and leaves both fields
     * untouched.
     */
    public boolean load(InputStream stream) {

        if (stream == null) {

            return false;
        }

        try {

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();
            // do not resolve external entities
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            ConfigXMLHandler xmlHandler = new ConfigXMLHandler();
            xr.setContentHandler(xmlHandler);

            InputSource is = new InputSource(stream);
            xr.parse(is);

            return true;
        } catch (ParserConfigurationException e) {
            Log.e("UserConfiguration", "sax parse error", e);
        } catch (SAXException e) {
            Log.e("UserConfiguration", "sax error", e);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads attributes by position, not by name. The first attribute must hold the key and the
     * second its hex value, so item name="userkey0" value="3" sets the upgrade behaviour to 3.
     */
    public class ConfigXMLHandler extends DefaultHandler {

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Without namespace processing the name comes in qName, and localName may be empty.
            if (localName.equals("item") || qName.equals("item")) {

                // The key match ignores case, so UserKey0 also matches. Radix 16 turns "1A" into
                // 26. A missing second attribute or a non-hex value throws; the exception is
                // caught and printed, the field keeps its value and parsing goes on.
                if (attributes.getValue(0) != null && attributes.getValue(0).equalsIgnoreCase("userkey0")) {
                    try {
                        mUpgradeBehaviour = Integer.parseInt(attributes.getValue(1), 16);
                    } catch (Exception e) { e.printStackTrace(); }
                }
                if (attributes.getValue(0) != null && attributes.getValue(0).equalsIgnoreCase("userkey1")) {
                    try {
                        mConfirmationMethod = Integer.parseInt(attributes.getValue(1), 16);
                    } catch (Exception e) { e.printStackTrace(); }
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
        }
    }
}
