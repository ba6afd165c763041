/*
 * Builds the now-playing pager, whose pages are media, biography, image gallery and discography
 * widgets, and keeps them in step with track cue points from the player. A broadcast receiver,
 * registered from onStart to onStop, routes received and updated cue points into
 * mPlayingMediaBundle. updateNestedWidgets then fills each page's arguments from that media and
 * its main artist, keeps the pages that should show, and copies playing into displayed. An
 * ArtistEnhancer fetches fuller artist data and triggers another refresh when it succeeds. While
 * another page is selected, a new track is not shown; a toast reports it and it is applied on
 * returning to the first page.
 */
package com.brivalor.stdapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivalor.Widget;
import com.brivalor.WidgetManager;
import com.brivalor.WidgetPagerWidget;
import com.brivalor.data.MediaBundle;
import com.brivalor.media.npe.ArtistEnhancer;
import com.brivalor.parser.Parser;
import com.brivalor.util.Assert;
import com.brivalor.util.StringUtil;
import com.brivalor.viewholder.WidgetViewHolder;

import java.util.ArrayList;

/**
 * Now-playing page built as a pager of nested widgets for media, biography, gallery and
 * discography, fed by track cue points that the player broadcasts. mDisplayedMediaBundle holds
 * the media the pages last showed, and mPlayingMediaBundle holds what the player reports now.
 */
public class NowPlayingWidget extends WidgetPagerWidget {
    private View mPagerHeader;
    private ImageView mPagerHeaderNextButton;
    private ImageView mPagerHeaderPreviousButton;
    private WidgetViewHolder mPagerHeaderWidgetViewHolder;
    /**
     * Hides the header once the delay posted by updatePagerHeader ends; it stays null when the
     * layout has no header.
     */
    private Runnable mPagerHeaderHideRunnable;
    private ArtistEnhancer mArtistEnhancer;
    private Handler mHandler;
    /**
     * Argument bundles for every possible page, built in initNestedWidgets and rewritten in place
     * on each refresh; the active page list holds some of these same bundles.
     */
    private ArrayList<Bundle> mAvailableNestedWidgets = new ArrayList<Bundle>();
    /**
     * Sets the page order: MediaWidget comes first and is always kept, so the media page is index
     * 0, which the page-0 checks below rely on.
     */
    private Class[] NESTED_WIDGET_CLASSES = new Class[]{
            MediaWidget.class,
            BiographyWidget.class,
            ImageGalleryWidget.class,
            DiscographyWidget.class
    };

    private Bundle mDisplayedMediaBundle;
    private Bundle mPlayingMediaBundle;

    /**
     * Both actions are added in the initializer below, and onReceive dispatches on the same two
     * strings, so the two places must stay in sync.
     */
    private final IntentFilter PLAYER_RECEIVER_FILTER = new IntentFilter();
    {
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.stationplayer.action.CUE_POINT_RECEIVED");
        PLAYER_RECEIVER_FILTER.addAction("com.brivalor.stationplayer.action.CUE_POINT_UPDATED");
    }

    private BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action reaching here is reported through Assert as an unhandled value.
            String action = intent.getAction();

            if (action.equals("com.brivalor.stationplayer.action.CUE_POINT_RECEIVED"))
                onCuePointReceived(intent);
            else if (action.equals("com.brivalor.stationplayer.action.CUE_POINT_UPDATED"))
                onCuePointUpdated(intent);
            else
                Assert.failUnhandledValue(getTag(), action);
        }
    };

    public NowPlayingWidget() {
        // The no-argument Handler binds to the Looper of the constructing thread; it only runs the
        // delayed header hide.
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        onCreateViewPager(view, savedInstanceState);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onActivityCreatedPager(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // registerReceiver returns the last sticky broadcast matching the filter, or null if there
        // is none, so the page starts from the current cue point instead of waiting for the next;
        // null is passed on and becomes null media.
        Intent intent = getActivity().registerReceiver(mPlayerReceiver, PLAYER_RECEIVER_FILTER);
        onCuePointReceived(intent);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop pairs with the registration in onStart, so no cue
        // point is handled while stopped.
        getActivity().unregisterReceiver(mPlayerReceiver);

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        onSaveInstanceStatePager(outState);
    }

    @Override
    public void onDestroyView() {
        // Pager cleanup runs before the base view teardown, so pending header callbacks and click
        // listeners are cleared while the views still exist.
        onDestroyViewPager();

        super.onDestroyView();
    }

    protected int getLabelId() {
        return R.string.tritonApp_nowPlaying_label;
    }

    protected int getDefaultLayoutId() {
        return R.layout.stdapp_nowplaying;
    }

    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetArgs) {
        // Shown only for a station with a non-empty "Callsign"; a null station or an empty
        // callsign hides the page.
        return station != null  &&  !StringUtil.isNullOrEmpty(station.getString("Callsign"));
    }

    private void onCreateViewPager(View rootView, Bundle savedInstanceState) {
        // The header is optional in the layout; when it is absent, the buttons, header view holder
        // and hide runnable stay null and updatePagerHeader skips them.
        mPagerHeader = rootView.findViewById(R.id.stdApp_widgetPager_header);
        if (mPagerHeader != null) {
            mPagerHeaderWidgetViewHolder = new WidgetViewHolder(rootView, getBitmapMemoryCache());

            // Previous button
            mPagerHeaderPreviousButton = (ImageView) mPagerHeader.findViewById(R.id.stdApp_widgetPager_button_previous);
            if (mPagerHeaderPreviousButton != null) {
                mPagerHeaderPreviousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToPreviousPage();
                    }
                });
            }

            // Next button
            mPagerHeaderNextButton = (ImageView) mPagerHeader.findViewById(R.id.stdApp_widgetPager_button_next);
            if (mPagerHeaderNextButton != null) {
                mPagerHeaderNextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToNextPage();
                    }
                });
            }

            mPagerHeaderHideRunnable = new Runnable() {
                @Override
                public void run() {
                    // The GONE check keeps an already hidden header from replaying the slide-out
                    // animation, and the null check covers a header already cleared by
                    // onDestroyViewPager.
                    if (mPagerHeader != null && mPagerHeader.getVisibility() != View.GONE) {
                        mPagerHeader.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom));
                        mPagerHeader.setVisibility(View.GONE);
                    }
                }
            };
        }

        // Runs on every view creation, clearing and rebuilding the argument bundles so none from
        // an earlier view survive.
        initNestedWidgets();
    }

    private void onActivityCreatedPager(Bundle savedInstanceState) {
        mArtistEnhancer = new ArtistEnhancer(getActivity());
        // Only success matters here; cancellation and failure leave the pages as they were.
        mArtistEnhancer.setParserListener(new Parser.ParserListener() {
            @Override
            public void onParseSuccess(Parser parser) {
                onArtistParseSuccess();
            }

            @Override
            public void onParseCancelled(Parser parser) {
            }

            @Override
            public void onParseFailed(Parser parser, Parser.Result errorDetail) {
            }
        });

        // Restores which media the pages showed; mPlayingMediaBundle is not saved and is set again
        // from the sticky cue point in onStart, which runs after this.
        if (savedInstanceState != null)
            mDisplayedMediaBundle = savedInstanceState.getBundle("DisplayedMedia");

        // On a fresh start the pages are built now; after a restore, the refresh waits for the
        // next cue point or page selection.
        if (savedInstanceState == null)
            updateNestedWidgets();
    }

    public void onSaveInstanceStatePager(Bundle outState) {
        outState.putBundle("DisplayedMedia", mDisplayedMediaBundle);
    }

    private void onDestroyViewPager() {
        // Removing the pending hide keeps the runnable from touching the header after the view is
        // gone.
        if (mHandler != null && mPagerHeaderHideRunnable != null) {
            mHandler.removeCallbacks(mPagerHeaderHideRunnable);
            mPagerHeaderHideRunnable = null;
        }

        if (mArtistEnhancer != null) {
            mArtistEnhancer.release();
            mArtistEnhancer = null;
        }

        if (mPagerHeaderPreviousButton != null) {
            mPagerHeaderPreviousButton.setOnClickListener(null);
            mPagerHeaderPreviousButton = null;
        }

        if (mPagerHeaderNextButton != null) {
            mPagerHeaderNextButton.setOnClickListener(null);
            mPagerHeaderNextButton = null;
        }

        if (mPagerHeaderWidgetViewHolder != null) {
            mPagerHeaderWidgetViewHolder.release();
            mPagerHeaderWidgetViewHolder = null;
        }

        mPagerHeader = null;
    }

    private void onCuePointReceived(Intent intent) {
        // Only "track" cue points carry media; a null intent or any other type passes null on,
        // which stands for nothing playing.
        Bundle mediaBundle = null;
        if (intent != null) {
            String cuePointType = intent.getStringExtra("com.brivalor.extra.cuepointtype");
            if ("track".equals(cuePointType))
                mediaBundle = intent.getBundleExtra("com.brivalor.extra.decodedcuepoint");
        }
        onMediaCuePointReceived(mediaBundle);
    }

    private void onMediaCuePointReceived(Bundle media) {
        // The toast appears only for non-null media that MediaBundle.equals finds different from
        // the shown media while a page other than 0 is selected; on page 0 the pages refresh
        // instead.
        if (media != null  &&  !MediaBundle.equals(mDisplayedMediaBundle, media))
            if (getSelectedPageIdx() != 0)
                Toast.makeText(getActivity(), R.string.stdApp_nowPlaying_updateAvailable, Toast.LENGTH_LONG).show();                

        // Display the given media now if the artist is already enhanced.        
        if (MediaBundle.equals(mDisplayedMediaBundle, media) && isArtistEnhanced(mDisplayedMediaBundle))
            mPlayingMediaBundle = mDisplayedMediaBundle;
        // Update the media UI later when the NPE update arrives.
        else {
            // Any artist fetch still running is cancelled, because it belongs to media that is
            // being replaced.
            if (mArtistEnhancer != null)
                mArtistEnhancer.cancel();
            // Example: a new track arrives while page 2 is shown; playing becomes the new media,
            // the toast shows, and the pages stay as they are until the user returns to page 0.
            mPlayingMediaBundle = media;
        }

        if (getSelectedPageIdx() == 0)
            updateNestedWidgets();
    }

    /**
     * Uses the same "track" filter as onCuePointReceived, but a null intent or a non-track cue
     * point is ignored here instead of clearing the media.
     */
    private void onCuePointUpdated(Intent intent) {
        if (intent != null) {
            String cuePointType = intent.getStringExtra("com.brivalor.extra.cuepointtype");
            if ("track".equals(cuePointType)) {
                Bundle mediaBundle = intent.getBundleExtra("com.brivalor.extra.decodedcuepoint");
                onCuePointUpdated(mediaBundle);
            }
        }
    }

    private void onCuePointUpdated(Bundle media) {
        // Display the updated media immediately if this is about the same media and the artist is already enhanced.        
        if (MediaBundle.equals(mDisplayedMediaBundle, media) && isArtistEnhanced(mDisplayedMediaBundle))
            mPlayingMediaBundle = mDisplayedMediaBundle;
        // Update the UI
        else {
            // Update cue points are expected to carry no media or media with the "NpeDone" flag
            // set.
            Assert.assertTrue(media == null || media.getBoolean("NpeDone"));
            mPlayingMediaBundle = media;

            // Away from page 0 the pages still refresh when they already show this same media, so
            // details reach them without swapping to a different track.
            if (getSelectedPageIdx() == 0 || MediaBundle.equals(mDisplayedMediaBundle, mPlayingMediaBundle))
                updateNestedWidgets();

            // Download the full artist biography
            if (media != null) {
                // The artist fetch starts only when the enhancer has a URI for this artist that is
                // not yet enhanced; its success arrives in onArtistParseSuccess.
                Bundle artist = MediaBundle.getMainArtist(media);
                if (artist != null) {
                    mArtistEnhancer.setArtist(artist);
                    if (mArtistEnhancer.getUri() != null  &&  !mArtistEnhancer.isAlreadyEnhanced())
                        mArtistEnhancer.parseAsync();
                }
            }
        }
    }

    @Override
    public void onNestedWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetArgsList) {
        // Button visibility depends on the page count, so the header is recomputed whenever the
        // page list changes.
        updatePagerHeader();
    }

    @Override
    public void onNestedWidgetSelected(WidgetManager widgetManager, Bundle widgetArgs, int idx) {
        updatePagerHeader();

        // Returning to page 0 applies any media that arrived while another page was selected.
        if (idx == 0) {
            // A different song is playing. Update now-playing section even if the artist is not enhanced.
            if (!MediaBundle.equals(mDisplayedMediaBundle, mPlayingMediaBundle))
                updateNestedWidgets();
        }
    }

    /**
     * True only when the media has a "MainArtist" bundle whose "NpeDone" flag is set; null media
     * or a missing artist gives false.
     */
    private static boolean isArtistEnhanced(Bundle media) {
        boolean isEnhanced = false;
        if (media != null) {
            Bundle artist = media.getBundle("MainArtist");
            if (artist != null)
                isEnhanced = artist.getBoolean("NpeDone");
        }
        return isEnhanced;
    }

    private void onArtistParseSuccess() {                
        // Reads the artist back from the enhancer; a null or empty result leaves the pages
        // unchanged.
        Bundle parsedArtist = mArtistEnhancer.getArtist();

        if (parsedArtist != null && !parsedArtist.isEmpty()) {
            Bundle playingArtist = MediaBundle.getMainArtist(mPlayingMediaBundle);
            if (playingArtist == null)
                playingArtist = new Bundle();

            // Follows the same page-0-or-same-media rule as onCuePointUpdated, so an enhanced
            // artist for a track the user is not viewing waits.
            if (getSelectedPageIdx() == 0 || MediaBundle.equals(mDisplayedMediaBundle, mPlayingMediaBundle))
                updateNestedWidgets();
        }
    }

    private void updatePagerHeader() {
        // Example with four pages: at index 0 only next is visible, at index 3 only previous, and
        // both at indexes 1 and 2.
        int pageIdx = getSelectedPageIdx();

        // Prev button visibility
        if (mPagerHeaderPreviousButton != null)
            mPagerHeaderPreviousButton.setVisibility((pageIdx > 0) ? View.VISIBLE : View.INVISIBLE);

        // Next button visibility
        if (mPagerHeaderNextButton != null)
            mPagerHeaderNextButton.setVisibility((pageIdx < getPageCount() - 1) ? View.VISIBLE : View.INVISIBLE);

        // Header content
        if (mPagerHeaderWidgetViewHolder != null) {
            // The header view holder shows the arguments of the selected page.
            Bundle widgetArgs = getSelectedPageWidgetArgs();
            mPagerHeaderWidgetViewHolder.update(widgetArgs);
        }

        // Header visibility
        if (mPagerHeader != null  &&  mHandler != null) {
            // Removing the pending hide before posting it again restarts the timer, so during
            // rapid page changes the header stays up until 3000 ms after the last one.
            mHandler.removeCallbacks(mPagerHeaderHideRunnable);
            if (mPagerHeader.getVisibility() != View.VISIBLE) {
                mPagerHeader.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top));
                mPagerHeader.setVisibility(View.VISIBLE);
            }
            mHandler.postDelayed(mPagerHeaderHideRunnable, 3000);
        }
    }

    private void initNestedWidgets() {        
        mAvailableNestedWidgets.clear();

        for (Class clss : NESTED_WIDGET_CLASSES) {
            Bundle widgetArgs = new Bundle();
            widgetArgs.putString("Class", clss.getName());
            Widget.normalize(widgetArgs);
            mAvailableNestedWidgets.add(widgetArgs);
        }
    }

    /**
     * Fills page arguments from the playing media: the media page gets the whole bundle and a
     * label, the biography gets the main artist, and the gallery and discography get the artist's
     * "Images" and "Albums" lists, or null when there is no artist.
     */
    private void updateWidget(Bundle widgetArgs) {
        if (widgetArgs != null) {
            Bundle artist = MediaBundle.getMainArtist(mPlayingMediaBundle);

            String className = widgetArgs.getString("Class");

            if (className.equals(MediaWidget.class.getName())) {
                widgetArgs.putInt("Label", R.string.tritonApp_nowPlaying_label);
                widgetArgs.putBundle("Bundle", mPlayingMediaBundle);
            }
            else if (className.equals(BiographyWidget.class.getName())) {
                widgetArgs.putBundle("Bundle", artist);
            }
            else if (className.equals(DiscographyWidget.class.getName())) {
                ArrayList<Bundle> mediaList = null;
                if (artist != null)
                    mediaList = artist.getParcelableArrayList("Albums");
                widgetArgs.putParcelableArrayList("Bundles", mediaList);                
            }
            else if (className.equals(ImageGalleryWidget.class.getName())) {
                ArrayList<Bundle> imageList = null;
                if (artist != null)
                    imageList = artist.getParcelableArrayList("Images");
                widgetArgs.putParcelableArrayList("Bundles", imageList);                
            }
            else {
                Assert.failUnhandledValue(getTag(), className);
            }
        }
    }

    /**
     * Pushes the filled arguments into the live page instance, when findNestedWidget finds one,
     * through the setter for its type, so an existing page updates without being rebuilt.
     */
    private void updateExistingWidget(Bundle widgetArgs) {
        if (widgetArgs != null) {
            Widget widget = findNestedWidget(widgetArgs);
            if (widget != null) {
                if (widget instanceof MediaWidget) {
                    Bundle mediaBundle = widgetArgs.getBundle("Bundle");
                    ((MediaWidget) widget).setMedia(mediaBundle);
                }
                else if (widget instanceof BiographyWidget) {
                    Bundle artistBundle = widgetArgs.getBundle("Bundle");
                    ((BiographyWidget) widget).setArtist(artistBundle);
                }
                else if (widget instanceof ImageGalleryWidget) {
                    ArrayList<Bundle> imageList = widgetArgs.getParcelableArrayList("Bundles");
                    ((ImageGalleryWidget) widget).setItems(imageList);
                }
                else if (widget instanceof DiscographyWidget) {
                    ArrayList<Bundle> albumList = widgetArgs.getParcelableArrayList("Bundles");
                    ((DiscographyWidget) widget).setItems(albumList);
                }
                else {
                    Assert.failUnhandledValue(getTag(), widget.getClass().getName());                
                }
            }
        }
    }

    private void updateNestedWidgets() {
        // Build the widget list according to the available data.
        com.brivalor.MainActivity activity = (com.brivalor.MainActivity) getActivity();
        // With no activity attached nothing changes, mDisplayedMediaBundle included, so the media
        // stays pending.
        if (activity != null) {
            ArrayList<Bundle> activeWidgetList = new ArrayList<Bundle>();
            Bundle station = activity.getSelectedStation();
            Bundle appConfig = activity.getAppConfig();

            for (Bundle widgetArgs : mAvailableNestedWidgets) {
                updateWidget(widgetArgs);

                // A throwaway instance is created only to ask shouldBeDisplayed with the freshly
                // filled arguments; MediaWidget is kept even if it declines, so the pager always
                // has a page.
                Widget testingWidget = Widget.instantiateFromBundle(getActivity(), widgetArgs);
                if (testingWidget.shouldBeDisplayed(appConfig, station, widgetArgs)  ||  testingWidget instanceof MediaWidget) {
                    activeWidgetList.add(widgetArgs);
                    updateExistingWidget(widgetArgs);                    
                }
            }

            setNestedWidgetArgsList(activeWidgetList);

            // Setting this after the list is applied makes the later equality checks treat this
            // media as shown.
            mDisplayedMediaBundle = mPlayingMediaBundle;
        }
    }
}
