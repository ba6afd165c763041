package com.brivalor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.brivalor.data.TdBundle;
import com.brivalor.parser.Parser;
import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.viewholder.ImageViewHolder;
import com.brivalor.viewholder.ViewHolder;

import java.util.ArrayList;

/**
 * Base class for a single-bundle-based widget.
 * Contains a ViewHolder for managing common behavior.
 */
public abstract class BundleWidget extends Widget implements ViewHolder.OnNpeListener {
    /**
     * Main bundle of the widget, read from the "Bundle" key of the arguments or saved state and
     * written back under the same key on save.
     */
    protected Bundle mBundle;
    protected ViewHolder mViewHolder;


    /**
     * Creates a view holder to manage the view associated to a bundle.
     *
     * @param view                  Root view.
     * @param bitmapMemoryCache     Bitmap memory cache.
     * @param startLoaders          Start the image and NPE loaders.
     */
    protected abstract ViewHolder createViewHolder(View view, BitmapMemoryCache bitmapMemoryCache, boolean startLoaders);


    /**
     * Gets the id of the layout resource to represent a full sized image in a dialog box.
     */
    protected int getImageViewerLayoutId() {
        // Returns 0, which is never a valid resource id; subclasses override it to give the image
        // viewer its layout.
        return 0;
    }


    /**
     * Does nothing by default; subclasses override it to react to the share button wired in
     * onCreateView.
     */
    protected void onShareClick() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so a bundle passed later through setBundle survives
        // recreation.
        Bundle bundle = (savedInstanceState == null) ? this.getArguments() : savedInstanceState;
        if (bundle != null) {
            mBundle = bundle.getBundle("Bundle");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // View holder creation
        mViewHolder = createViewHolder(view, getBitmapMemoryCache(), true);
        // createViewHolder may return null; every later use of mViewHolder checks for it.
        if (mViewHolder != null) {
            mViewHolder.setOnNpeListener(this);
            mViewHolder.setOnShareClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onShareClick();
                }
            });
        }

        // If the view holder manages one image view holder
        ImageViewHolder imageViewHolder = (mViewHolder == null) ? null : (ImageViewHolder)mViewHolder.getNestedImageViewHolder();
        // The listener is only attached when the holder exposes a nested image holder, cast here
        // to ImageViewHolder.
        if (imageViewHolder != null) {
            imageViewHolder.setOnSelectClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the holder back from the clicked view's tag, so this only works on
                    // views whose tag is a ViewHolder.
                    ViewHolder imageViewHolder = (ViewHolder) view.getTag();
                    Bundle imageBundle = imageViewHolder.getBundle();

                    // Creates a pager with only one image.
                    if (imageBundle != null) {
                        // The viewer takes a list, so the single image is wrapped; no
                        // "SelectedItemIdx" is passed, which leaves the viewer at its default of
                        // -1.
                        ArrayList<Bundle> imagesBundleList = new ArrayList<Bundle>();
                        imagesBundleList.add(imageBundle);
                        showImageViewerDialog(imagesBundleList);
                    }
                }
            });
        }

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate and onCreateView, so the new holder gets the bundle restored in
        // onCreate.
        updateViewHolder();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("Bundle", mBundle);
    }


    @Override
    public void onDestroyView() {
        // The holder is released and cleared before super, so later setBundle or updateViewHolder
        // calls on a destroyed view do nothing.
        if (mViewHolder != null) {
            mViewHolder.release();
            mViewHolder = null;
        }
        super.onDestroyView();
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetArgs) {
        // Needs a "Bundle" entry in the widget arguments, the same key onCreate reads.
        return (widgetArgs != null && widgetArgs.getBundle("Bundle") != null);
    }


    /**
     * NPE callbacks do nothing here; subclasses override the ones they need.
     */
    @Override
    public void onNpeSuccess(Bundle npe) {
    }


    @Override
    public void onNpeFailed(Bundle npe, Parser.Result result) {
    }


    @Override
    public void onNpeCancelled(Bundle npe) {
    }


    /**
     * Gets the main bundle.
     */
    public Bundle getBundle() {
        return mBundle;
    }


    /**
     * Sets the main bundle. If it's a new one, the view is scrolled to the top. The view is then updated.
     */
    public void setBundle(Bundle bundle) {
        // Scrolls only when the content changes, so setting the same bundle again keeps the scroll
        // position; the holder is updated either way.
        if (!TdBundle.equals(mBundle, bundle)) {
            scrollToTop();
        }

        mBundle = bundle;
        updateViewHolder();
    }


    /**
     * Updates the main view holder with the main bundle.
     */
    protected void updateViewHolder() {
        if (mViewHolder != null) {
            mViewHolder.update(mBundle);
        }
    }


    protected void scrollToTop() {
        if (mViewHolder != null) {
            ScrollView scrollView = mViewHolder.getScrollView();
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }


    /**
     * Keys "Class", "Layout" and "Images" match what the dialog widget and ImageViewerWidget read.
     */
    private void showImageViewerDialog(ArrayList<Bundle> imagesBundleList) {
        Bundle imageViewerBundle = new Bundle();
        imageViewerBundle.putString("Class", ImageViewerWidget.class.getName());
        imageViewerBundle.putInt("Layout", getImageViewerLayoutId());
        imageViewerBundle.putSerializable("Images", imagesBundleList);

        showWidgetInDialog(imageViewerBundle);
    }
}
