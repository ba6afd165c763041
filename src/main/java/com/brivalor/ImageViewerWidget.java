/*
 * Pages through full-size images with a ViewPager, one page per image Bundle. The image list and
 * starting index come from the arguments on first creation and from the saved state afterwards.
 * The adapter is attached only once the activity exists, after the pager view has been found. Each
 * page owns an ImageViewHolder that is stored in the page view's tag and released when the pager
 * discards the page.
 */
package com.brivalor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.util.BitmapMemoryCache;
import com.brivalor.viewholder.ImageViewHolder;

import java.util.ArrayList;

/**
 * Widget that displays full size images, with swipe navigation.
 */
public class ImageViewerWidget extends Widget {
    private ViewPager mViewPager;
    private ArrayList<Bundle> mBundleList;
    private ImagePagerAdapter mBundleAdapter;
    /**
     * -1 means no starting page was given, leaving the pager on its first page.
     */
    private int mInitSelectedIdx = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority, so a recreated viewer reopens on the page stored by
        // onSaveInstanceState.
        Bundle bundle = (savedInstanceState == null) ? this.getArguments() : savedInstanceState;
        if (bundle != null) {
            mBundleList = bundle.getParcelableArrayList("Images");
            mInitSelectedIdx = bundle.getInt("SelectedItemIdx", -1);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // ViewPager initialization
        mViewPager = (ViewPager)view.findViewById(R.id.tritonApp_imageViewer_pager);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A layout without the pager view leaves the widget with no adapter at all.
        if (mViewPager != null) {
            if (mBundleList == null) {
                // An empty list keeps the adapter working with a count of zero.
                mBundleList = new ArrayList<Bundle>();
            }

            mBundleAdapter = new ImagePagerAdapter(mBundleList, this.getBitmapMemoryCache());
            mViewPager.setAdapter(mBundleAdapter);

            // The page is moved only when there are images and an index was requested.
            if (mBundleList != null && !mBundleList.isEmpty() && mInitSelectedIdx != -1) {
                mViewPager.setCurrentItem(mInitSelectedIdx);
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the page shown now, not the one originally requested, so a restore resumes where
        // the user was.
        outState.putInt("SelectedItemIdx", (mViewPager == null) ? -1 : mViewPager.getCurrentItem());
        outState.putSerializable("Images", mBundleList);
    }


    @Override
    public void onDestroyView() {
        if (mViewPager != null) {
            mViewPager.setOnPageChangeListener(null);
            mViewPager = null;
        }

        mBundleAdapter = null;
        super.onDestroyView();
    }


    @Override
    protected int getLabelId() {
        return R.string.tritonApp_imageViewer_label;
    }


    @Override
    protected int getDefaultLayoutId() {
        return R.layout.tritonapp_imageviewer;
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle station, Bundle widgetArgs) {
        boolean result = false;

        if (widgetArgs != null) {
            ArrayList<Bundle> imageArray = widgetArgs.getParcelableArrayList("Images");
            // The viewer is only displayed when at least one image was passed.
            result = (imageArray != null && !imageArray.isEmpty());
        }

        return result;
    }


    /**
     * Pager adapter that manages image bundles.
     */
    static class ImagePagerAdapter extends PagerAdapter {
        private final ArrayList<Bundle> mImageBundleList;
        private final BitmapMemoryCache mBitmapMemoryCache;


        public ImagePagerAdapter(ArrayList<Bundle> imageBundleList, BitmapMemoryCache bitmapMemoryCache) {
            mImageBundleList = imageBundleList;
            mBitmapMemoryCache = bitmapMemoryCache;
        }


        @Override
        public int getCount() {
            return (mImageBundleList == null) ? 0 : mImageBundleList.size();
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by their own view, since instantiateItem returns the page view
            // itself as the key object.
            return (view == object);
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // View creation
            LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View pageView = inflater.inflate(R.layout.tritonapp_imageviewer_item, null);

            // View holder creation and storing
            ImageViewHolder imageViewHolder = new ImageViewHolder(pageView, mBitmapMemoryCache, R.id.tritonApp_imageViewer_image, true);
            // The holder is bound to the image at this position and kept in the view's tag so
            // destroyItem can find it.
            Bundle imageBundle = mImageBundleList.get(position);
            imageViewHolder.update(imageBundle);
            pageView.setTag(imageViewHolder);

            // Add the view to the container
            ((ViewPager)container).addView(pageView, 0);
            return pageView;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View pageView = (View)object;

            ImageViewHolder imageViewHolder = (ImageViewHolder)pageView.getTag();
            // Releases the page's holder before its view leaves the pager.
            imageViewHolder.release();

            container.removeView(pageView);
        }
    }
}
