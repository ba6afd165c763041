/*
 * Turns a VAST XML document into nested Android Bundles that describe a video ad, its media files,
 * click URIs, impressions and companion ads. VastParser supplies a VastParserTask whose
 * doInBackgroundXmlParse starts at the VAST root and walks down through Ad, InLine, Creatives and
 * Creative into Linear and CompanionAds. Each reader consumes one element: some write keys into
 * the Ad bundle passed down to them, others build and return a child bundle or list. Elements no
 * reader handles go to skip, and every loop also stops once isCancelled reports true, which leaves
 * a partly filled result. The parser keeps whatever bundle syncTaskData receives in mAd, and getAd
 * returns it, using the same key names that VideoPrerollActivity reads.
 */
package com.brivalor.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.brivalor.ads.data.CompanionAdBundle;
import com.brivalor.data.MediaBundle;
import com.brivalor.parser.Parser;
import com.brivalor.parser.XmlParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse a VAST XML data feed.
 */
public class VastParser extends XmlParser {
    /**
     * Holds the bundle last passed to syncTaskData; getAd returns null until that happens, and a
     * later call replaces it.
     */
    private Bundle mAd;


    /**
     * Constructor
     */
    public VastParser(Context context) {
        super(context);
    }


    /**
     * Each call builds a fresh task bound to this parser, so the parsing logic lives in the nested
     * task rather than in VastParser itself.
     */
    @Override
    protected ParserTask createParserAsyncTask() {
        return new VastParserTask(this);
    }


    @Override
    protected void syncTaskData(Bundle data) {
        mAd = data;
    }


    /**
     * Gets the Ad Bundle resulting from the execution of the parser.
     */
    public Bundle getAd() {
        return mAd;
    }


    /**
     * Vast parser task.
     */
    private static class VastParserTask extends XmlParserTask {

        /**
         * Constructor
         */
        public VastParserTask(Parser parser) {
            super(parser);
        }


        /**
         * Any XmlPullParserException or IOException from the readers, and any
         * NumberFormatException from the integer attribute parses, propagates out of this method.
         */
        @Override
        protected Bundle doInBackgroundXmlParse(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
            return readVast(xmlParser);
        }


        private Bundle readVast(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
            Bundle vastBundle = new Bundle();

            // require throws XmlPullParserException unless the parser is on a VAST start tag in
            // sXmlNamespace, so the parser must already be positioned on the root element.
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "VAST");

            // Each child start tag is handed to a reader or to skip, which consume that element,
            // so the next END_TAG met at this level is the closing VAST tag. If isCancelled turns
            // true, the loop quits early and the partly filled bundle is still returned.
            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = xmlParser.getName();

                // Every Ad writes into the same vastBundle, so with several Ad elements, keys such
                // as Id, Title and LinearAd end up holding the last Ad's values.
                if (elementName != null && elementName.equals("Ad")) {
                    readAd(xmlParser, vastBundle);
                }
                else {
                    skip(xmlParser);
                }
            }

            return vastBundle;
        }


        private void readAd(XmlPullParser xmlParser, Bundle outAd) throws XmlPullParserException, IOException {
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "Ad");

            // When id is absent, getAttributeValue gives null, and that null is still stored under
            // Id, replacing an id stored by an earlier Ad.
            String id = xmlParser.getAttributeValue(null, "id");
            outAd.putString("Id", id);

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = xmlParser.getName();

                // Only InLine content is read; any other child of Ad, such as a Wrapper, goes to
                // skip, so that Ad contributes nothing but its Id.
                if (elementName != null && elementName.equals("InLine")) {
                    readInline(xmlParser, outAd);
                }
                else {
                    skip(xmlParser);
                }
            }
        }


        private void readInline(XmlPullParser xmlParser, Bundle outAd) throws XmlPullParserException, IOException {
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "InLine");

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = xmlParser.getName();
                if (elementName == null) {
                    skip(xmlParser);
                }
                else if (elementName.equals("AdSystem")) {
                    // Attributes are available only while the parser is on the start tag, so the
                    // version is read before readText consumes the element.
                    String systemVersion = xmlParser.getAttributeValue(null, "version");
                    if (systemVersion != null) {
                        outAd.putString("AdSystemVersion", systemVersion);
                    }

                    String system = readText(xmlParser);
                    outAd.putString("AdSystem", system);
                }
                else if (elementName.equals("AdTitle")) {
                    String title = readText(xmlParser);
                    outAd.putString("Title", title);
                }
                else if (elementName.equals("Impression")) {
                    // Get the impressions list
                    ArrayList<Bundle> impressionBundleList = outAd.getParcelableArrayList("AdImpressions");
                    // A missing list means no Impression has been recorded in this bundle yet, so
                    // an empty one is created and stored under AdImpressions before the first
                    // entry is added.
                    if (impressionBundleList == null) {
                        impressionBundleList = new ArrayList<>();
                        outAd.putParcelableArrayList("AdImpressions", impressionBundleList);
                    }

                    // Add the impression
                    Bundle vastImpressionBundle = new Bundle();
                    impressionBundleList.add(vastImpressionBundle);

                    // The impression id is optional; without it, the entry carries only
                    // TrackingUri.
                    String impressionId = xmlParser.getAttributeValue(null, "id");
                    if (impressionId != null) {
                        vastImpressionBundle.putString("Id", impressionId);
                    }

                    Uri uri = readUri(xmlParser);
                    vastImpressionBundle.putParcelable("TrackingUri", uri);
                }
                else if (elementName.equals("Creatives")) {
                    // Creatives content is written straight into the Ad bundle rather than into a
                    // nested one.
                    readCreatives(xmlParser, outAd);
                }
                else {
                    skip(xmlParser);
                }
            }
        }


        /**
         * Passes the Ad bundle down unchanged, so readCreative stores LinearAd and CompanionAds
         * directly in it.
         */
        private void readCreatives(XmlPullParser xmlParser, Bundle vastBundle) throws XmlPullParserException, IOException {
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "Creatives");

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = xmlParser.getName();

                // Creative elements are read in document order, so a later Creative overwrites the
                // LinearAd or CompanionAds stored by an earlier one.
                if (elementName != null && elementName.equals("Creative")) {
                    readCreative(xmlParser, vastBundle);
                }
                else {
                    skip(xmlParser);
                }
            }
        }


        private void readCreative(XmlPullParser xmlParser, Bundle vastBundle) throws XmlPullParserException, IOException {
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "Creative");

            // sequence is required: a missing attribute hands parseInt a null, and a non-numeric
            // value fails too. Both throw a NumberFormatException that is not caught in this
            // class.
            int sequenceId = Integer.parseInt(xmlParser.getAttributeValue(null, "sequence"));

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = xmlParser.getName();
                if (elementName == null) {
                    skip(xmlParser);
                }
                else if (elementName.equals("CompanionAds")) {
                    ArrayList<Bundle> companionAds = readCompanionAds(xmlParser);
                    // If several creatives carry companions, the last list replaces the earlier
                    // ones. Each companion gets the sequence of the creative it came from.
                    vastBundle.putParcelableArrayList("CompanionAds", companionAds);
                    for (Bundle bundle : companionAds) {
                        bundle.putInt("SequenceId", sequenceId);
                    }
                }
                else if (elementName.equals("Linear")) {
                    // The sequence is stamped after readLinearAd returns, so it sits beside
                    // Duration, Medias and the click URIs in the same bundle.
                    Bundle linearAd = readLinearAd(xmlParser);
                    linearAd.putInt("SequenceId", sequenceId);
                    // VideoPrerollActivity reads this bundle back under "LinearAd", so both keys
                    // must stay identical. Only the last Linear found is kept.
                    vastBundle.putParcelable("LinearAd", linearAd);
                }
                else {
                    skip(xmlParser);
                }
            }
        }


        private Bundle readLinearAd(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "Linear");

            // Keys appear only for children actually present; a Linear with no Duration leaves the
            // Duration key unset rather than zero.
            Bundle linearAd = new Bundle();

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = xmlParser.getName();
                if (elementName == null) {
                    skip(xmlParser);
                }
                else if (elementName.equals("Duration")) {
                    String durationStr = readText(xmlParser);

                    // Only a leading HH:MM:SS shape is accepted, checked by length and colon
                    // positions. A fraction such as .500 after the seconds is ignored, and any
                    // other shape leaves Duration unset without logging.
                    if (durationStr.length() >= 8 && durationStr.charAt(2) == ':' && durationStr.charAt(5) == ':') {
                        try {
                            int h = Integer.parseInt(durationStr.substring(0, 2));
                            int m = Integer.parseInt(durationStr.substring(3, 5));
                            int s = Integer.parseInt(durationStr.substring(6, 8));
                            // Converted to milliseconds: for 01:02:03, h=1, m=2 and s=3 give (3600
                            // + 120 + 3) * 1000 = 3,723,000.
                            int duration = ((h * 3_600) + (m * 60) + (s)) * 1_000;
                            linearAd.putInt("Duration", duration);
                        }
                        catch (NumberFormatException e) {
                            // A field that fails to parse, such as one containing a letter, only
                            // logs a warning; Duration stays unset and the loop moves on to the
                            // next sibling.
                            Log.w(getTag(), "Exception when parsing element" + elementName + " e:" + e);
                        }
                    }
                }
                else if (elementName.equals("MediaFiles")) {
                    ArrayList<Bundle> mediaList = readMediaFiles(xmlParser);
                    // A second MediaFiles element replaces the first list rather than merging with
                    // it.
                    linearAd.putParcelableArrayList("Medias", mediaList);
                }
                else if (elementName.equals("VideoClicks")) {
                    readVideoClicks(xmlParser, linearAd);
                }
                else {
                    skip(xmlParser);
                }
            }

            return linearAd;
        }


        private void readVideoClicks(XmlPullParser xmlParser, Bundle outLinearAd) throws XmlPullParserException, IOException {
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "VideoClicks");

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = xmlParser.getName();
                if (elementName == null) {
                    skip(xmlParser);
                }
                else if (elementName.equals("ClickThrough")) {
                    Uri uri = readUri(xmlParser);
                    // Repeated ClickThrough or ClickTracking elements overwrite each other, so
                    // only the last URI of each kind is kept.
                    outLinearAd.putParcelable("ClickThroughUri", uri);
                }
                else if (elementName.equals("ClickTracking")) {
                    Uri uri = readUri(xmlParser);
                    outLinearAd.putParcelable("ClickTrackingUri", uri);
                }
                else {
                    skip(xmlParser);
                }
            }
        }


        private ArrayList<Bundle> readMediaFiles(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "MediaFiles");

            // Every MediaFile start tag adds an entry, even one whose content is skipped for
            // lacking a type, so the list holds one bundle per MediaFile element.
            ArrayList<Bundle> mediaList = new ArrayList<>();

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = xmlParser.getName();
                if (elementName == null) {
                    skip(xmlParser);
                }
                else if (elementName.equals("MediaFile")) {
                    Bundle media = new Bundle();
                    mediaList.add(media);

                    // width and height are mandatory; a missing or non-numeric value throws
                    // NumberFormatException out of the whole parse.
                    int width = Integer.parseInt(xmlParser.getAttributeValue(null, "width"));
                    int height = Integer.parseInt(xmlParser.getAttributeValue(null, "height"));
                    media.putInt("VideoWidth", width);
                    media.putInt("VideoHeight", height);

                    String mimeType = xmlParser.getAttributeValue(null, "type");
                    // Without a type, the URI is not read and normalize is not called. The entry
                    // keeps only VideoWidth and VideoHeight, so getVideoAdMediaBundle, which
                    // matches on MimeType, never picks it.
                    if (mimeType != null) {
                        media.putString("MimeType", mimeType);

                        Uri uri = readUri(xmlParser);
                        media.putParcelable("Uri", uri);

                        // normalize runs only after both MimeType and Uri have been stored in the
                        // bundle.
                        MediaBundle.normalize(media);
                    }
                    else {
                        skip(xmlParser);
                    }
                }
                else {
                    skip(xmlParser);
                }
            }

            return mediaList;
        }


        private ArrayList<Bundle> readCompanionAds(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "CompanionAds");

            // Only direct Companion children become entries. An empty CompanionAds yields an empty
            // list, which still replaces any earlier list in the caller.
            ArrayList<Bundle> companionAds = new ArrayList<>();

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = xmlParser.getName();

                if (elementName != null && elementName.equals("Companion")) {
                    Bundle companionAd = readCompanion(xmlParser);
                    companionAds.add(companionAd);
                }
                else {
                    skip(xmlParser);
                }
            }

            return companionAds;
        }


        private Bundle readCompanion(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
            xmlParser.require(XmlPullParser.START_TAG, sXmlNamespace, "Companion");

            Bundle companionAd = new Bundle();

            // As with MediaFile, both attributes must be numeric or parseInt throws; the parsed
            // values are stored as they are under the Density keys.
            int width = Integer.parseInt(xmlParser.getAttributeValue(null, "width"));
            int height = Integer.parseInt(xmlParser.getAttributeValue(null, "height"));
            companionAd.putInt("DensityHeight", height);
            companionAd.putInt("DensityWidth", width);

            while (xmlParser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (xmlParser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = xmlParser.getName();
                if (elementName == null) {
                    skip(xmlParser);
                }
                else if (elementName.equals("IFrameResource")) {
                    // Request the HTML page format instead of the iframe one
                    Uri uri = readUri(xmlParser);
                    if (uri != null) {
                        // Every occurrence of fmt=iframe in the URI text is swapped: for example,
                        // ?fmt=iframe&w=300 becomes ?fmt=htmlpage&w=300, and a URI without it is
                        // reparsed unchanged. The null check avoids calling toString on a missing
                        // URI.
                        uri = Uri.parse(uri.toString().replace("fmt=iframe", "fmt=htmlpage"));
                    }
                    // When a companion has several resource elements, each one overwrites
                    // CompanionAdType, so the last one sets the type. An HTMLResource sets Html
                    // without clearing a Uri stored by an earlier resource.
                    companionAd.putSerializable("CompanionAdType", CompanionAdBundle.CompanionAdType.IFRAME);
                    companionAd.putParcelable("Uri", uri);
                }
                else if (elementName.equals("HTMLResource")) {
                    companionAd.putSerializable("CompanionAdType", CompanionAdBundle.CompanionAdType.HTML_RESOURCE);

                    String html = readText(xmlParser);
                    companionAd.putString("Html", html);
                }
                else if (elementName.equals("StaticResource")) {
                    companionAd.putSerializable("CompanionAdType", CompanionAdBundle.CompanionAdType.STATIC_RESOURCE);

                    // creativeType is read before readUri consumes the element, since attributes
                    // are available only on the start tag.
                    String mimeType = xmlParser.getAttributeValue(null, "creativeType");
                    if (mimeType != null) {
                        companionAd.putString("MimeType", mimeType);
                    }

                    Uri uri = readUri(xmlParser);
                    companionAd.putParcelable("Uri", uri);
                }
                else if (elementName.equals("AltText")) {
                    String altText = readText(xmlParser);
                    companionAd.putString("AltText", altText);
                }
                else if (elementName.equals("TrackingEvents")) {
                    ArrayList<Uri> uris = readTrackingEvents(xmlParser);
                    // Each Tracking child's URI is collected regardless of which event it belongs
                    // to, so the event kind is not kept.
                    companionAd.putParcelableArrayList("TrackingUris", uris);
                }
                else if (elementName.equals("CompanionClickThrough")) {
                    Uri uri = readUri(xmlParser);
                    companionAd.putParcelable("ClickThroughUri", uri);
                }
                else {
                    skip(xmlParser);
                }
            }

            return companionAd;
        }


        private ArrayList<Uri> readTrackingEvents(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, sXmlNamespace, "TrackingEvents");

            // An empty TrackingEvents element gives an empty list, not null.
            ArrayList<Uri> uriArrayList = new ArrayList<>();

            while (parser.next() != XmlPullParser.END_TAG && !isCancelled()) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String elementName = parser.getName();
                // Tracking URIs are added in document order; children other than Tracking go to
                // skip.
                if (elementName != null && elementName.equals("Tracking")) {
                    Uri uri = readUri(parser);
                    uriArrayList.add(uri);
                }
                else {
                    skip(parser);
                }
            }

            return uriArrayList;
        }
    }
}
