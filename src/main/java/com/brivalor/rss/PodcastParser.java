package com.brivalor.rss;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.brivalor.parser.Parser;
import com.brivalor.parser.XmlParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse and retrieve podcast items from a remote RSS flow.
 */
public class PodcastParser extends RssParser {

    /**
     * Constructor.
     *
     * @param context Application context.
     */
    public PodcastParser(Context context) {
        super(context);
    }


    /**
     * Uses a task that also reads the RSS_TAGS entry at index 11, media:group and media:content
     * before falling back to the RSS base task.
     */
    @Override
    protected ParserTask createParserAsyncTask() {
        return new RssPodcastParserTask(this);
    }


    /**
     * Get the podcast items contained in the parsed {@link #getUri()} content.
     *
     * @return List of bundles.
     */
    public ArrayList<Bundle> getPodcastItemList() {
        return mRssItemBundleList;
    }


    /**
     * Asynchronous task to parse the XML data.
     */
    protected static class RssPodcastParserTask extends RssParserTask {

        /**
         * Constructor.
         *
         * @param parser Parent parser.
         */
        public RssPodcastParserTask(Parser parser) {
            super(parser);
        }


        @Override
        protected void putRssElementInBundle(XmlPullParser parser, Bundle bundle, String elementName) throws XmlPullParserException, IOException {
            // This branch reads url, length and type attributes and expects an element with no
            // content.
            if (elementName.equals(RSS_TAGS.get(11))) {
                // Enclosure
                //-----------------------------------------------------------------------------
                parser.require(XmlPullParser.START_TAG, sXmlNamespace, elementName);

                // URL
                String value;
                value = parser.getAttributeValue(null, "url");
                // A later media:content or element of this kind replaces this "MediaUri", because
                // the last put wins; an enclosure without url stores none.
                if (value != null) {
                    bundle.putParcelable("MediaUri", Uri.parse(value));
                }

                // Media byte count
                value = parser.getAttributeValue(null, "length");
                if (value != null) {
                    try {
                        // A length that is not a decimal int, such as "3000000000" above
                        // 2147483647, is only logged and leaves "BytesCount" unset.
                        int podcastSizeBytes = Integer.parseInt(value);
                        bundle.putInt("BytesCount", podcastSizeBytes);
                    } catch (NumberFormatException e) {
                        Log.w(getTag(), "NumberFormatException: " + e);
                    }
                }

                // Media MIME type
                value = parser.getAttributeValue(null, "type");
                if (value != null) {
                    bundle.putSerializable("MimeType", value);
                }

                // One next() must land on this element's END_TAG, so any text or child inside
                // makes require throw.
                parser.next();
                parser.require(XmlPullParser.END_TAG, sXmlNamespace, elementName);
            } else if (elementName.equals("media:group")) {
                // MediaGroup
                //-----------------------------------------------------------------------------
                parseMediaGroup(parser, bundle);
            } else if (elementName.equals("media:content")) {
                // Mediacontent
                //-----------------------------------------------------------------------------
                parseRssItemMediaContent(parser, bundle, elementName);
            } else {
                super.putRssElementInBundle(parser, bundle, elementName);
            }
        }


        /**
         * Parse media:group tags.
         *
         * @param parser Parser
         * @param bundle Item bundle
         * @throws org.xmlpull.v1.XmlPullParserException
         * @throws java.io.IOException
         */
        private void parseMediaGroup(XmlPullParser parser, Bundle bundle) throws XmlPullParserException, IOException {
            // When cancelled, nothing is consumed and the parser stays on the media:group start
            // tag.
            if (!isCancelled()) {
                parser.require(XmlPullParser.START_TAG, sXmlNamespace, "media:group");

                // Ends at media:group's own END_TAG, because every child branch consumes up to its
                // child's END_TAG first; text events are passed over.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String elementName = parser.getName();
                        if (elementName.equals("media:content")) {
                            // Media content
                            parseRssItemMediaContent(parser, bundle, elementName);
                        } else if (elementName.equals("media:thumbnail")) {
                            parser.require(XmlPullParser.START_TAG, sXmlNamespace, elementName);

                            // Get the BitmapBundle and add it to the Item Bundle
                            String aValue = parser.getAttributeValue(null, "url");
                            // Stores the url attribute under "Thumbnail" through putImageInBundle.
                            RssParser.putImageInBundle(bundle, "Thumbnail", aValue);

                            // The thumbnail element must be empty, or the END_TAG require throws.
                            parser.next();
                            parser.require(XmlPullParser.END_TAG, sXmlNamespace, elementName);
                        } else {
                            XmlParser.skip(parser);
                        }
                    }
                }
            }
        }


        /**
         * Parse media:content tags and put the image or media URI in the bundle.
         *
         * @param parser      XML parser.
         * @param bundle      Destination bundle.
         * @param elementName Current tag.
         */
        protected void parseRssItemMediaContent(XmlPullParser parser, Bundle bundle, String elementName) throws XmlPullParserException, IOException {
            // Must be at the start tag
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, elementName);

            // Missing medium => the URL is taken as the media URI
            String aUrl = parser.getAttributeValue(null, "url");
            String aMedium = parser.getAttributeValue(null, "medium");

            // Get the bundle of the URL
            if (aUrl != null && aMedium != null) {
                // Medium "image" goes to "Image"; "audio" or "video" goes to "MediaUri"; any other
                // medium stores no url at all.
                if (aMedium.equals("image")) {
                    RssParser.putImageInBundle(bundle, "Image", aUrl);
                } else if (aMedium.equals("audio") || aMedium.equals("video")) {
                    bundle.putParcelable("MediaUri", Uri.parse(aUrl));
                }
            } else if (aUrl != null) {
                bundle.putParcelable("MediaUri", Uri.parse(aUrl));
            }


            // Media MIME type
            String value = parser.getAttributeValue(null, "type");
            // An image's type is not the episode's MIME type.
            if (value != null && !"image".equals(aMedium)) {
                bundle.putString("MimeType", value);
            }

            // skip must leave the parser on this element's END_TAG, which the following require
            // checks.
            XmlParser.skip(parser);
            parser.require(XmlPullParser.END_TAG, sXmlNamespace, elementName);
        }
    }
}
