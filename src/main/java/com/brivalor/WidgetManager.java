package com.brivalor;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.brivalor.util.StringUtil;

import java.util.ArrayList;

/**
 * Holds the argument Bundles of a list of widgets and the index of the selected one, and notifies
 * listeners when the list or the selection changes.
 */
public class WidgetManager
{
    private final String TAG = WidgetManager.class.getSimpleName();

    private Context mContext;

    /**
     * -1 means nothing is selected. The index is not checked against the list, so readers such as
     * getSelectedWidget() treat any out-of-range value as no selection.
     */
    private int mSelectedWidgetIdx = -1;
    private ArrayList<Bundle> mWidgetList = new ArrayList<>();

    // Listeners
    private ArrayList<OnWidgetListChangedListener> mOnWidgetListChangedListeners;
    private ArrayList<OnWidgetSelectedListener> mOnWidgetSelectedListeners;


    // Event listener interfaces
    public interface OnWidgetSelectedListener
    {
        void onWidgetSelected(WidgetManager widgetManager, Bundle widgetArgs, int idx);
    }

    public interface OnWidgetListChangedListener
    {
        void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> widgetArgsList);
    }


    /**
     * Setup all default widget arguments if required.
     * @param context Context instance used to instantiate a valid widget to get its default values.
     * @param widgetArgs Widget arguments
     */
    public static void normalizeWidget(Context context, Bundle widgetArgs)
    {
        if (widgetArgs != null)
        {
            // A label and layout must be provided, if it's not the case, a valid fragment instance is used to get the default values.
            int label = widgetArgs.getInt("Label");
            int layout = widgetArgs.getInt("Layout");

            // Bundle.getInt() returns 0 for a missing key, so 0 means "not set". A widget is only
            // instantiated when a value is missing, and values already set are kept.
            if ((label == 0) || (layout == 0))
            {
                Widget widget = Widget.instantiateFromBundle(context, widgetArgs);

                if (widget != null)
                {
                    if (label == 0)
                    {
                        label = widget.getLabelId();
                        widgetArgs.putInt("Label", label);
                    }

                    if (layout == 0)
                    {
                        layout = widget.getLayoutId();
                        widgetArgs.putInt("Layout", layout);
                    }
                }
            }

            // Normalize the other arguments
            Widget.normalize(widgetArgs);
        }
    }


    /**
     * WidgetManager constructor
     * @param context Context
     * @param savedInstanceState Save instance provided by the onSaveInstanceState callback
     */
    public WidgetManager(Context context, Bundle savedInstanceState)
    {
        mContext = context;

        if (savedInstanceState != null && savedInstanceState.containsKey("WidgetArgsArrayList"))
        {
            // The restored list replaces the empty default list, and the saved index comes back
            // with it. A state saved without a list keeps the empty default list.
            mWidgetList = savedInstanceState.getParcelableArrayList("WidgetArgsArrayList");
            mSelectedWidgetIdx = savedInstanceState.getInt("SelectedWidgetIdx");
        }
    }


    /**
     * Save the instance state (e.g. the widget list and the selected widget index).
     * @param outState Save instance provided by the onSaveInstanceState callback.
     */
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putParcelableArrayList("WidgetArgsArrayList", mWidgetList);
        outState.putInt("SelectedWidgetIdx", mSelectedWidgetIdx);
    }


    protected void release()
    {
        if (mOnWidgetSelectedListeners != null)
        {
            mOnWidgetSelectedListeners.clear();
            mOnWidgetSelectedListeners = null;
        }

        if (mOnWidgetListChangedListeners != null)
        {
            mOnWidgetListChangedListeners.clear();
            mOnWidgetListChangedListeners = null;
        }

        mContext = null;
    }


    //region Widget list
    //-----------------------------------------

    /**
     * Get the widget list
     * @return List of configuration structures (Bundle).
     */
    public ArrayList<Bundle> getWidgetList()
    {
        // This returns the live list, not a copy. Changes made through it reach no listener.
        return mWidgetList;
    }


    /**
     * Set the widget list. If a widget is selected, a new selection will be found using its id.
     * @param widgetArgsList Arraylist of widget configuration structure (Bundle).
     */
    public void setWidgetList(ArrayList<Bundle> widgetArgsList)
    {
        // If a widget was selected, find a selection by ID in the new list
        String prevSelectedId = null;
        // The previous selection is read before the list is cleared, because afterwards
        // getSelectedWidget() would return null.
        Bundle prevSelectedWidgetArgs = getSelectedWidget();

        if (prevSelectedWidgetArgs != null)
            prevSelectedId = prevSelectedWidgetArgs.getString("Id");

        // The same list object is reused, so references already handed out by getWidgetList() see
        // the new content. The live list itself is copied before it is cleared.
        if (widgetArgsList == mWidgetList)
            widgetArgsList = new ArrayList<>(mWidgetList);
        mWidgetList.clear();

        if (widgetArgsList != null)
        {
            for (Bundle widgetArgs : widgetArgsList)
            {
	            // Each caller Bundle is normalized in place and stored as is.
	            normalizeWidget(mContext, widgetArgs);
                mWidgetList.add(widgetArgs);
            }
        }

        // Listeners hear of the new list before any reselection, so the pager adapter already
        // knows the new count when the selection event arrives.
        notifyWidgetListChanged();

        // Is the same widget selected again ?
        int widgetIdx = getWidgetIdxWithId(prevSelectedId);
        // If the old ID is gone, the old index is kept unchanged. If the widget ends up at the
        // same index, selectWidgetByIdx() fires no event.
        if ((widgetIdx >= 0) && (widgetIdx < getWidgetCount()))
            selectWidgetByIdx(widgetIdx);
    }


    private void notifyWidgetListChanged()
    {
        if ((mOnWidgetListChangedListeners != null) && !mOnWidgetListChangedListeners.isEmpty())
        {
            // Listeners are called on a snapshot, so adding or removing listeners during dispatch
            // does not change who is called in this round.
            ArrayList<OnWidgetListChangedListener> listeners = (ArrayList<OnWidgetListChangedListener>) mOnWidgetListChangedListeners.clone();

            // listener.onWidgetListChanged() may end up calling removeOnWidgetListChangedListener().
            // Use a loop counter in order to prevent a ConcurrentModificationException
            final int COUNT = listeners.size();

            for (int i = 0; i < COUNT; i += 1)
            {
                OnWidgetListChangedListener listener = listeners.get(i);
                listener.onWidgetListChanged(this, mWidgetList);
            }
        }
    }
    //-----------------------------------------
    //endregion


    //region Widget selection listener
    //-----------------------------------------

    public void addOnWidgetSelectedListener(OnWidgetSelectedListener listener)
    {
        if (mOnWidgetSelectedListeners == null)
            mOnWidgetSelectedListeners = new ArrayList<>();

        // Duplicate registrations are ignored, so each listener is called once per event.
        if (!mOnWidgetSelectedListeners.contains(listener))
            mOnWidgetSelectedListeners.add(listener);
    }


    public void removeOnWidgetSelectedListener(OnWidgetSelectedListener listener)
    {
        if (mOnWidgetSelectedListeners != null)
            mOnWidgetSelectedListeners.remove(listener);
    }


    private void notifyWidgetSelected()
    {
        if ((mOnWidgetSelectedListeners != null) && !mOnWidgetSelectedListeners.isEmpty())
        {
            ArrayList<OnWidgetSelectedListener> listeners = (ArrayList<OnWidgetSelectedListener>) mOnWidgetSelectedListeners.clone();

            // This may be null when the index is out of range. Listeners still receive the raw
            // index.
            Bundle widgetArgs = getSelectedWidget();

            // listener.onWidgetSelected() may end up calling removeOnWidgetSelectedListener().
            // Use a loop counter in order to prevent a ConcurrentModificationException
            final int COUNT = listeners.size();

            for (int i = 0; i < COUNT; i += 1)
            {
                OnWidgetSelectedListener listener = listeners.get(i);
                listener.onWidgetSelected(this, widgetArgs, mSelectedWidgetIdx);
            }
        }
    }
    //-----------------------------------------
    //endregion


    //region OnWidgetListChangedListener
    //-----------------------------------------

    public void addOnWidgetListChangedListener(OnWidgetListChangedListener listener)
    {
        if (mOnWidgetListChangedListeners == null)
            mOnWidgetListChangedListeners = new ArrayList<>();

        if (!mOnWidgetListChangedListeners.contains(listener))
            mOnWidgetListChangedListeners.add(listener);
    }


    public void removeOnWidgetListChangedListener(OnWidgetListChangedListener listener)
    {
        if (mOnWidgetListChangedListeners != null)
            mOnWidgetListChangedListeners.remove(listener);
    }
    //-----------------------------------------
    //endregion


    //region Selection methods
    //-----------------------------------------
    public int getWidgetCount()
    {
        return mWidgetList.size();
    }


    public Bundle getSelectedWidget()
    {
        return ((mSelectedWidgetIdx >= 0) && (mSelectedWidgetIdx < mWidgetList.size())?mWidgetList.get(mSelectedWidgetIdx):null);
    }


    public int getWidgetIdx()
    {
        return mSelectedWidgetIdx;
    }


    public void selectWidgetById(String id)
    {
        int idx = getWidgetIdxWithId(id);

        if (idx >= 0)
            selectWidgetByIdx(idx);
        else
            Log.w(TAG, "No widget found with ID: " + id);
    }


    public void selectWidgetByIdx(int idx)
    {
        // Reselecting the current index fires no event. This is what stops the pager and manager
        // from notifying each other in a loop. No range check is done here.
        if (mSelectedWidgetIdx != idx)
        {
            mSelectedWidgetIdx = idx;
            notifyWidgetSelected();
        }
    }


    public void selectWidgetByClassName(String widgetClassName)
    {
        int idx = getFirstWidgetIdxWithClassName(widgetClassName);

        if (idx >= 0)
            selectWidgetByIdx(idx);
        else
            Log.w(TAG, "No widget found with classname: " + widgetClassName);
    }


    public Bundle getWidgetAtIdx(int idx)
    {
        return ((idx >= 0) && (idx < mWidgetList.size()) ? mWidgetList.get(idx) : null);
    }


    public int getWidgetIdxWithId(String id)
    {
        // A null or empty ID never matches. With duplicate IDs, the first one wins.
        if (!StringUtil.isNullOrEmpty(id))
        {
            final int COUNT = mWidgetList.size();
            for (int i = 0; i < COUNT; i += 1)
            {
                String iterId = mWidgetList.get(i).getString("Id");

                if (id.equals(iterId))
                    return i;
            }
        }

        return -1;
    }


    /**
     * Only the first widget of a class is found. Later widgets of the same class are unreachable
     * by class name.
     */
    public int getFirstWidgetIdxWithClassName(String className)
    {
        if (!StringUtil.isNullOrEmpty(className))
        {
            final int COUNT = mWidgetList.size();
            for (int i = 0; i < COUNT; i += 1)
            {
                String iterClassName = mWidgetList.get(i).getString("Class");

                if (className.equals(iterClassName))
                    return i;
            }
        }

        return -1;
    }
    //-----------------------------------------
    //endregion
}
