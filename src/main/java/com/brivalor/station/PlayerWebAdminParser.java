/*
 * Fetches an XML configuration document for a station and extracts two lists of labelled links,
 * contacts and custom links. XmlParser obtains a task from createParserAsyncTask, and the task's
 * doInBackgroundXmlParse walks config, then mobile, then the contact and link sections, filling
 * its own fields. It packs them into a Bundle under "Contacts" and "Links", and syncTaskData
 * copies that Bundle into this parser's fields, which the getters return. createUri builds the
 * request address from a server URI, a callsign and an optional stream id.
 */
package com.brivalor.station;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.parser.Parser;
import com.brivalor.parser.XmlParser;
import com.brivalor.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlayerWebAdminParser extends XmlParser {
    /**
     * Server used by the two-argument createUri.
     */
    public static final Uri DEFAULT_SERVER_URI = Uri.parse("http://pwav4.brivalor.com/xmlconfig.php");
    /**
     * Result of the last synced parse; null before any sync and when the document had no contact
     * section.
     */
    private ArrayList<Bundle> mContacts;
    private ArrayList<Bundle> mLinks;


    /**
     * Constructor
     */
    public PlayerWebAdminParser(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new PlayerWebAdminParserTask(this);
    }


    @Override
    protected void syncTaskData(Bundle parsedData) {
        // Store the latest information fetched
        mContacts = parsedData.getParcelableArrayList("Contacts");
        // Both fields are replaced on every sync, so a section missing from the newest document
        // clears the earlier list.
        mLinks = parsedData.getParcelableArrayList("Links");
    }


    /**
     * Example: stationId "ABC" with streamId 5 appends callsign=ABC&streamid=5; a streamId of 0
     * omits streamid, and buildUpon keeps any query already on serverUri.
     */
    public static Uri createUri(Uri serverUri, String stationId, int streamId) {
        Uri.Builder uriBuilder = serverUri.buildUpon();

        uriBuilder.appendQueryParameter("callsign", stationId);

        if (streamId != 0) {
            uriBuilder.appendQueryParameter("streamid", String.valueOf(streamId));
        }

        return uriBuilder.build();
    }


    public static Uri createUri(String stationId, int streamId) {
        return createUri(DEFAULT_SERVER_URI, stationId, streamId);
    }


    public ArrayList<Bundle> getContactList() {
        return mContacts;
    }


    public ArrayList<Bundle> getLinkList() {
        return mLinks;
    }


    /**
     * PlayerWebAdmin AsyncTask
     */
    private static class PlayerWebAdminParserTask extends XmlParser.XmlParserTask {
        /**
         * Filled by readMobile during parsing and handed to the result Bundle, not read through
         * return values.
         */
        ArrayList<Bundle> mContacts;
        ArrayList<Bundle> mLinks;


        /**
         * Constructor
         */
        public PlayerWebAdminParserTask(Parser parser) {
            super(parser);
        }


        @Override
        protected Bundle doInBackgroundXmlParse(XmlPullParser parser) throws XmlPullParserException, IOException {
            // The returned list is ignored; the results arrive through mContacts and mLinks.
            readPlayerWebAdmin(parser);

            // Store the items in that bundle
            Bundle data = new Bundle();
            data.putParcelableArrayList("Contacts", mContacts);
            data.putParcelableArrayList("Links", mLinks);

            // Clear the local references
            mContacts = null;
            mLinks = null;

            return data;
        }


        /**
         * Requires the parser to sit on the config start tag. Each child element is either
         * consumed by readMobile or skipped, so the first END_TAG the loop sees is config's own. A
         * cancelled task returns an empty list.
         */
        private ArrayList<Bundle> readPlayerWebAdmin(XmlPullParser parser) throws XmlPullParserException, IOException {
            ArrayList<Bundle> feed = null;

            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "config");

            while (parser.next() != XmlPullParser.END_TAG) {

                if (isCancelled()) {
                    feed = new ArrayList<Bundle>();
                    break;
                }

                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();

                    if ((name != null) && name.equals("mobile")) {
                        feed = readMobile(parser);
                    } else {
                        skip(parser);
                    }
                }
            }

            return feed;
        }


        /**
         * Accepts both "custom_links" and "customs_links" for the link section. A repeated section
         * overwrites the field set by the earlier one, and the returned feed is never filled.
         */
        private ArrayList<Bundle> readMobile(XmlPullParser parser) throws XmlPullParserException, IOException {
            ArrayList<Bundle> feed = new ArrayList<Bundle>();

            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "mobile");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (isCancelled()) {
                    break;
                }

                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();

                    if (name == null) {
                        skip(parser);
                    } else if (name.equals("contact")) {
                        mContacts = readContacts(parser);
                    } else if (name.equals("custom_links") || name.equals("customs_links")) {
                        mLinks = readLinks(parser);
                    } else {
                        skip(parser);
                    }
                }
            }

            return feed;
        }


        /**
         * Pairs elements by name: one starting with "contact" and ending with "title" starts a new
         * Bundle holding its text as "Label", and a following one ending with "info" adds "Uri".
         * The Bundle joins the list only once both are present, so an info element before any
         * title fills the initial unlabelled Bundle, which is never added.
         */
        private ArrayList<Bundle> readContacts(XmlPullParser parser) throws XmlPullParserException, IOException {
            String title;

            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "contact");
            ArrayList<Bundle> linkList = new ArrayList<Bundle>();
            Bundle link = new Bundle();

            while (parser.next() != XmlPullParser.END_TAG) {
                if (isCancelled()) {
                    break;
                }

                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();

                    if (name == null) {
                        skip(parser);
                    } else if (name.startsWith("contact") && (name.endsWith("title"))) {
                        link = new Bundle();
                        title = readText(parser);
                        link.putString("Label", title);
                    } else if (name.startsWith("contact") && (name.endsWith("info"))) {
                        String url = readText(parser);
                        Uri uri = Uri.parse(url);

                        // If the URL contains no scheme, force it to be a remote HTTP resource
                        if ((uri != null) && (uri.getScheme() == null)) {
                            uri = Uri.parse("http://" + url);
                        }

                        link.putParcelable("Uri", uri);

                        // Skip incomplete links
                        String label = link.getString("Label");
                        if (!StringUtil.isNullOrEmpty(label) && (uri != null)) {
                            linkList.add(link);
                        }
                    } else {
                        skip(parser);
                    }
                }
            }

            return linkList;
        }


        /**
         * Follows the same title/URL pairing as readContacts with names starting with "link" and
         * ending with "title" or "url". It does not require a particular start tag, which lets
         * readMobile pass either spelling of the section.
         */
        private ArrayList<Bundle> readLinks(XmlPullParser parser) throws XmlPullParserException, IOException {
            ArrayList<Bundle> feed = new ArrayList<Bundle>();
            String title;

            Bundle link = new Bundle();

            while (parser.next() != XmlPullParser.END_TAG) {
                if (isCancelled()) {
                    break;
                }

                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();

                    if (name == null) {
                        skip(parser);
                    } else if (name.startsWith("link") && (name.endsWith("title"))) {
                        link = new Bundle();
                        title = readText(parser);
                        link.putString("Label", title);
                    } else if (name.startsWith("link") && (name.endsWith("url"))) {
                        String url = readText(parser);
                        Uri uri = Uri.parse(url);

                        // If the URL contains no scheme, force it to be a remote HTTP resource
                        if ((uri != null) && (uri.getScheme() == null)) {
                            uri = Uri.parse("http://" + url);
                        }

                        link.putParcelable("Uri", uri);

                        // Skip incomplete links
                        String label = link.getString("Label");
                        if (!StringUtil.isNullOrEmpty(label) && (uri != null)) {
                            feed.add(link);
                        }
                    } else {
                        skip(parser);
                    }
                }
            }
            return feed;
        }
    }
}
