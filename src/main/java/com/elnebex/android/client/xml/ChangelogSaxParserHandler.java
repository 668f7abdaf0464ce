/*
 * Turns a changelog XML stream into callbacks on a BetterSaxParsingChangelogTask. The opening
 * files element reports the totals through onStart, and each file element's attributes are
 * captured into a holder. That holder is handed over through parseRow when the file element
 * closes, and closing files calls onFinished(true). startElement and endElement share the holder
 * field, so a row is delivered only at its end tag.
 */
package com.elnebex.android.client.xml;

import com.elnebex.android.client.communicate.httptask.BetterSaxParsingChangelogTask;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChangelogSaxParserHandler extends DefaultHandler {

    private BetterSaxParsingChangelogTask betterSaxParsingChangelogTask;
    /**
     * Holds the attributes of the most recently opened file element; it is replaced at each file
     * start tag, read at the matching end tag, and null before the first one.
     */
    private FileAttributeHolder cAttributes;

    public ChangelogSaxParserHandler(BetterSaxParsingChangelogTask betterSaxParsingChangelogTask) {
        this.betterSaxParsingChangelogTask = betterSaxParsingChangelogTask;
    }

    @Override
    public void startDocument() throws SAXException {
    }

    /**
     * Attributes absent from the tag come back null from getValue, so any holder field may be
     * null; values are kept as raw strings.
     */
    private FileAttributeHolder parseAttributes(Attributes attributes) {
        FileAttributeHolder fAh = new FileAttributeHolder();
        fAh.size = attributes.getValue("size");
        fAh.name = attributes.getValue("name");
        fAh.md5 = attributes.getValue("md5");
        fAh.updateDate = attributes.getValue("updated");
        fAh.modDate = attributes.getValue("modified");
        fAh.createdDate = attributes.getValue("created");
        fAh.mime = attributes.getValue("mime");
        return fAh;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) {
        if (qName.equals("files")) {
            String totalFiles = attributes.getValue("totalFiles");
            String totalSize = attributes.getValue("totalSizeInBytes");
            // Missing totals default to "0", so a bare files tag gives onStart(0, 0); a
            // non-numeric value makes parseInt or parseLong throw NumberFormatException out of the
            // handler.
            int totalRows = Integer.parseInt(totalFiles != null ? totalFiles : "0");
            long totalSizeInBytes = Long.parseLong(totalSize != null ? totalSize : "0");
            betterSaxParsingChangelogTask.onStart(totalRows, totalSizeInBytes);

        } else if (qName.equals("file")) {
            cAttributes = parseAttributes(attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("files")) {
            betterSaxParsingChangelogTask.onFinished(true);

        } else if (qName.equalsIgnoreCase("file")) {
            // Delivers the holder built at the matching file start tag.
            betterSaxParsingChangelogTask.parseRow(cAttributes);
        }
    }

    /**
     * Inner non-static class, so each instance belongs to a handler; all fields are unparsed
     * attribute text.
     */
    public class FileAttributeHolder{
        public String name;
        public String md5;
        public String modDate;
        public String updateDate;
        public String createdDate;
        public String size;
        public String mime;

        @Override
        public String toString() {
            return "FileAttributeHolder{" +
                    "name='" + name + '\'' +
                    ", md5='" + md5 + '\'' +
                    ", modDate='" + modDate + '\'' +
                    ", updateDate='" + updateDate + '\'' +
                    ", createdDate='" + createdDate + '\'' +
                    ", size='" + size + '\'' +
                    ", mime='" + mime + '\'' +
                    '}';
        }
    }
}
