/*
 * Parses an XML history of recently played tracks into a list of media bundles. createUri builds
 * the request address from a server URI, mount name and item count; the background task walks the
 * nowplaying-info-list element and turns each nowplaying-info child into a normalized media bundle
 * built from its property elements. The task returns the list under "medias", and syncTaskData
 * copies it into the field that getMediaList exposes, so the list is null until a result has been
 * synced.
 */
package com.brivalor.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.ImageBundle;
import com.brivalor.data.MediaBundle;
import com.brivalor.parser.Parser;
import com.brivalor.parser.XmlParser;
import com.brivalor.util.Assert;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CuePointHistoryParser extends XmlParser {
    /**
     * Written only by syncTaskData; it holds whatever the task stored under "medias", which is
     * null when the list read was cancelled.
     */
    private ArrayList<Bundle> mMediaBundleList;

    public static final Uri DEFAULT_SERVER_URI = Uri.parse("http://playerservices.streamtheworld.com/public/nowplaying");

    public CuePointHistoryParser(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new CuePointHistoryParserTask(this);
    }


    @Override
    protected void syncTaskData(Bundle data) {
        mMediaBundleList = data.getParcelableArrayList("medias");
    }


    /**
     * Appends mountName, numberToFetch and a fixed eventType=track to the server URI; for mount
     * "ABC" and count 5 the query becomes mountName=ABC&numberToFetch=5&eventType=track.
     */
    public static Uri createUri(Uri serverUri, String mountName, int itemCount) {
        Uri.Builder builder = serverUri.buildUpon();
        builder.appendQueryParameter("mountName", mountName);
        builder.appendQueryParameter("numberToFetch", String.valueOf(itemCount));
        builder.appendQueryParameter("eventType", "track");

        return builder.build();
    }


    public static Uri createUri(String mountName, int itemCount) {
        return createUri(DEFAULT_SERVER_URI, mountName, itemCount);
    }


    public ArrayList<Bundle> getMediaList() {
        return mMediaBundleList;
    }


    /**
     * The two fields carry the result of each readProperty call back to readNowPlayingInfo, so one
     * task instance must not read properties concurrently.
     */
    private static class CuePointHistoryParserTask extends XmlParserTask {
        private String mReadPropertyKey;
        private String mReadPropertyValue;

        public CuePointHistoryParserTask(Parser parser) {
            super(parser);
        }


        @Override
        protected Bundle doInBackgroundXmlParse(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
            // Result bundle containing all data parsed
            Bundle cuePointHistoryBundle;

            // Read the results
            ArrayList<Bundle> mediaList = readNowPlayingInfoList(xmlPullParser);

            // Create the result bundle and return it
            cuePointHistoryBundle = new Bundle();
            cuePointHistoryBundle.putParcelableArrayList("medias", mediaList);

            return cuePointHistoryBundle;
        }


        /**
         * Expects the parser on the list's start tag and loops until an end tag; each child
         * element is consumed whole, either read or skipped, so the END_TAG that stops the loop is
         * the list's own.
         */
        private ArrayList<Bundle> readNowPlayingInfoList(XmlPullParser parser) throws XmlPullParserException, IOException {
            ArrayList<Bundle> list = new ArrayList<>();

            // Make sure we're at the right place
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "nowplaying-info-list");

            // Parse the nowplaying-info-list
            while (parser.next() != XmlPullParser.END_TAG) {
                // Cancelled ?
                if (isCancelled()) {
                    // On cancellation the partial list is thrown away and null is returned.
                    list = null;
                    break;
                }

                // Find the nowplaying-info nodes
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name != null && name.equals("nowplaying-info")) {
                        list.add(readNowPlayingInfo(parser));
                    }

                    // If it's not a nowplaying-info node, we skip it
                    else {
                        // Unknown elements are skipped with their whole subtree, so their end tags
                        // do not stop this loop.
                        skip(parser);
                    }
                }
            }

            return list;
        }


        private Bundle readNowPlayingInfo(XmlPullParser parser) throws XmlPullParserException, IOException {
            Bundle mediaBundle = new Bundle();

            // Make sure we're at the right place
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "nowplaying-info");

            // timestamp attribute
            String timestampAttrib = parser.getAttributeValue(null, "timestamp");
            if (timestampAttrib != null) {
                try {
                    // Scaled by 1000 before it is stored; for example "1500" is stored as 1500000
                    // under Timestamp.
                    long timestamp = Long.parseLong(timestampAttrib) * 1000;
                    mediaBundle.putLong("Timestamp", timestamp);

                } catch (NumberFormatException e) {
                    // Bad value, ignore it
                    Assert.fail(getTag(), e);
                }
            }

            // Parse the nowplaying-info
            while (parser.next() != XmlPullParser.END_TAG) {
                // Cancelled ?
                if (isCancelled()) {
                    return null;
                }

                // Find the property nodes
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name != null && name.equals("property")) {
                        // Read the property
                        mReadPropertyKey = null;
                        mReadPropertyValue = null;
                        readProperty(parser);

                        // Put property in the corresponding value
                        try {
                            // Duration and cue_time_start must be plain integers; a bad number is
                            // caught below and reported through Assert.fail, and only that
                            // property is dropped. Property names not listed here are ignored.
                            if (mReadPropertyKey.equals("cue_time_duration")) {
                                mediaBundle.putInt("Duration", Integer.parseInt(mReadPropertyValue));

                            } else if (mReadPropertyKey.equals("cue_time_start") && timestampAttrib == null) {
                                // The timestamp attribute takes precedence: this property sets
                                // Timestamp only when that attribute was absent, and its value is
                                // stored as parsed.
                                mediaBundle.putLong("Timestamp", Long.parseLong(mReadPropertyValue));

                            } else if (mReadPropertyKey.equals("cue_title")) {
                                mediaBundle.putString("Title", mReadPropertyValue);

                            } else if (mReadPropertyKey.equals("track_album_name")) {
                                MediaBundle.putAlbumTitle(mediaBundle, mReadPropertyValue);

                            } else if (mReadPropertyKey.equals("track_artist_name")) {
                                MediaBundle.putMainArtistName(mediaBundle, mReadPropertyValue);

                            } else if (mReadPropertyKey.equals("track_cover_url")) {
                                Uri uri = Uri.parse(mReadPropertyValue);
                                if (uri != null) {
                                    // A later cover URL replaces an earlier one, because an
                                    // existing image bundle is cleared and then holds only the
                                    // newest variant.
                                    Bundle imageBundle = mediaBundle.getBundle("Image");

                                    if (imageBundle == null) {
                                        imageBundle = new Bundle();
                                        mediaBundle.putBundle("Image", imageBundle);
                                    } else {
                                        imageBundle.clear();
                                    }

                                    Bundle imageVariantBundle = new Bundle();
                                    imageVariantBundle.putParcelable("Uri", uri);
                                    ImageBundle.addImageVariant(imageBundle, imageVariantBundle);
                                }

                            } else if (mReadPropertyKey.equals("track_nowplaying_url")) {
                                // Stored under NpeStaticUri, the key that FavoriteMediaDatabase
                                // saves in its NpeUriStatic column.
                                mediaBundle.putParcelable("NpeStaticUri", Uri.parse(mReadPropertyValue));
                            }


                        } catch (NumberFormatException e) {
                            Assert.fail(getTag(), e);
                        }
                    }

                    // If it's not a property node, we skip it
                    else {
                        skip(parser);
                    }
                }
            }

            // Normalize the media bundle
            MediaBundle.normalize(mediaBundle);

            // Normalization runs once, after every property has been read, so it sees the final
            // title, artist, album and image values.
            return mediaBundle;
        }


        /**
         * Fills the two task fields from the name attribute and the element text, and leaves the
         * parser on the property's end tag, as the caller's loop expects.
         */
        private void readProperty(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Make sure we're at the right place
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "property");

            // Read the key attribute
            mReadPropertyKey = parser.getAttributeValue(null, "name");

            // Read the value (Text)
            mReadPropertyValue = readText(parser);

            // Make sure we're at the end of the node
            parser.require(XmlPullParser.END_TAG, sXmlNamespace, "property");
        }
    }
}
