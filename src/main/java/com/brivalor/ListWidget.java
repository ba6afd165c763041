/*
 * Abstract widget that finds an AbsListView inside the view returned by the superclass's
 * onCreateView, sends its item clicks to onListItemClick and switches between a loading container
 * and a list container. onCreateView starts in the loading state, and calling
 * setListLoading(false) fades the list in and posts a focus request through the shared Handler.
 * Layout ids for items, sections and the header are read from the arguments Bundle first, then
 * from overridable defaults. Choice and selection helpers branch on SDK level because before
 * Honeycomb only ListView offers those calls, and onDestroyView drops the view references and the
 * pending focus callback.
 */
package com.brivalor;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivalor.util.Assert;

abstract public class ListWidget extends Widget {

    /**
     * Created with the widget, so it posts to the looper of the thread that constructed it; it is
     * used only for mRequestListFocus, which onDestroyView removes.
     */
    private final Handler mHandler = new Handler();
    private AbsListView mAbsListView;
    private ListAdapter mListAdapter;

    private View mListHeader;
    private View mListContainer;
    private View mLoadingContainer;
    /**
     * Tracks which container is showing so setListLoading can ignore repeated values; onCreateView
     * sets it to true to match the loading container it makes visible.
     */
    private boolean mLoading;

    private final Runnable mRequestListFocus = new Runnable() {
        public void run() {
            // The list may be missing when the layout has no list id, so the runnable does nothing
            // in that case.
            if (mAbsListView != null) {
                mAbsListView.focusableViewAvailable(mAbsListView);
            }
        }
    };

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The cast holds because this listener is only ever set on mAbsListView.
            onListItemClick((AbsListView) parent, v, position, id);
        }
    };

    /**
     * Must be overriden
     */
    abstract protected int getDefaultListItemLayoutId();


    /**
     * This method can be overriden.
     * By default, no section layout is defined.
     */
    protected int getDefaultListSectionLayoutId() {

        return 0;
    }


    /**
     * This method can be overriden.
     * By default, no list header layout is defined.
     */
    protected int getDefaultListHeaderLayoutId() {

        return 0;
    }


    // The item layout can be redefined for each instance
    public final int getListItemLayoutId() {

        Bundle args = getArguments();
        if (args != null) {

            // See if the layout is redefined for this instance
            int result = args.getInt("ListItemLayout");
            if (result != 0)
                return result;
        }

        // Return the default value
        return getDefaultListItemLayoutId();
    }


    // The section layout can be redefined for each instance
    public final int getListSectionLayoutId() {

        Bundle args = getArguments();
        if (args != null) {

            // See if the layout is redefined for this instance
            int result = args.getInt("ListSectionLayout");
            if (result != 0)
                return result;
        }

        // Return the default value
        return getDefaultListSectionLayoutId();
    }


    // The header layout can be redefined for each instance
    private final int getListHeaderLayoutId() {

        // Same lookup as the two methods above, but private because only onCreateView needs the
        // header layout.
        Bundle args = getArguments();
        if (args != null) {

            // See if the layout is redefined for this instance
            int result = args.getInt("ListHeaderLayout");
            if (result != 0)
                return result;
        }

        // Return the default value
        return getDefaultListHeaderLayoutId();
    }


    /**
     * Does nothing by default; in a ListView with a header, positions count the header, so the
     * first data row arrives as position 1.
     */
    public void onListItemClick(AbsListView absListView, View view, int position, long id) {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Null when the layout has no such view; every list method below checks for that.
        mAbsListView = (AbsListView) view.findViewById(R.id.tritonApp_listWidget_listView);

        if (mAbsListView != null) {

            mAbsListView.setOnItemClickListener(mOnItemClickListener);

            // Force items to be focusable even if inside the ListView
            if (mAbsListView instanceof ListView) {
                ListView lv = (ListView) mAbsListView;
                // Lets focusable children inside rows take focus instead of the row swallowing it.
                lv.setItemsCanFocus(true);
            }

            // Set the "empty view" if there's one
            View emptyView = view.findViewById(R.id.tritonApp_listWidget_view_empty);
            if (emptyView != null) {
                mAbsListView.setEmptyView(emptyView);
            }
        }

        // set the header list
        int headerLayoutId = getListHeaderLayoutId();
        // The instanceof test already excludes null; headers are added only for ListView because
        // addHeaderView belongs to ListView.
        if ((headerLayoutId != 0) && (mAbsListView != null) && (mAbsListView instanceof ListView)) {

            ListView lv = (ListView)mAbsListView;

            mListHeader = inflater.inflate(headerLayoutId, null);
            if (mListHeader != null) {
                // Adds the header only when the list has none yet, so a header already present is
                // not doubled.
                if (lv != null && lv.getHeaderViewsCount() <= 0) {
                    // Passing false for isSelectable keeps the header out of selection, so it is
                    // not reported through onListItemClick.
                    lv.addHeaderView(mListHeader, null, false);
                }
            }
        }

        // The list starts hidden and the loading view visible, without animation, so
        // setListLoading(false) later produces the first fade-in.
        mListContainer = view.findViewById(R.id.tritonApp_listWidget_view_listContainer);
        if (mListContainer != null) {
            mListContainer.setVisibility(View.GONE);
        }

        mLoadingContainer = view.findViewById(R.id.tritonApp_listWidget_view_loading);
        if (mLoadingContainer != null) {
            mLoadingContainer.setVisibility(View.VISIBLE);
        }
        mLoading = true;

        return view;
    }


    @Override
    public void onDestroyView() {

        // Remove the pending focus request
        mHandler.removeCallbacks(mRequestListFocus);

        // Remove the callback from the AbsListView
        if (mAbsListView != null) {
            // Detaches the listener so the list no longer calls back into this widget after its
            // view is gone.
            mAbsListView.setOnItemClickListener(null);
            mAbsListView = null;
        }

        mListHeader = null;
        mListContainer = null;
        mLoadingContainer = null;

        super.onDestroyView();
    }


    public AbsListView getAbsListView() {
        return mAbsListView;
    }


    public ListAdapter getListAdapter() {
        return mListAdapter;
    }


    public void setListAdapter(ListAdapter adapter) {

        // Compares identity: setting the same adapter again does not reset the list. When no list
        // exists yet, the adapter is only stored.
        if (mListAdapter != adapter) {
            mListAdapter = adapter;

            if (mAbsListView != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mAbsListView.setAdapter(adapter);
                }
                else {
                    // Before Honeycomb setAdapter exists only on the concrete classes, so
                    // subclasses other than ListView and GridView receive nothing.
                    if (mAbsListView instanceof ListView)
                        ((ListView) mAbsListView).setAdapter(adapter);
                    else if (mAbsListView instanceof GridView)
                        ((GridView) mAbsListView).setAdapter(adapter);
                }
            }
        }
    }


    public void setListLoading(boolean loading) {

        // A repeated value does nothing, so the fade animations are not restarted.
        if (mLoading != loading) {

            mLoading = loading;

            if (loading) {

                hideContainer(mListContainer);
                showContainer(mLoadingContainer);
            }
            else {

                hideContainer(mLoadingContainer);
                showContainer(mListContainer);

                // Force the "focusable view available" event on the list
                requestListFocus();
            }
        }
    }


    public int getListChoiceMode() {

        // Falls through to CHOICE_MODE_SINGLE when there is no list, for a pre-Honeycomb GridView,
        // or for an unhandled type if Assert.failUnhandledValue returns.
        if (mAbsListView != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                return mAbsListView.getChoiceMode();
            else {
                if (mAbsListView instanceof ListView)
                    return ((ListView)mAbsListView).getChoiceMode();
                else if (mAbsListView instanceof GridView)
                    Log.i(getTag(), "getChoiceMode() is not available for GridView on android 2.x");
                else
                    Assert.failUnhandledValue(getTag(), mAbsListView.getClass().getName());
            }
        }

        // Default value is CHOICE_MODE_SINGLE
        return ListView.CHOICE_MODE_SINGLE;
    }


    /**
     * With no list the requested mode is dropped, not saved for a later view.
     */
    public void setListChoiceMode(int choiceMode) {

        if (mAbsListView != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mAbsListView.setChoiceMode(choiceMode);
            else {
                if (mAbsListView instanceof ListView)
                    ((ListView) mAbsListView).setChoiceMode(choiceMode);
                else if (mAbsListView instanceof GridView)
                    Log.i(getTag(), "setChoiceMode() is not available for GridView on android 2.x");
                else
                    Assert.failUnhandledValue(getTag(), mAbsListView.getClass().getName());
            }
        }
    }


    protected void requestListFocus() {

        // Trigger the mRequestListFocus callback on the next message loop iteration.
        mHandler.post(mRequestListFocus);
    }


    /**
     * Clears every checked item; on pre-Honeycomb GridView it only logs.
     */
    public final void clearListSelection() {

        if (mAbsListView != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mAbsListView.clearChoices();
            else {
                if (mAbsListView instanceof ListView)
                    ((ListView)mAbsListView).clearChoices();
                else if (mAbsListView instanceof GridView)
                    Log.i(getTag(), "clearChoices() is not available for GridView on android 2.x");
                else
                    Assert.failUnhandledValue(getTag(), mAbsListView.getClass().getName());
            }
        }
    }


    /**
     * Set a given item as the current selection value.
     *
     * @param idx A zero-based index. If this value is < 0, the selection is cleared.
     */
    public final void setListSelectedIdx(int idx) {

        if (mAbsListView != null) {

            // Any negative index clears the selection, e.g. idx -1 behaves like
            // clearListSelection(); otherwise the item at idx is checked, which takes effect only
            // under a choice mode other than none.
            if (idx < 0)
                clearListSelection();
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    mAbsListView.setItemChecked(idx, true);
                else {
                    if (mAbsListView instanceof ListView)
                        ((ListView) mAbsListView).setItemChecked(idx, true);
                    else if (mAbsListView instanceof GridView)
                        Log.i(getTag(), "setItemChecked() is not available for GridView on android 2.x");
                    else
                        Assert.failUnhandledValue(getTag(), mAbsListView.getClass().getName());
                }
            }
        }
    }


    private void showContainer(View container) {

        if (container != null) {

            // Display with an animation
            Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            // The animation is started before the visibility change; both helpers ignore a null
            // container, so layouts without loading or list containers still work.
            container.startAnimation(anim);

            container.setVisibility(View.VISIBLE);
        }
    }


    private void hideContainer(View container) {

        if (container != null) {

            // Hide with an animation
            Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            // The view is set to GONE right after the fade-out is started, mirroring
            // showContainer.
            container.startAnimation(anim);

            container.setVisibility(View.GONE);
        }
    }
}
