package com.brivalor.rss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.ImageBundle;
import com.brivalor.parser.Parser;
import com.brivalor.parser.XmlParser;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Abstract base RSS Parser. Contains common functionality for parsing RSS and ATOM feeds into bundles.
 */
@SuppressLint("UseSparseArrays")
public abstract class RssParser extends XmlParser {

    protected ArrayList<Bundle> mRssItemBundleList;
    /**
     * Maps keys 1 to 13 to element names for the current format. setRssType() replaces it on each
     * parse, so lookups and getRssType() reflect the last root element read.
     */
    protected static Map<Integer, String> RSS_TAGS;


    protected enum RSS_TYPE {
        RSS, ATOM
    }

    protected static class RssParserTask extends XmlParser.XmlParserTask {

        SimpleDateFormat mSimpleDateFormat;
        RSS_TYPE mRssType;
        boolean mHasAtLeastOneThumbnail;
        /**
         * This is a scratch holder for one description's result. It is cleared after use.
         */
        String[] extractedItemInfo;

        public RssParserTask(Parser parser) {
            super(parser);
        }

        @Override
        protected Bundle doInBackgroundXmlParse(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

            ArrayList<Bundle> rssItemBundleList;

            // This must run before getRssType() because it rebuilds RSS_TAGS from the root element
            // name, and every tag lookup below reads that map.
            setXmlFormatType(xmlPullParser);

            mRssType = getRssType();

            String dateFormat;
            // For example, Atom expects "2013-10-29T16:30:52+07:00" (see rssFeedTimestamp) and RSS
            // expects "Tue, 29 Oct 2013 16:30:52 +0700". A date that doesn't match its pattern gets
            // a timestamp of -1.
            if (mRssType == RSS_TYPE.ATOM) dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
            else dateFormat = "EEE, dd MMM yyyy HH:mm:ss Z";

            /** Format string to parse rss feeds. Pubdate example : Tue, 29 Oct 2013 16:30:52 +0700 */
            mSimpleDateFormat = new SimpleDateFormat(dateFormat, Locale.ENGLISH);

            // An Atom root is "feed", which is key 2, so its entries are read directly. RSS nests
            // items in rss, then channel.
            if (mRssType == RSS_TYPE.ATOM) {
                /** Get the Rss feeds for ATOM type of RSS */
                rssItemBundleList = readRssFeeds(xmlPullParser);
            } else {
                /** Get the Rss feeds for RSS type of RSS */
                rssItemBundleList = readChannel(xmlPullParser);
            }

            Bundle data = new Bundle();
            // The key must match the one read in syncTaskData().
            data.putParcelableArrayList("RssArrayList", rssItemBundleList);
            return data;
        }

        /** Initialise the map of tags corresponding to the type of XML */
        private void setXmlFormatType(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

            /** Get the XML format (RSS or ATOM) */
            String xmlRoot = xmlPullParser.getName();
            RssParser.setRssType(xmlRoot);
        }

        /** Read the channel */
        private ArrayList<Bundle> readChannel(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

            // When the task is cancelled this returns null, so the bundle's list can be null.
            if (isCancelled()) return null;

            ArrayList<Bundle> rssItemBundleList = new ArrayList<Bundle>();

            xmlPullParser.require(XmlPullParser.START_TAG, sXmlNamespace, RSS_TAGS.get(1));

            // Every child start tag is consumed up to its end tag, by a reader or by skip(). So
            // the first END_TAG seen here closes this element.
            while (xmlPullParser.next() != XmlPullParser.END_TAG) {

                if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) continue;

                String elementName = xmlPullParser.getName();
                if (elementName != null && elementName.equals(RSS_TAGS.get(2))) {
                    // Each channel replaces the list, so with several channels only the last
                    // channel's items are returned.
                    rssItemBundleList = readRssFeeds(xmlPullParser);
                } else {
                    skip(xmlPullParser);
                }
            }
            return rssItemBundleList;
        }

        private ArrayList<Bundle> readRssFeeds(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

            if (isCancelled()) return null;

            ArrayList<Bundle> rssItemBundleList = new ArrayList<Bundle>();
            xmlPullParser.require(XmlPullParser.START_TAG, sXmlNamespace, RSS_TAGS.get(2));

            while (xmlPullParser.next() != XmlPullParser.END_TAG) {

                if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) continue;

                String elementName = xmlPullParser.getName();
                if (elementName != null && elementName.equals(RSS_TAGS.get(3))) {
                    Bundle rssItemBundle = readRssFeedItem(xmlPullParser);
                    rssItemBundleList.add(rssItemBundle);
                } else {
                    skip(xmlPullParser); // Skip image link and other tags
                }
            }
            return rssItemBundleList;
        }

        /** Build the RssItemBundle object */
        private Bundle readRssFeedItem(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {

            // When the task is cancelled this returns null, and the null is added to the list.
            if (isCancelled()) return null;

            Bundle rssItemBundle = new Bundle();  // Create a bundle at each Rss item

            xmlPullParser.require(XmlPullParser.START_TAG, sXmlNamespace, RSS_TAGS.get(3));

            String longDescriptionImageUrl = null;

            while (xmlPullParser.next() != XmlPullParser.END_TAG) {

                if(xmlPullParser.getEventType() != XmlPullParser.START_TAG) continue;

                String elementName = xmlPullParser.getName();
                if (elementName == null) continue;

                // Key 6 is "description" for RSS and "content" for Atom. Its first img src becomes
                // the fallback image, and its img tags are removed before storing.
                if(elementName.equals(RSS_TAGS.get(6))){

                    String longDescription = readText(xmlPullParser);
                    extractedItemInfo = extractImageUrlFromDescription(longDescription);
                    longDescriptionImageUrl = extractedItemInfo[0];
                    longDescription = extractedItemInfo[1];
                    rssItemBundle.putString("HtmlLongDescription", longDescription);
                    extractedItemInfo = null;
                }else {
                    // Evaluate each tag sequentially
                    putRssElementInBundle(xmlPullParser, rssItemBundle, elementName);
                }
            }

            // A media:content image takes precedence over the description image, whatever order
            // the tags appear in.
            if(rssItemBundle.getBundle("Image")==null && longDescriptionImageUrl != null){
                putImageInBundle(rssItemBundle, "Image", longDescriptionImageUrl);
            }

            RssItemBundle.normalise(rssItemBundle);

            // This flag stays true once any item in the feed has had a thumbnail.
            if(!mHasAtLeastOneThumbnail){
                mHasAtLeastOneThumbnail = rssItemBundle.getBundle("Thumbnail")!=null;
            }

            return rssItemBundle;
        }

        protected void putRssElementInBundle(XmlPullParser xmlPullParser, Bundle rssItemBundle, String elementName) throws XmlPullParserException, IOException {

            String value;
            String rel = xmlPullParser.getAttributeValue(null, "rel");

            if (elementName.equals(RSS_TAGS.get(4))) {
                // Title
                value = readText(xmlPullParser);
                rssItemBundle.putString("Title", value);

            } else if (elementName.equals(RSS_TAGS.get(8)) && (rel == null || rel.equals("alternate"))) {

                // For Atom, only the entry's alternate link (no rel or rel="alternate") gives "Uri";
                // other links (replies, edit, enclosure) are skipped.
                if (mRssType != RSS_TYPE.ATOM) {
                    // Read the url from tag (link)
                    value = readText(xmlPullParser);
                } else {
                    // For ATOM type of RSS, the url is read from attribute
                    value = getElementAttribute(xmlPullParser, elementName, "href");
                }
                rssItemBundle.putParcelable("Uri", Uri.parse(value));

            } else if (elementName.equals(RSS_TAGS.get(7))) {

                // Timestamp
                value = readText(xmlPullParser);
                // If the date can't be parsed, -1 is stored.
                rssItemBundle.putLong("Timestamp", rssFeedTimestamp(value));

            } else if (elementName.equals(RSS_TAGS.get(9))) {
                value = readText(xmlPullParser);
                rssItemBundle.putString("Id", value);

            } else if (elementName.equals(RSS_TAGS.get(10))) {

                // An RSS author holds plain text, which is stored as a Uri. An Atom author has
                // child elements.
                if (mRssType != RSS_TYPE.ATOM) {

                    // For RSS type, the author text is used as the author uri
                    value = readText(xmlPullParser);
                    rssItemBundle.putParcelable("AuthorUri", Uri.parse(value));
                } else {
                    setAtomRssAuthor(xmlPullParser, rssItemBundle);
                }

            } else if(elementName.equals(RSS_TAGS.get(12))){
                // A thumbnail without a url attribute stores nothing.
                value = RssParser.getElementAttribute(xmlPullParser, elementName, "url");
                putImageInBundle(rssItemBundle, "Thumbnail", value);
            }else if (elementName.equals(RSS_TAGS.get(5))){
                value = readText(xmlPullParser);
                rssItemBundle.putString("HtmlDescription", value);
            }else if (elementName.equals(RSS_TAGS.get(13))) {
                parseRssItemImage(xmlPullParser, rssItemBundle, elementName);
            } else{
                // For tags like image link and etc.
                skip(xmlPullParser);
            }
        }

        /** Reads the author sub-elements of an ATOM entry */
        private void setAtomRssAuthor(XmlPullParser xmlPullParser, Bundle rssItemBundle) throws XmlPullParserException, IOException {

            if (isCancelled()) return;

            xmlPullParser.require(XmlPullParser.START_TAG, sXmlNamespace, RSS_TAGS.get(10));

            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) continue;

                String elementName = xmlPullParser.getName();
                String value;

                if (elementName == null) continue;

                // Names are compared exactly, with prefixes included, such as "gd:image".
                if (elementName.equals("name")) {
                    value = readText(xmlPullParser);
                    rssItemBundle.putString("AuthorName", value);
                } else if (elementName.equals("uri")) {
                    value = readText(xmlPullParser);
                    rssItemBundle.putParcelable("AuthorUri", Uri.parse(value));
                } else if (elementName.equals("email")) {
                    value = readText(xmlPullParser);
                    rssItemBundle.putString("AuthorEmail", value);
                } else if (elementName.equals("gd:image")) {
                    value = getElementAttribute(xmlPullParser, elementName, "src");
                    putImageInBundle(rssItemBundle, "AuthorImage", value);
                } else{
                    skip(xmlPullParser);
                }
            }
        }



        /** Parse the rss feed for publication time. Pubdate example : Tue, 29 Oct 2013 16:30:52 +0700 */
        private long rssFeedTimestamp(String date) {
            // The value -1 is kept when parsing fails.
            long timestamp = -1;
            // Atom dates may have fractional seconds and end in "Z" or "+07:00"
            if (mRssType == RSS_TYPE.ATOM) date = date.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            try {
                Date rssDate = mSimpleDateFormat.parse(date);
                timestamp = rssDate.getTime();
            } catch (ParseException ignored) {
            }
            return timestamp;
        }
    }


    public RssParser(Context appContext) {
        super(appContext);
    }


    @Override
    protected void syncTaskData(Bundle taskData) {

        // The key matches the one written in doInBackgroundXmlParse(). The list may be null if the
        // task was cancelled.
        mRssItemBundleList = taskData.getParcelableArrayList("RssArrayList");
    }

    protected static RSS_TYPE getRssType(){
        // Only the RSS map stores "rss" under key 1, so any other map yields ATOM.
        return "rss".equalsIgnoreCase(RSS_TAGS.get(1)) ? RSS_TYPE.RSS : RSS_TYPE.ATOM;
    }

    protected static void setRssType(String xmlRoot){
        RSS_TAGS = new HashMap<Integer, String>();
        // The check ignores case, so "RSS" also selects the RSS map. A null or any other root
        // selects the Atom map.
        if (xmlRoot != null && xmlRoot.equalsIgnoreCase("rss")) { //RSS
            fillRssMap();
        } else { //ATOM
            fillAtomMap();
        }
    }

    private static void fillRssMap(){
        RSS_TAGS.put(1, "rss");
        RSS_TAGS.put(2, "channel");
        RSS_TAGS.put(3, "item");
        RSS_TAGS.put(4, "title");
        RSS_TAGS.put(5, "media:description");
        RSS_TAGS.put(6, "description");
        RSS_TAGS.put(7, "pubDate");
        RSS_TAGS.put(8, "link");
        RSS_TAGS.put(9, "guid");
        RSS_TAGS.put(10, "author");
        RSS_TAGS.put(11, "enclosure");
        RSS_TAGS.put(12, "media:thumbnail");
        RSS_TAGS.put(13, "media:content");
    }

    private static void fillAtomMap(){
        // The empty name makes getRssType() report ATOM, so readChannel() is not used for Atom
        // feeds.
        RSS_TAGS.put(1, ""); /* For ATOM, there is no wrapping root tag */
        RSS_TAGS.put(2, "feed");
        RSS_TAGS.put(3, "entry");
        RSS_TAGS.put(4, "title");
        RSS_TAGS.put(5, "summary");
        RSS_TAGS.put(6, "content");
        RSS_TAGS.put(7, "published");
        RSS_TAGS.put(8, "link");
        RSS_TAGS.put(9, "id");
        RSS_TAGS.put(10, "author");
        RSS_TAGS.put(11, "enclosure");
        RSS_TAGS.put(12, "media:thumbnail");
        RSS_TAGS.put(13, "media:content");
    }


    @Override
    protected Parser.ParserTask createParserAsyncTask() {
        return new RssParserTask(this);
    }

    private static void parseRssItemImage(XmlPullParser xmlPullParser, Bundle rssItemBundle, String elementName) throws XmlPullParserException, IOException{
        // Reads the image url of a media content element

        xmlPullParser.require(XmlPullParser.START_TAG, sXmlNamespace, elementName);

        // A null namespace reads the attribute without a namespace.
        String imageUrl = xmlPullParser.getAttributeValue(null, "url");
        String medium = xmlPullParser.getAttributeValue(null, "medium");

        // An image is stored only if there is a url and medium is exactly "image". A later match
        // overwrites an earlier one.
        if(imageUrl != null && medium != null && medium.equals("image")){
            putImageInBundle(rssItemBundle, "Image", imageUrl);
        }

        // Always skip, in case
        skip(xmlPullParser);
        // The parser is left on this element's END_TAG, as the caller's loop expects.
        xmlPullParser.require(XmlPullParser.END_TAG, sXmlNamespace, elementName);
    }

    /**
     * Gets the required attribute value
     */
    protected static String getElementAttribute(XmlPullParser xmlPullParser, String elementName, String attributeKey) throws XmlPullParserException, IOException {

        xmlPullParser.require(XmlPullParser.START_TAG, sXmlNamespace, elementName);

        String attValue = xmlPullParser.getAttributeValue(null, attributeKey);

        // The attribute is read before skip() because skip() moves past the start tag. The parser
        // is left on the matching END_TAG, so the caller's next() reaches the following sibling.
        skip(xmlPullParser);
        xmlPullParser.require(XmlPullParser.END_TAG, sXmlNamespace, elementName);

        return attValue;
    }

    /**
     * Returns {first image url or null, text with img tags removed}. For example,
     * "<p><img src="a.jpg"/>Hi</p>" gives {"a.jpg", "<p>Hi</p>"}.
     */
    protected static String[] extractImageUrlFromDescription(String textToExtract){

        String imageUrl = null;

        if(textToExtract != null){

            // search for the next instance of <img in text to extract
            int indexOfImg = textToExtract.indexOf("<img");
            boolean hasMoreImg;
            hasMoreImg = indexOfImg >= 0;

            // loop occurs if text to extract contains <img
            while(hasMoreImg){

                if(hasMoreImg){
                    // find the 1st instance of src=" after indexOfImg (<img x, get result x
                    int indexOfSrc = textToExtract.indexOf("src=\"", indexOfImg);

                    // if src=" is found, extract the url from the result of indexOf(\"
                    if(indexOfSrc >= 0){
                        // The offset 5 skips the five characters of src=" so only the url remains.
                        String imgUrl = textToExtract.substring(indexOfSrc + 5, textToExtract.indexOf("\"", indexOfSrc + 5));

                        // A url that starts with "//" has no scheme, so "http:" is prefixed.
                        if(imgUrl != null && imgUrl.startsWith("//")){
                            imgUrl = "http:" + imgUrl;
                        }

                        // if imageUrl is null and there is a valid string, use the string for imageUrl
                        if(imageUrl == null && imgUrl != null){
                            imageUrl = imgUrl;
                        }
                    }else{
                        // if src=" was not found, search for the tag end from the img index
                        indexOfSrc = indexOfImg;
                    }
                    // remove img tag (up to its closing >, "/>" or ">") or else we have an infinite loop
                    int finalIndexOfImg = textToExtract.indexOf(">", indexOfSrc);

                    // only remove the tags if finalIndexOfImg exists
                    if(finalIndexOfImg >= 0){
                        StringBuffer sB = new StringBuffer(textToExtract);
                        sB.delete(indexOfImg, finalIndexOfImg + 1);
                        textToExtract = sB.toString();
                    } else {
                        // the img tag cannot be removed, stop to avoid looping forever
                        break;
                    }
                }

                // The search restarts at index 0 because the text was rewritten. The loop ends
                // because each pass removes one img tag or breaks.
                indexOfImg = textToExtract.indexOf("<img");
                if(indexOfImg >= 0) hasMoreImg = true;
                else hasMoreImg = false;
            }
        }

        return new String[]{ imageUrl, textToExtract };
    }

    /**
     * A null url leaves the key unchanged, so any image stored earlier under it is kept.
     */
    protected static void putImageInBundle(Bundle rssItemBundle, String imageKey, String imageUrl){
        if (imageUrl != null) {
            Bundle imageVariantBundle = new Bundle();
            imageVariantBundle.putParcelable("Uri", Uri.parse(imageUrl));
            Bundle imageBundle = new Bundle();
            ImageBundle.addImageVariant(imageBundle, imageVariantBundle);
            rssItemBundle.putBundle(imageKey, imageBundle);
        }
    }
}
