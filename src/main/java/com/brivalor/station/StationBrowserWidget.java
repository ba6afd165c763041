/*
 * Hosts two nested widgets, a list of sort choices and a station list, and keeps them in step with
 * the chosen sort. onCreate builds the four sort options and keeps those meaningful for the
 * current stations. onActivityCreated then picks the saved or default sort, adds the nested
 * widgets or finds them again by their restored tags, hides the sort list and applies the sort.
 * The toggle button shows or hides the sort list; choosing a sort hides it again, and choosing a
 * station passes its Id to MainActivity. Subclasses supply the two nested widget classes.
 */
package com.brivalor.station;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivalor.BundleListWidget;
import com.brivalor.MainActivity;
import com.brivalor.R;
import com.brivalor.SortListWidget;
import com.brivalor.Widget;
import com.brivalor.data.SortBundle;
import com.brivalor.util.Assert;
import com.brivalor.util.LocationUtil;
import com.brivalor.view.OnCheckedChangeListener;
import com.brivalor.view.TdCheckable;

import java.util.ArrayList;

public abstract class StationBrowserWidget extends Widget implements BundleListWidget.OnListItemSelectedListener {
    /**
     * Filled only when onCreate runs without saved state, and not written to the saved state.
     */
    private ArrayList<Bundle> mSortBundleValidList = new ArrayList<Bundle>();
    private ArrayList<Bundle> mSortBundleFullList;

    /**
     * Sort currently applied; saved whole in instance state and by Id in SharedPreferences.
     */
    private Bundle mSortBundle;
    /**
     * Fragment tags used both to find the nested widgets and to tell which list a selection came
     * from.
     */
    private String mStationListTag;
    private String mSortListTag;
    private TextView mSortTextView;
    private TdCheckable mSortButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh create builds and filters the options; a restore reads back only the full list
        // and the current sort.
        if (savedInstanceState == null) {
            mSortBundleFullList = createSortBundleList();
            updateValidSortBundleList();
        } else {
            mSortBundleFullList = savedInstanceState.getParcelableArrayList("SortBundleList");
            mSortBundle = savedInstanceState.getBundle("SortBundle");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Get sort button
        mSortButton = (TdCheckable) view.findViewById(R.id.tritonApp_stationBrowser_toggleButton_sortBy);
        // The sort button is optional in the layout; without it this class never shows the sort
        // list.
        if (mSortButton != null) {
            mSortTextView = (TextView) view.findViewById(R.id.tritonApp_stationBrowser_textView_sortBy);

            mSortButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View view, boolean checked, boolean widgetUpdated) {
                    onSortButtonCheckedChanged(view, checked);
                }
            });
        }

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore the selected sorting
        if (mSortBundle == null) {
            // Must run before the nested widgets are created, because both receive mSortBundle as
            // their initial selection.
            mSortBundle = getFirstSortBundle();
        }

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        SortListWidget sortListWidget;

        // On first creation both widgets are added in one transaction; after recreation the
        // fragment manager has restored them, so only their tags are read back.
        if (savedInstanceState == null) {
            // Create sort list widget
            sortListWidget = createSortListWidget();
            mSortListTag = makeNestedWidgetTag(sortListWidget);
            ft.add(R.id.tritonApp_stationBrowser_viewGroup_sortList, sortListWidget, mSortListTag);

            // Create station list widget
            StationListWidget stationListWidget = createStationListWidget();
            mStationListTag = makeNestedWidgetTag(stationListWidget);
            ft.add(R.id.tritonApp_stationBrowser_viewGroup_stationList, stationListWidget, mStationListTag);
        } else {
            mSortListTag = savedInstanceState.getString("SortListTag");
            mStationListTag = savedInstanceState.getString("StationListTag");

            sortListWidget = findSortListWidget();
        }

        // Hide the sort list
        ft.hide(sortListWidget);
        ft.commit();

        // commit runs asynchronously, so on first creation the new widgets may not be found yet;
        // they already hold the sort from their arguments, and this call still updates the label.
        sortStations(mSortBundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBundle("SortBundle", mSortBundle);
        outState.putParcelableArrayList("SortBundleList", mSortBundleFullList);

        outState.putString("SortListTag", mSortListTag);
        outState.putString("StationListTag", mStationListTag);
    }


    @Override
    public void onDestroyView() {
        if (mSortButton != null) {
            mSortButton.setOnCheckedChangeListener(null);
            mSortButton = null;
        }
        mSortTextView = null;

        // Store the selected sorting
        SharedPreferences.Editor editor = getSharedPreferences(getActivity()).edit();
        // Needs a non-null mSortBundle. The preference file is named after this fragment's tag, so
        // widgets with different tags remember separate choices.
        editor.putString("SortId", mSortBundle.getString("Id"));
        editor.commit();

        super.onDestroyView();
    }


    @Override
    protected int getLabelId() {
        return R.string.tritonApp_stationList_label;
    }


    @Override
    public boolean shouldBeDisplayed(Bundle appConfig, Bundle stationBundle, Bundle settingsBundle) {
        boolean shouldBeDisplayed = false;

        if (appConfig != null) {
            ArrayList<Bundle> stationList = appConfig.getParcelableArrayList("Stations");
            // Shown only when the app config lists more than one station; a null config or list
            // hides it.
            shouldBeDisplayed = (stationList != null) && (stationList.size() > 1);
        }

        return shouldBeDisplayed;
    }


    @Override
    public void onListItemSelected(BundleListWidget listWidget, Bundle item, int position) {
        String tag = listWidget.getTag();

        // A null tag is ignored, and a tag matching neither nested widget is reported through
        // Assert.
        if (tag != null) {
            if (tag.equals(mSortListTag)) {
                setSortWidgetVisible(false);
                if (mSortButton != null) {
                    mSortButton.setChecked(false);
                }
                // Choosing a sort hides the list, unchecks the button and then applies the sort to
                // both nested widgets.
                sortStations(item);
            } else if (tag.equals(mStationListTag)) {
                String id = item.getString("Id");
                ((MainActivity)getActivity()).selectStation(id);
            } else {
                Assert.failUnhandledValue(getTag(), tag);
            }
        }
    }


    /**
     * Returns the widget containing all stations.
     *
     * @return null if it doesn't exist otherwise the widget reference.
     */
    public StationListWidget findStationListWidget() {
        return (StationListWidget) getChildFragmentManager().findFragmentByTag(mStationListTag);
    }


    /**
     * Returns the widget containing all sorting choices.
     *
     * @return null if it doesn't exist otherwise the widget reference.
     */
    public SortListWidget findSortListWidget() {
        return (SortListWidget) getChildFragmentManager().findFragmentByTag(mSortListTag);
    }


    /**
     * Creates the widget containing all sorting choices.
     */
    private SortListWidget createSortListWidget() {
        // Create nested list
        Bundle bundleArgs = new Bundle();
        bundleArgs.putString("Class", getSortListWidgetClass().getName());
        // The sort widget receives only the valid options, with the current sort preselected.
        bundleArgs.putParcelableArrayList("Bundles", mSortBundleValidList);
        bundleArgs.putBundle("SelectedItem", mSortBundle);
        Widget.normalize(bundleArgs);

        return (SortListWidget) Widget.instantiateFromBundle(getActivity(), bundleArgs);
    }


    /**
     * Creates the widget containing all stations.
     */
    private StationListWidget createStationListWidget() {
        MainActivity mainActivity = (MainActivity) getActivity();
        ArrayList<Bundle> stationList = mainActivity.getStationList();

        // Add embedded list
        Bundle bundleArgs = new Bundle();
        bundleArgs.putString("Class", getStationListWidgetClass().getName());
        bundleArgs.putParcelableArrayList("Bundles", stationList);
        // Requires MainActivity to have a selected station so that its Id can be preselected.
        bundleArgs.putString("SelectedItemId", mainActivity.getSelectedStation().getString("Id"));
        bundleArgs.putBundle("SortBundle", mSortBundle);
        Widget.normalize(bundleArgs);

        return (StationListWidget) Widget.instantiateFromBundle(getActivity(), bundleArgs);
    }


    protected void onSortButtonCheckedChanged(View view, boolean checked) {
        setSortWidgetVisible(checked);
    }


    private void updateSortButton(Bundle sortBundle) {
        Resources res = getResources();
        String label;

        if ((mSortTextView != null) && (res != null)) {
            // "Label" holds a string resource id, which is inserted into the sortedBy format
            // string. Nothing happens before the view exists or after onDestroyView clears the
            // text view.
            int sortLabelId = sortBundle.getInt("Label");
            String sortOrderLabel = res.getString(sortLabelId);
            label = res.getString(R.string.tritonApp_stationList_sortedBy, sortOrderLabel);
            mSortTextView.setText(label);
        }
    }


    private void setSortWidgetVisible(boolean visible) {
        // Show or hide the sort list
        SortListWidget sortListWidget = findSortListWidget();
        // Does nothing when the sort widget is not found; both branches use the fade transition.
        if (sortListWidget != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            if (visible) {
                ft.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.show(sortListWidget);
            } else {
                ft.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.hide(sortListWidget);
            }
            ft.commit();
        }
    }


    private SharedPreferences getSharedPreferences(Context context) {
        // Private preference file named after this fragment's tag.
        return context.getSharedPreferences(getTag(), Context.MODE_PRIVATE);
    }


    /**
     * Sort stations.
     */
    public void sortStations(Bundle sortBundle) {
        // Recorded first, so onSaveInstanceState and onDestroyView persist the latest choice even
        // when the nested widgets are absent.
        mSortBundle = sortBundle;

        updateSortButton(sortBundle);

        // Station list
        StationListWidget stationListWidget = findStationListWidget();
        if (stationListWidget != null) {
            stationListWidget.sortList(sortBundle);
        }

        // Sort list
        SortListWidget sortListWidget = findSortListWidget();
        if (sortListWidget != null) {
            sortListWidget.setSelectedItem(sortBundle);
        }
    }


    /**
     * Returns the valid sort matching the saved Id, otherwise "Name", otherwise null. An exact match
     * ends the scan; "Name" is only a fallback, so a saved "Genre" wins even though "Name" comes
     * first. Every bundle must have a non-null Id.
     */
    private Bundle getFirstSortBundle() {
        // Search for the previous selected sorting
        String previousSortId = getSharedPreferences(getActivity()).getString("SortId", null);
        Bundle firstBundle = null;
        // Search for the sort bundle with the specified Id
        for (Bundle sortBundle : mSortBundleValidList) {
            String sortId = sortBundle.getString("Id");
            if (sortId.equals(previousSortId)) {
                firstBundle = sortBundle;
                break;
            }
            // If not found, then we will use the default one
            if (sortId.equals("Name")) {
                firstBundle = sortBundle;
            }
        }
        return firstBundle;
    }


    private ArrayList<Bundle> createSortBundleList() {
        // The order Name, Genre, City, Coordinates carries into the valid list and sets the order
        // that getFirstSortBundle scans.
        ArrayList<Bundle> sortBundleList = new ArrayList<Bundle>();
        sortBundleList.add(createNameSortBundle());
        sortBundleList.add(createGenreSortBundle());
        sortBundleList.add(createLocationNameSortBundle());
        sortBundleList.add(createDistanceSortBundle());
        return sortBundleList;
    }


    private Bundle createNameSortBundle() {
        // Create "Sort by name"
        Bundle sortBundle = new Bundle();
        sortBundle.putString("Id", "Name");
        sortBundle.putInt("Label", R.string.tritonApp_stationList_sortItemLabel_name);
        SortBundle.normalize(sortBundle);
        return sortBundle;
    }


    private Bundle createGenreSortBundle() {
        // Create "Sort by genre"
        Bundle sortBundle = new Bundle();
        sortBundle.putString("Id", "Genre");
        sortBundle.putInt("Label", R.string.tritonApp_stationList_sortItemLabel_genre);
        SortBundle.normalize(sortBundle);
        return sortBundle;
    }


    private Bundle createLocationNameSortBundle() {
        // Create "Sort by location"
        Bundle sortBundle = new Bundle();
        sortBundle.putString("Id", "City");
        sortBundle.putInt("Label", R.string.tritonApp_stationList_sortItemLabel_location);
        SortBundle.normalize(sortBundle);
        return sortBundle;
    }


    /**
     * Create the distance sort bundle.
     */
    protected Bundle createDistanceSortBundle() {
        // Create "Sort by distance"
        Bundle sortBundle = new Bundle();
        // The Id equals the station key "Coordinates" that hasMultipleLocations reads, and
        // hasMultipleValues matches on this Id.
        sortBundle.putString("Id", "Coordinates");
        sortBundle.putInt("Label", R.string.tritonApp_stationList_sortItemLabel_distance);
        SortBundle.normalize(sortBundle);
        return sortBundle;
    }


    /**
     * Update the "valid" sort bundle list. That list must exclude the "by genre" or "distance", when
     * not significant.
     */
    private void updateValidSortBundleList() {
        // Cleared first, so repeated calls do not add duplicates.
        mSortBundleValidList.clear();

        for (Bundle sortBundle : mSortBundleFullList) {
            if (hasMultipleValues(sortBundle)) {
                mSortBundleValidList.add(sortBundle);
            }
        }
    }


    /**
     * Returns true if a sort bundle has multiple values.
     */
    private boolean hasMultipleValues(Bundle sortBundle) {
        // "Name" is always kept. "City" needs two stations with different coordinates,
        // "Coordinates" also needs a last known device location, and "Genre" needs two differing
        // genres. A null bundle or Id gives false, and an unknown Id is reported through Assert
        // and excluded.
        boolean hasMultipleValues = false;

        if (sortBundle != null) {
            boolean multipleLocations = hasMultipleLocations();

            String id = sortBundle.getString("Id");
            if (id != null) {
                if (id.equals("Coordinates")) {
                    hasMultipleValues = multipleLocations && isLocationKnown();
                } else if (id.equals("Genre")) {
                    hasMultipleValues = hasMultipleGenres();
                } else if (id.equals("City")) {
                    hasMultipleValues = multipleLocations;
                } else if (id.equals("Name")) {
                    hasMultipleValues = true;
                } else {
                    Assert.failUnhandledValue(getTag(), id);
                }
            }
        }

        return hasMultipleValues;
    }


    /**
     * Return true if the location is known.
     */
    private boolean isLocationKnown() {
        return LocationUtil.getLastKnownLocation(getActivity()) != null;
    }


    private boolean hasMultipleGenres() {
        MainActivity mainActivity = (MainActivity) getActivity();
        ArrayList<Bundle> stationList = mainActivity.getStationList();

        String prevGenre = null;

        // Each genre is compared with the last genre seen before it, so stations without a genre
        // are passed over. Returns true once two genres differ.
        for (Bundle station : stationList) {
            // Example: genres Rock, none, Rock give false; adding Jazz gives true when Jazz is
            // compared with the last seen Rock.
            String genre = station.getString("Genre");
            if ((prevGenre != null) && (genre != null) && !prevGenre.equals(genre)) {
                return true;
            }

            if (genre != null)
                prevGenre = genre;
        }

        return false;
    }


    /**
     * Returns true if at least 2 stations have different coordinates. This means that "distance" must be available.
     */
    private boolean hasMultipleLocations() {
        MainActivity mainActivity = (MainActivity) getActivity();
        ArrayList<Bundle> stationList = mainActivity.getStationList();

        double[] prevCoord = null;

        for (Bundle station : stationList) {
            double[] coord = station.getDoubleArray("Coordinates");
            // Compares with the last station seen that has coordinates. Each array must hold at
            // least two values, [0] and [1].
            if ((prevCoord != null) && (coord != null) && ((prevCoord[0] != coord[0]) || (prevCoord[1] != coord[1]))) {
                return true;
            }

            if (coord != null)
                prevCoord = coord;
        }

        return false;
    }


    /**
     * Return the SortListWidget subclass.
     */
    protected abstract Class<? extends SortListWidget> getSortListWidgetClass();


    /**
     * Return the StationListWidget subclass.
     */
    protected abstract Class<? extends StationListWidget> getStationListWidgetClass();
}
