/*
 * A pager with a media list page followed by detail pages for whichever item is picked from that
 * list. The constructor builds one args bundle per nested widget class. updateNestedWidgets fills
 * those bundles with the selected media or its main artist's albums and images, keeps the pages
 * that report they should be displayed, and hands the list to the pager. Selecting a list item
 * stores the media, refreshes the pages, jumps to page 1 and starts an asynchronous artist parse;
 * a successful parse refreshes the pages again. A header with previous/next buttons and the
 * current page label slides in whenever the page changes and hides after 3 seconds.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivalor.BundleListWidget;
import com.brivalor.Widget;
import com.brivalor.WidgetManager;
import com.brivalor.WidgetPagerWidget;
import com.brivalor.data.MediaBundle;
import com.brivalor.media.npe.ArtistEnhancer;
import com.brivalor.parser.Parser;
import com.brivalor.util.Assert;
import com.brivalor.viewholder.WidgetViewHolder;

import java.util.ArrayList;

public abstract class MediaInfoPagerWidget extends WidgetPagerWidget
        implements BundleListWidget.OnListItemSelectedListener {
    private ArtistEnhancer mArtistEnhancer;
    /**
     * Holds one bundle per class in NESTED_WIDGET_CLASSES. The same bundles are rewritten by
     * updateWidget on every refresh instead of being recreated.
     */
    private ArrayList<Bundle> mAvailableNestedWidgets = new ArrayList<>();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the widget; it is used
     * only to post and cancel the header hide.
     */
    private Handler mHandler;
    /**
     * Stays null until a list item is selected, and header updates are skipped while it is null.
     */
    protected Bundle mSelectedMedia;

    /**
     * The array order is the page order, so the list page is index 0 and the media page index 1,
     * which is the page goToPage(1) targets when both are displayed. These getters run during
     * superclass field initialisation, before any subclass constructor, so an override must not
     * read subclass fields.
     */
    private Class<?>[] NESTED_WIDGET_CLASSES = new Class<?>[]{
            getMediaListWidgetClass(),
            getMediaWidgetClass(),
            getBiographyWidgetClass(),
            getImageGalleryWidgetClass(),
            getDiscographyWidgetClass()};
    private View mViewPagerHeader;
    private ImageView mViewPagerHeaderNextButton;
    private ImageView mViewPagerHeaderPreviousButton;
    /**
     * The hide runnable is created lazily once and then reused, so that removeCallbacks can find
     * and cancel the pending instance.
     */
    private Runnable mViewPagerHeaderHideRunnable;
    private WidgetViewHolder mViewPagerHeaderWidgetViewHolder;

    public MediaInfoPagerWidget() {
        mHandler = new Handler();

        // Generate all possible nested widgets.
        for (Class<?> cls : NESTED_WIDGET_CLASSES) {
            Bundle nestedWidget = new Bundle();
            // Only "Class" is set here; the data each page shows is written later by updateWidget.
            nestedWidget.putString("Class", cls.getName());
            Widget.normalize(nestedWidget);
            mAvailableNestedWidgets.add(nestedWidget);
        }
    }


    protected abstract Class<? extends BundleListWidget> getMediaListWidgetClass();


    protected Class<? extends MediaWidget> getMediaWidgetClass() {
        return MediaWidget.class;
    }


    protected Class<? extends BiographyWidget> getBiographyWidgetClass() {
        return BiographyWidget.class;
    }


    protected Class<? extends ImageGalleryWidget> getImageGalleryWidgetClass() {
        return ImageGalleryWidget.class;
    }


    protected Class<? extends DiscographyWidget> getDiscographyWidgetClass() {
        return DiscographyWidget.class;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mViewPagerHeader = view.findViewById(R.id.stdApp_widgetPager_header);
        if (mViewPagerHeader != null) {
            // Both header buttons are optional: if a layout lacks one of the ids, that button gets
            // no listener and updateViewPagerHeader skips it.
            mViewPagerHeaderWidgetViewHolder = new WidgetViewHolder(view, getBitmapMemoryCache());

            mViewPagerHeaderPreviousButton = (ImageView) mViewPagerHeader.findViewById(R.id.stdApp_widgetPager_button_previous);
            if (mViewPagerHeaderPreviousButton != null) {
                mViewPagerHeaderPreviousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToPreviousPage();
                    }
                });
            }

            mViewPagerHeaderNextButton = (ImageView) mViewPagerHeader.findViewById(R.id.stdApp_widgetPager_button_next);
            if (mViewPagerHeaderNextButton != null) {
                mViewPagerHeaderNextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToNextPage();
                    }
                });
            }
        }
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The enhancer needs the activity, so it is created here rather than in the constructor.
        // Only a successful parse refreshes the pages, so they pick up the artist's new albums and
        // images; a failed or cancelled parse leaves them unchanged.
        mArtistEnhancer = new ArtistEnhancer(getActivity());
        mArtistEnhancer.setParserListener(new Parser.ParserListener() {
            @Override
            public void onParseSuccess(Parser parser) {
                updateNestedWidgets();
            }


            @Override
            public void onParseFailed(Parser parser, Parser.Result result) {
            }


            @Override
            public void onParseCancelled(Parser parser) {
            }
        });

        // The pages are built here only on a fresh start, not when the state is being restored.
        if (savedInstanceState == null) {
            updateNestedWidgets();
        }
    }


    @Override
    public void onDestroyView() {
        // Cancels a pending header hide so it cannot run once the view is torn down.
        mHandler.removeCallbacks(mViewPagerHeaderHideRunnable);
        if (mArtistEnhancer != null) {
            mArtistEnhancer.release();
            mArtistEnhancer = null;
        }
        super.onDestroyView();
    }


    @Override
    public void onListItemSelected(BundleListWidget listWidget, Bundle media, int idx) {
        // Stops any parse still running for the previously selected artist before switching to the
        // new item.
        mArtistEnhancer.cancel();

        mSelectedMedia = media;
        // The pages are refreshed before goToPage, so page 1 already exists and already holds the
        // new media. Enhancement comes last because its result triggers another refresh.
        updateNestedWidgets();
        goToPage(1);
        enhanceArtist();
    }


    /**
     * Shows the previous/next buttons according to position. With 5 pages, index 0 hides previous
     * and index 4 hides next; INVISIBLE keeps their layout space. On the media page the label is
     * replaced by "title\nartist".
     */
    protected void updateViewPagerHeader() {
        // Update the previous button
        int pageIdx = getSelectedPageIdx();
        if (mViewPagerHeaderPreviousButton != null)
            mViewPagerHeaderPreviousButton.setVisibility(pageIdx > 0 ? View.VISIBLE : View.INVISIBLE);

        // Update the next button
        if (mViewPagerHeaderNextButton != null)
            mViewPagerHeaderNextButton.setVisibility(pageIdx < getPageCount() - 1 ? View.VISIBLE : View.INVISIBLE);

        // Update the widget view holder
        if (mViewPagerHeaderWidgetViewHolder != null) {
            Bundle widgetArgs = getSelectedPageWidgetArgs();
            mViewPagerHeaderWidgetViewHolder.update(widgetArgs);

            if (widgetArgs != null) {
                String className = widgetArgs.getString("Class");
                if (getMediaWidgetClass().getName().equals(className)) {
                    if (mSelectedMedia != null) {
                        if (mViewPagerHeader != null) {
                            TextView labelTextView = (TextView) mViewPagerHeader.findViewById(R.id.tritonApp_widgetViewHolder_textView_label);

                            if (labelTextView != null) {
                                String title = mSelectedMedia.getString("Title");
                                String artist = MediaBundle.getMainArtistName(mSelectedMedia);
                                labelTextView.setText(title + "\n" + artist);
                            }
                        }
                    }
                }
            }
        }

        // Show/Hide the view pager header (previous / next buttons)
        if (mViewPagerHeader != null) {
            if (mViewPagerHeaderHideRunnable == null) {
                mViewPagerHeaderHideRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mViewPagerHeader != null && mViewPagerHeader.getVisibility() != View.GONE) {
                            mViewPagerHeader.startAnimation(AnimationUtils.loadAnimation(mViewPagerHeader.getContext(), R.anim.slide_out_bottom));
                            mViewPagerHeader.setVisibility(View.GONE);
                        }
                    }
                };
            }

            // Removing the pending hide before posting it again restarts the 3-second timer on
            // every call, so the header stays up while the user keeps paging.
            mHandler.removeCallbacks(mViewPagerHeaderHideRunnable);

            // The slide-in runs only when the header is not already visible, so repeated page
            // changes do not restart the animation.
            if (mViewPagerHeader.getVisibility() != View.VISIBLE) {
                mViewPagerHeader.startAnimation(AnimationUtils.loadAnimation(mViewPagerHeader.getContext(), R.anim.slide_in_top));
                mViewPagerHeader.setVisibility(View.VISIBLE);
            }

            // Hide the header after 3 seconds if no user action performed
            mHandler.postDelayed(mViewPagerHeaderHideRunnable, 3000);
        }
    }


    @Override
    protected void onNestedWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetArgsList) {
        // The header only appears once a media item has been selected.
        if (mSelectedMedia != null)
            updateViewPagerHeader();
    }


    @Override
    protected void onNestedWidgetSelected(WidgetManager widgetManager, Bundle widgetArgs, int idx) {
        if (mSelectedMedia != null)
            updateViewPagerHeader();
    }


    /**
     * Does nothing when the media has no main artist. The parse is started only when there is a
     * URI and the artist is not already enhanced, which avoids refetching; its result arrives
     * through the listener set in onActivityCreated.
     */
    private void enhanceArtist() {
        Bundle artist = MediaBundle.getMainArtist(mSelectedMedia);
        if (artist != null) {
            mArtistEnhancer.setArtist(artist);

            // Parse the artist URL (asynchronous call)
            if (mArtistEnhancer.getUri() != null && !mArtistEnhancer.isAlreadyEnhanced())
                mArtistEnhancer.parseAsync();
        }
    }


    /**
     * Writes each page's data into its args bundle, keyed on the class name. The list page is left
     * untouched, the media page gets the whole media bundle, and the biography page gets the
     * artist. The discography and gallery pages get the artist's "Albums" or "Images" list, or
     * null when there is no main artist. The biography, discography and gallery pages are matched
     * against the base classes, not the overridable getters.
     */
    private void updateWidget(Bundle widgetArgs) {
        if (widgetArgs != null) {
            Bundle artist = MediaBundle.getMainArtist(mSelectedMedia);
            String className = widgetArgs.getString("Class");

            if (getMediaListWidgetClass() != null && className.equals(getMediaListWidgetClass().getName())) {
                // Do nothing

            } else if (getMediaWidgetClass() != null && className.equals(getMediaWidgetClass().getName())) {
                widgetArgs.putBundle("Bundle", mSelectedMedia);

            } else if (className.equals(BiographyWidget.class.getName())) {
                widgetArgs.putBundle("Bundle", artist);

            } else if (className.equals(DiscographyWidget.class.getName())) {
                ArrayList<Bundle> albumList = null;
                if (artist != null)
                    albumList = artist.getParcelableArrayList("Albums");

                widgetArgs.putParcelableArrayList("Bundles", albumList);

            } else if (className.equals(ImageGalleryWidget.class.getName())) {
                ArrayList<Bundle> imageBundleList = null;
                if (artist != null)
                    imageBundleList = artist.getParcelableArrayList("Images");

                widgetArgs.putParcelableArrayList("Bundles", imageBundleList);
            } else {
                Assert.failUnhandledValue(getTag(), className);
            }
        }
    }


    /**
     * Pushes the values that updateWidget just wrote into a page the pager has already created, so
     * it must run after updateWidget. The media page is matched by exact class; the biography,
     * gallery and discography pages are matched by instanceof.
     */
    private void updateExistingWidget(Bundle widgetArgs) {
        if (widgetArgs != null) {
            Widget widget = findNestedWidget(widgetArgs);
            if (widget != null) {
                if (widget.getClass() == getMediaListWidgetClass()) {
                    // Do nothing

                } else if (widget.getClass() == getMediaWidgetClass()) {
                    ((MediaWidget) widget).setMedia(mSelectedMedia);

                } else if (widget instanceof BiographyWidget) {
                    Bundle artist = widgetArgs.getBundle("Bundle");
                    ((BiographyWidget) widget).setArtist(artist);

                } else if (widget instanceof ImageGalleryWidget) {
                    ArrayList<Bundle> images = widgetArgs.getParcelableArrayList("Bundles");
                    ((ImageGalleryWidget) widget).setItems(images);

                } else if (widget instanceof DiscographyWidget) {
                    ArrayList<Bundle> albums = widgetArgs.getParcelableArrayList("Bundles");
                    ((DiscographyWidget) widget).setItems(albums);

                } else {
                    Assert.failUnhandledValue(getTag(), widget.getClass().getName());
                }
            }
        }
    }


    /**
     * Requires an activity of type MainActivity to be attached. Each call rebuilds the page list
     * from scratch, so pages can appear or disappear as the station or the artist data changes.
     */
    protected void updateNestedWidgets() {
        // Add widgets that must be visible for this Widget to the list
        ArrayList<Bundle> activeWidgetList = new ArrayList<>();
        Bundle station = ((com.brivalor.MainActivity) getActivity()).getSelectedStation();
        Bundle appConfig = ((com.brivalor.MainActivity) getActivity()).getAppConfig();

        for (Bundle widgetArgs : mAvailableNestedWidgets) {
            updateWidget(widgetArgs);

            // Instantiate a temporary widget to check the shouldBeDisplayed method
            Widget tempWidget = Widget.instantiateFromBundle(getActivity(), widgetArgs);
            if (tempWidget.shouldBeDisplayed(appConfig, station, widgetArgs)) {
                activeWidgetList.add(widgetArgs);

                // Update the widget if it is found in the manager
                updateExistingWidget(widgetArgs);
            }
        }

        // The new list replaces all previous pages.
        setNestedWidgetArgsList(activeWidgetList);
    }
}
