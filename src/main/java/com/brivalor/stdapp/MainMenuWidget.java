/*
 * Builds the navigation drawer menu and the alarm, sleep and favorite controls shown with it.
 * updateMenuItems rebuilds the list from the activity's selected station (a name section, its
 * widgets and its links), then adds the app-wide widgets. MainMenuAdapter inflates a different row
 * for each MainMenuViewType. Each lifecycle callback calls per-feature helpers (favorite, alarm,
 * sleep, alarm settings, main list) in a fixed order, and the matching destroy helpers remove the
 * receivers and listeners those helpers added. Alarm and sleep state are cached as Bundles, saved
 * across recreation and resynced from broadcasts; together they decide whether the alarm settings
 * area is shown.
 */
package com.brivalor.stdapp;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.brivalor.BundleListWidget;
import com.brivalor.Widget;
import com.brivalor.WidgetManager;
import com.brivalor.adapter.BundleArrayAdapter;
import com.brivalor.alarm.AlarmService;
import com.brivalor.alarm.SleepService;
import com.brivalor.station.StationBundle;
import com.brivalor.station.StationViewHolder;
import com.brivalor.util.Assert;
import com.brivalor.util.ResultReceiverWrapper;
import com.brivalor.util.StringUtil;
import com.brivalor.view.OnCheckedChangeListener;
import com.brivalor.view.TdCompoundImageButton;
import com.brivalor.viewholder.LinkViewHolder;
import com.brivalor.viewholder.ListSectionViewHolder;
import com.brivalor.viewholder.ViewHolder;
import com.brivalor.viewholder.WidgetViewHolder;

import java.util.ArrayList;

/**
 * Listens to the WidgetManager so that widget list changes and selections made elsewhere refresh
 * this menu and its highlighted row.
 */
public class MainMenuWidget extends BundleListWidget implements WidgetManager.OnWidgetListChangedListener, WidgetManager.OnWidgetSelectedListener {

    /**
     * Hidden when the selected station has no callsign; see updateActionBarVisibility.
     */
    private View mActionBar;

    /**
     * The button opens AlarmWidget, while the container and frame are shown only when the alarm or
     * sleep is on.
     */
    private View mAlarmSettingsButton;
    private View mAlarmSettingsContainer;
    private View mAlarmSettingsFrame;

    /**
     * Receives ALARM_UPDATED broadcasts. mAlarmExtras keeps the last extras received or restored,
     * and a null value reads as disabled.
     */
    private BroadcastReceiver mAlarmReceiver;
    private Bundle mAlarmExtras;
    private TdCompoundImageButton mAlarmEnabledButton;

    /**
     * The sleep receiver is created anew in each onActivityCreatedSleep and nulled on view
     * teardown. mSleepExtras holds the last state reported by SleepService.
     */
    private TdCompoundImageButton mSleepEnabledButton;
    private BroadcastReceiver mSleepBroadcastReceiver;
    private Bundle mSleepExtras;

    /**
     * The favorite receiver is rebuilt on every activity creation. The holder is bound to the
     * whole content view and is nulled when the view is destroyed.
     */
    private BroadcastReceiver mFavoriteReceiver;
    private StationViewHolder mStationViewHolder;

    /**
     * Created once with the fragment and registered again in every onActivityCreatedMainList, so
     * it outlives view destruction. A station update only rebuilds the list.
     */
    private BroadcastReceiver mStationUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMenuItems();
        }
    };

    /**
     * Builds the receivers that are registered and unregistered with the view but kept for the
     * fragment's whole lifetime.
     */
    public MainMenuWidget() {

        mAlarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onAlarmExtraUpdated(intent.getExtras());
            }
        };

        mStationChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The holder is null after the view is destroyed, so a late broadcast refreshes
                // only the rest of the menu.
                if (mStationViewHolder != null) {
                    Bundle station = intent.getBundleExtra("com.brivalor.intent.extra.STATION");
                    mStationViewHolder.update(station);
                }

                // Rebuilding the list also rebinds the station holder from the activity's selected
                // station, through updateFavoriteButtonVisibility.
                updateMenuItems();
                updateActionBarVisibility();
                refreshAlarmSettingsVisibility();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        // Every view is looked up here before any onActivityCreated helper runs. Those helpers
        // call refreshAlarmSettingsVisibility and updateMenuItems, which read these views.
        onCreateViewFavorite(contentView, savedInstanceState);
        onCreateViewAlarm(contentView, savedInstanceState);
        onCreateViewSleep(contentView, savedInstanceState);
        onCreateViewAlarmSettings(contentView, savedInstanceState);
        onCreateViewMainList(contentView, savedInstanceState);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The alarm and sleep helpers apply saved or current state to views created in
        // onCreateView. The main list runs last, once the favorite holder and toggles are ready.
        onActivityCreatedFavorite(savedInstanceState);
        onActivityCreatedAlarm(savedInstanceState);
        onActivityCreatedSleep(savedInstanceState);
        onActivityCreatedAlarmSettings(savedInstanceState);
        onActivityCreatedMainList(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores AlarmExtras, SleepExtras and AlarmSettingsButtonVisibility. The favorite and main
        // list helpers save nothing.
        onSaveInstanceStateFavorite(outState);
        onSaveInstanceStateAlarm(outState);
        onSaveInstanceStateSleep(outState);
        onSaveInstanceStateAlarmSettings(outState);
        onSaveInstanceStateMainList(outState);
    }

    @Override
    public void onDestroyView() {
        // Each helper unregisters its receivers and listeners before the base view teardown,
        // mirroring the creation order.
        onDestroyViewFavorite();
        onDestroyViewAlarm();
        onDestroyViewSleep();
        onDestroyViewAlarmSettings();
        onDestroyViewMainList();
        super.onDestroyView();
    }

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_mainmenu;
    }

    @Override
    protected int getLabelId() {
        return R.string.tritonApp_mainMenu_label;
    }

    @Override
    public void onWidgetListChanged(WidgetManager widgetManager, ArrayList<Bundle> newWidgetBundleList) {
        updateMenuItems();
    }

    @Override
    public void onWidgetSelected(WidgetManager widgetManager, Bundle widgetArgs, int widgetPosition) {
        updateSelectedWidget();
        ((MainActivity) getActivity()).closeDrawerMenu();
    }

    @Override
    protected BundleArrayAdapter createBundleArrayAdapter(Context context, int layoutResourceId, ArrayList<Bundle> items) {
        return new MainMenuAdapter(context, layoutResourceId, items);
    }

    @Override
    protected int getDefaultListItemLayoutId() {
        // There is no default row layout, because MainMenuAdapter.getView inflates a layout for
        // each row type.
        return 0;
    }

    @Override
    public void onListItemClick(AbsListView listView, View view, int position, Bundle menuItemBundle) {
        // The type was written into the Bundle as MainMenuViewType while the list was built.
        int itemType = getMenuItemType(menuItemBundle);
        switch (itemType) {
            case ViewType.ITEM_APP_WIDGET:
            case ViewType.ITEM_STATION_WIDGET:
                // Station and app widgets are both selected through the WidgetManager, by Id or by
                // class name.
                setActiveWidget(menuItemBundle);
                break;

            case ViewType.ITEM_STATION_LINK:
                // The link Uri is opened with a plain ACTION_VIEW intent. If no app handles it,
                // the exception is swallowed.
                Uri uri = (Uri) menuItemBundle.getParcelable("Uri");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    // No app opens this link
                }

                // The list is rebuilt whether or not an app opened the link.
                updateMenuItems();
                break;

            // Section headers are disabled in the adapter. If a click still arrives it does
            // nothing, and the drawer is closed below as usual.
            case ViewType.ITEM_SECTION:
                break;

            default:
                // For an unknown type, it asserts and then still falls through to close the
                // drawer.
                Assert.failUnhandledValue(getTag(), itemType);
                break;
        }

        ((MainActivity) getActivity()).closeDrawerMenu();
    }

    //--- Main menu ------------------------------------------------------------------------------
    private void onCreateViewMainList(View contentView, Bundle savedInstanceState) {
    }

    /**
     * Fills the list before subscribing, so the first content does not wait for a change event.
     */
    private void onActivityCreatedMainList(Bundle savedInstanceState) {

        updateMenuItems();

        // Without a manager the listeners are simply not added; onDestroyViewMainList checks for
        // null the same way before removing them.
        WidgetManager widgetManager = ((MainActivity) getActivity()).getWidgetManager();
        if (widgetManager != null) {
            widgetManager.addOnWidgetListChangedListener(this);
            widgetManager.addOnWidgetSelectedListener(this);
        }

        // Update the list if the station is updated
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.action.STATION_UPDATED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStationUpdatedReceiver, intentFilter);
    }

    private void onSaveInstanceStateMainList(Bundle outState) {
    }

    private void onDestroyViewMainList() {
        WidgetManager widgetManager = ((MainActivity) getActivity()).getWidgetManager();
        if (widgetManager != null) {
            widgetManager.removeOnWidgetSelectedListener(this);
            widgetManager.removeOnWidgetListChangedListener(this);
        }

        if (mStationUpdatedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationUpdatedReceiver);
        }
    }

    /**
     * Starts from an empty list on every call and adds rows in a fixed order: station-name
     * section, station widgets, station links, then app-wide widgets. For example, a named station
     * with two displayable widgets and one link, plus three displayable app widgets, gives seven
     * rows: 1 section, 2 widgets, 1 link and 3 app widgets. The type key is written into the
     * source Bundles themselves.
     */
    private void updateMenuItems() {
        ArrayList<Bundle> menuItems = new ArrayList<>();

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {

            // Fill the menu with the station info (if available)
            Bundle station = activity.getSelectedStation();
            if (station != null) {
                // Name
                String stationName = station.getString("Name");
                // A station without a name gets no section row, but its widgets and links still
                // follow.
                if (!StringUtil.isNullOrEmpty(stationName)) {
                    Bundle item = new Bundle();
                    item.putString("Text1", stationName);
                    item.putInt("MainMenuViewType", ViewType.ITEM_SECTION);     // Mark this menu item as a section.
                    menuItems.add(item);
                }

                // Station Widgets
                ArrayList<Bundle> stWidgets = station.getParcelableArrayList("Widgets");
                addActiveWidgetsToMenuItems(stWidgets, menuItems, ViewType.ITEM_STATION_WIDGET);

                // Links
                ArrayList<Bundle> stLinks = station.getParcelableArrayList("Links");
                if (stLinks != null) {
                    for (Bundle link : stLinks) {
                        // The key is stored on the station's own link Bundle, which is then used
                        // directly as the row.
                        link.putInt("MainMenuViewType", ViewType.ITEM_STATION_LINK);   // Mark this menu item as a station link.
                        menuItems.add(link);
                    }
                }
            }
        }

        // Application widgets after the station info
        Bundle appConfig = activity.getAppConfig();
        // App-wide widgets are added after any station rows, whether or not a station is selected.
        if (appConfig != null) {

            // Widgets common to all stations
            ArrayList<Bundle> appWidgets = appConfig.getParcelableArrayList("Widgets");
            addActiveWidgetsToMenuItems(appWidgets, menuItems, ViewType.ITEM_APP_WIDGET);
        }

        // Replaces the adapter items, then highlights the selected widget again and refreshes the
        // favorite toggle, because the selected station may have changed.
        setItems(menuItems);
        updateSelectedWidget();
        updateFavoriteButtonVisibility();
    }

    /**
     * Highlights the Bundle that the WidgetManager reports as selected. Without a manager the
     * highlight is left unchanged.
     */
    private void updateSelectedWidget() {
        WidgetManager widgetManager = ((MainActivity) getActivity()).getWidgetManager();
        if (widgetManager != null) {
            Bundle selectedWidget = widgetManager.getSelectedWidget();
            setSelectedItem(selectedWidget);
        }
    }

    /**
     * Each widget is instantiated only to ask shouldBeDisplayed, given the app config, the
     * selected station and the widget's own args. A widget that cannot be instantiated is logged
     * by its Class and skipped. A null list adds nothing.
     */
    private void addActiveWidgetsToMenuItems(ArrayList<Bundle> widgets, ArrayList<Bundle> menuItems, int widgetType) {
        Bundle appConfig = ((MainActivity) getActivity()).getAppConfig();
        Bundle station = ((MainActivity) getActivity()).getSelectedStation();

        if (widgets != null) {
            for (Bundle widgetArgs : widgets) {
                Widget widget = Widget.instantiateFromBundle(getActivity(), widgetArgs);

                if (widget == null) {
                    Log.w(getTag(), "Unable to instantiate widget: " + widgetArgs.getString("Class"));
                } else if (widget.shouldBeDisplayed(appConfig, station, widgetArgs)) {
                    widgetArgs.putInt("MainMenuViewType", widgetType); // Keep the widget type
                    menuItems.add(widgetArgs);
                }
            }
        }
    }

    /**
     * Selects by class name only; the alarm settings button uses this to open AlarmWidget.
     */
    private void setActiveWidget(String className) {
        WidgetManager widgetManager = ((MainActivity) getActivity()).getWidgetManager();
        if (widgetManager != null) {
            widgetManager.selectWidgetByClassName(className);
        }
    }

    /**
     * The Id is tried first. The Class name is used only when StringUtil.isNullOrEmpty reports the
     * Id as missing.
     */
    private void setActiveWidget(Bundle widgetArgs) {
        WidgetManager widgetManager = ((MainActivity) getActivity()).getWidgetManager();
        if (widgetManager != null) {

            String id = widgetArgs.getString("Id");
            if (!StringUtil.isNullOrEmpty(id)) {
                widgetManager.selectWidgetById(id);
            } else {
                String className = widgetArgs.getString("Class");
                widgetManager.selectWidgetByClassName(className);
            }
        }
    }

    //--- Main menu adapter ----------------------------------------------------------------------
    class ViewType {
        /**
         * These values must stay within 0 to 3, because getViewTypeCount returns 4 and ListView
         * expects types below that count. 0 is also what Bundle.getInt returns when
         * MainMenuViewType is absent.
         */
        private static final int ITEM_APP_WIDGET = 0;
        private static final int ITEM_SECTION = 1;
        private static final int ITEM_STATION_WIDGET = 2;
        private static final int ITEM_STATION_LINK = 3;
    }

    /**
     * A Bundle without the key reads as 0, so an untagged row is treated as an app widget. A null
     * Bundle asserts and returns -1.
     */
    private static int getMenuItemType(Bundle menuItemBundle) {
        int type;

        if (menuItemBundle == null) {
            Assert.fail();
            type = -1;
        } else {
            type = menuItemBundle.getInt("MainMenuViewType");
        }

        return type;
    }

    /**
     * Row views depend on MainMenuViewType. Each type has its own layout and holder class, and the
     * holders are reused through the view tag.
     */
    @SuppressWarnings("unused")
    public class MainMenuAdapter extends BundleArrayAdapter {

        public MainMenuAdapter(Context context, int resource, ArrayList<Bundle> items) {
            super(context, resource, items);
        }

        @Override
        protected ViewHolder createItemViewHolder(View view) {
            // getView below creates holders for each row type itself, so this path only asserts.
            Assert.fail(TAG);
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            return getMenuItemType((Bundle) getItem(position));
        }

        @Override
        public int getViewTypeCount() {
            // Equals the number of ViewType values, so ListView keeps a separate recycling pool
            // for each type.
            return 4;
        }

        @Override
        public boolean isEnabled(int position) {
            boolean result;

            // Only section headers return false, so they are not clickable rows.
            switch (getItemViewType(position)) {
                case ViewType.ITEM_APP_WIDGET:
                    result = true;
                    break;

                case ViewType.ITEM_SECTION:
                    result = false;
                    break;

                case ViewType.ITEM_STATION_LINK:
                    result = true;
                    break;

                case ViewType.ITEM_STATION_WIDGET:
                    result = true;
                    break;

                default:
                    Assert.failUnhandledValue(MainMenuWidget.this.getTag(), getItemViewType(position));
                    result = true;
                    break;
            }

            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bundle dataBundle = (Bundle) getItem(position);
            View itemView = convertView;
            ViewHolder viewHolder;

            // A recycled view already holds a matching holder, since ListView only passes back
            // convertViews of the same view type.
            if (itemView == null) {
                switch (getItemViewType(position)) {
                    case ViewType.ITEM_APP_WIDGET:
                        itemView = getInflater().inflate(R.layout.stdapp_mainmenu_item_app_widget, parent, false);
                        viewHolder = new WidgetViewHolder(itemView, getBitmapMemoryCache());
                        break;

                    case ViewType.ITEM_SECTION:
                        itemView = getInflater().inflate(R.layout.stdapp_mainmenu_item_app_section, parent, false);
                        viewHolder = new ListSectionViewHolder(itemView, getBitmapMemoryCache());
                        break;

                    case ViewType.ITEM_STATION_WIDGET:
                        itemView = getInflater().inflate(R.layout.stdapp_mainmenu_item_station_widget, parent, false);
                        viewHolder = new WidgetViewHolder(itemView, getBitmapMemoryCache());
                        break;

                    case ViewType.ITEM_STATION_LINK:
                        itemView = getInflater().inflate(R.layout.stdapp_mainmenu_item_station_link, parent, false);
                        viewHolder = new LinkViewHolder(itemView, getBitmapMemoryCache());
                        break;

                    default:
                        Assert.failUnhandledValue(MainMenuWidget.this.getTag(), getItemViewType(position));
                        // For an unknown type, it asserts and returns no view.
                        return null;
                }

                viewHolder.setOnSelectClickListener(getOnItemClickListener());
                // The holder is kept in the tag so that recycled rows skip inflation and the
                // holder setup.
                itemView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) itemView.getTag();
            }

            // New and recycled rows are both bound to the Bundle at this position.
            viewHolder.update(dataBundle);
            return itemView;
        }
    }

    //--- Favorite -------------------------------------------------------------------------------
    private void onCreateViewFavorite(View contentView, Bundle savedInstanceState) {
        // Bound to the whole content view, with null as the second argument, whereas list row
        // holders receive the bitmap cache.
        mStationViewHolder = new StationViewHolder(contentView, null);
        updateFavoriteButtonVisibility();
    }

    private void onActivityCreatedFavorite(Bundle savedInstanceState) {
        registerFavoriteReceiver();
    }

    private void onSaveInstanceStateFavorite(Bundle outState) {
    }

    /**
     * Each part is nulled after cleanup, so a repeated teardown skips it.
     */
    private void onDestroyViewFavorite() {

        if (mFavoriteReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFavoriteReceiver);
            mFavoriteReceiver = null;
        }

        if (mStationViewHolder != null) {
            mStationViewHolder.release();
            mStationViewHolder = null;
        }
    }

    /**
     * A new receiver is built on each call. It updates the holder only when the broadcast station
     * equals the selected one according to StationBundle.equals.
     */
    private void registerFavoriteReceiver() {
        mFavoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (mStationViewHolder != null) {
                    // Update the favorite button when a station is added to / removed from the
                    // database if the broadcasted station is the same as the activity one.
                    Bundle station = intent.getBundleExtra("com.brivalor.extra.Bundle");
                    Bundle selectedStation = ((MainActivity) getActivity()).getSelectedStation();
                    if (StationBundle.equals(station, selectedStation)) {
                        mStationViewHolder.update(station);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.FavoriteStationDatabase.action.STATION_ADDED");
        intentFilter.addAction("com.brivalor.FavoriteStationDatabase.action.STATION_REMOVED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFavoriteReceiver, intentFilter);
    }

    /**
     * Rebinds the holder to the selected station and hides the favorite toggle when the activity
     * reports one station or fewer. A count of 0 or 1 gives GONE, and a count of 2 gives VISIBLE.
     */
    private void updateFavoriteButtonVisibility() {
        MainActivity activity = (MainActivity) getActivity();

        if (mStationViewHolder != null && activity != null) {

            // Update the viewholder
            mStationViewHolder.update(activity.getSelectedStation());

            // Hide if there is only one station.
            View btnFavorite = mStationViewHolder.findViewById(R.id.tritonApp_stationViewHolder_compoundButton_favorite);
            if (btnFavorite != null) {
                int visibility = activity.getStationCount() <= 1 ? View.GONE : View.VISIBLE;
                btnFavorite.setVisibility(visibility);
            }
        }
    }

    //--- Alarm ----------------------------------------------------------------------------------
    private void onCreateViewAlarm(View contentView, Bundle savedInstanceState) {

        // The alarm toggle is optional in the layout, and every alarm step checks it for null.
        mAlarmEnabledButton = (TdCompoundImageButton) contentView.findViewById(R.id.stdApp_mainMenu_imageToggleButton_alarm);
        if (mAlarmEnabledButton != null) {

            mAlarmEnabledButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View v, boolean isChecked, boolean fromUi) {
                    // Only changes flagged as coming from the UI are sent to AlarmService.
                    if (fromUi) {
                        AlarmService.intentSetEnabled(getActivity(), isChecked);
                    }
                }
            });
        }
    }

    private void onActivityCreatedAlarm(Bundle savedInstanceState) {

        if (mAlarmEnabledButton != null) {

            // Restore the saved state, then sync with the alarm service to detect if it has changed.
            if (savedInstanceState != null) {
                // Saved extras are applied first, then any sticky broadcast below overrides them
                // with current service state.
                Bundle alarmExtras = savedInstanceState.getBundle("AlarmExtras");
                onAlarmExtraUpdated(alarmExtras);
            }

            // Register to receive alarm status updates
            IntentFilter intentFilter = new IntentFilter("com.brivalor.action.ALARM_UPDATED");
            // Context.registerReceiver returns the latest sticky broadcast matching the filter, or
            // null. This is a global registration, not a LocalBroadcastManager one.
            Intent stickyIntent = getActivity().registerReceiver(mAlarmReceiver, intentFilter);
            if (stickyIntent != null) {
                onAlarmExtraUpdated(stickyIntent.getExtras());
            }
        }
    }

    private void onSaveInstanceStateAlarm(Bundle outState) {
        // Stores null if no extras were ever received; on restore, null reads as disabled.
        outState.putBundle("AlarmExtras", mAlarmExtras);
    }

    private void onDestroyViewAlarm() {
        getActivity().unregisterReceiver(mAlarmReceiver);

        if (mAlarmEnabledButton != null) {
            mAlarmEnabledButton.setOnCheckedChangeListener(null);
            mAlarmEnabledButton = null;
        }
    }

    /**
     * Caches the extras and reflects them on the toggle. It then recomputes the settings area,
     * because that area depends on alarm state.
     */
    private void onAlarmExtraUpdated(Bundle extras) {
        mAlarmExtras = extras;

        if (mAlarmEnabledButton != null) {
            mAlarmEnabledButton.setChecked(isAlarmEnabled());
        }

        refreshAlarmSettingsVisibility();
    }

    private boolean isAlarmEnabled() {
        // Null extras give false, and so does a missing key.
        return mAlarmExtras == null ? false : mAlarmExtras.getBoolean("com.brivalor.extra.bool.enabled");
    }

    //--- Sleep ----------------------------------------------------------------------------------
    private void onCreateViewSleep(View contentView, Bundle savedInstanceState) {

        mSleepEnabledButton = (TdCompoundImageButton) contentView.findViewById(R.id.stdApp_mainMenu_imageToggleButton_sleep);
        if (mSleepEnabledButton != null) {

            mSleepEnabledButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(View v, boolean isChecked, boolean fromUi) {
                    // Skips the service call when the toggle already matches the cached sleep
                    // state.
                    if (fromUi && isChecked != isSleepEnabled()) {
                        if (isChecked) {
                            SleepService.enableSleep(getActivity());
                        } else {
                            SleepService.disableSleep(getActivity());
                        }
                    }
                }
            });
        }
    }

    private void onActivityCreatedSleep(Bundle savedInstanceState) {

        if (mSleepEnabledButton != null) {

            // Restore the saved state, then sync with the service to detect if it has changed.
            if (savedInstanceState != null) {
                Bundle sleepExtras = savedInstanceState.getBundle("SleepExtras");
                onSleepExtraUpdated(sleepExtras);
            }

            // A one-shot sync: the listener detaches itself on the first result, then applies it
            // as a broadcast would. The no-argument Handler uses the calling thread's looper, so
            // the result is delivered there.
            ResultReceiverWrapper resultReceiver = new ResultReceiverWrapper(new Handler());
            resultReceiver.setListener(new ResultReceiverWrapper.OnReceiveResultListener() {
                @Override
                public void onReceiveResult(ResultReceiverWrapper resultReceiverWrapper, int resultCode, Bundle resultData) {
                    resultReceiverWrapper.setListener(null);
                    onSleepExtraUpdated(resultData);
                }
            });
            SleepService.sync(getActivity(), resultReceiver);

            // Register to receive sleep status updates
            mSleepBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onSleepExtraUpdated(intent.getExtras());
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.brivalor.action.SLEEP_EXECUTED");
            intentFilter.addAction("com.brivalor.action.SLEEP_ENABLED");
            intentFilter.addAction("com.brivalor.action.SLEEP_DISABLED");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSleepBroadcastReceiver, intentFilter);
        }
    }

    private void onSaveInstanceStateSleep(Bundle outState) {
        // Stores null if no state was ever received from the sync or the broadcasts.
        outState.putBundle("SleepExtras", mSleepExtras);
    }

    private void onDestroyViewSleep() {
        if (mSleepBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSleepBroadcastReceiver);
            mSleepBroadcastReceiver = null;
        }

        if (mSleepEnabledButton != null) {
            mSleepEnabledButton.setOnCheckedChangeListener(null);
            mSleepEnabledButton = null;
        }
    }

    /**
     * Same flow as onAlarmExtraUpdated: cache the state, set the toggle, then refresh the settings
     * area.
     */
    private void onSleepExtraUpdated(Bundle extras) {
        mSleepExtras = extras;

        if (mSleepEnabledButton != null) {
            mSleepEnabledButton.setChecked(isSleepEnabled());
        }

        refreshAlarmSettingsVisibility();
    }

    private boolean isSleepEnabled() {
        // The cached extras are passed as they are, and they may be null.
        return SleepService.isSleepEnabled(mSleepExtras);
    }

    //--- Alarm settings -------------------------------------------------------------------------
    private void onCreateViewAlarmSettings(View contentView, Bundle savedInstanceState) {

        // The container, frame and action bar are used without null checks later. Only the button
        // is checked.
        mAlarmSettingsButton = contentView.findViewById(R.id.stdApp_mainMenu_imageButton_alarm_settings);
        mAlarmSettingsContainer = contentView.findViewById(R.id.stdApp_mainMenu_frameLayout_alarm_settings_container);
        mAlarmSettingsFrame = contentView.findViewById(R.id.stdApp_mainMenu_view_alarm_settings_frame);
        mActionBar = contentView.findViewById(R.id.stdApp_mainMenu_relativeLayout_action_bar);

        if (mAlarmSettingsButton != null) {
            // Restore previous state (visible or not)
            if (savedInstanceState != null) {
                // The saved value, GONE by default, is applied to the frame.
                // refreshAlarmSettingsVisibility sets it again whenever alarm, sleep or station
                // state is applied.
                int visibility = savedInstanceState.getInt("AlarmSettingsButtonVisibility", View.GONE);
                mAlarmSettingsFrame.setVisibility(visibility);
            }

            // Opens AlarmWidget by class name and closes the drawer.
            mAlarmSettingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Open the Alarm settings.
                    setActiveWidget(AlarmWidget.class.getName());

                    // Close the drawer
                    ((MainActivity) getActivity()).closeDrawerMenu();
                }
            });
        }

        // Needs mActionBar, which is looked up just above.
        updateActionBarVisibility();
    }

    private void onActivityCreatedAlarmSettings(Bundle savedInstanceState) {
        // Update the list if the station changes
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.action.STATION_CHANGED");
        // Registers the receiver built in the constructor. A station change refreshes the holder,
        // list, action bar and settings area.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStationChangeReceiver, intentFilter);
    }

    private void onSaveInstanceStateAlarmSettings(Bundle outState) {
        // GONE is saved when the layout has no settings button.
        int btnAlarmSettingsVisibility = View.GONE;
        if (mAlarmSettingsButton != null) {
            btnAlarmSettingsVisibility = mAlarmSettingsButton.getVisibility();
        }

        outState.putInt("AlarmSettingsButtonVisibility", btnAlarmSettingsVisibility);
    }

    private void onDestroyViewAlarmSettings() {

        if (mStationChangeReceiver != null) {
            // The receiver object is kept, so the next onActivityCreatedAlarmSettings can register
            // it again.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStationChangeReceiver);
        }

        if (mAlarmSettingsButton != null) {
            mAlarmSettingsButton.setOnClickListener(null);
            mAlarmSettingsButton = null;
        }

        mActionBar = null;
    }

    /**
     * Built in the constructor, registered in onActivityCreatedAlarmSettings and unregistered in
     * onDestroyViewAlarmSettings.
     */
    private BroadcastReceiver mStationChangeReceiver;

    /**
     * Shows the action bar only for a selected station with a callsign. No station, or a missing
     * or empty callsign, gives GONE.
     */
    private void updateActionBarVisibility() {

        MainActivity activity = (MainActivity) getActivity();
        Bundle station = activity.getSelectedStation();
        String callsign = station == null ? null : station.getString("Callsign");

        int visibility = StringUtil.isNullOrEmpty(callsign) ? View.GONE : View.VISIBLE;
        mActionBar.setVisibility(visibility);
    }

    /**
     * Shows the container and frame when either the alarm (from the cached extras) or sleep (from
     * the toggle's checked state) is on. For example, alarm off and sleep on gives VISIBLE, while
     * both off gives GONE. Without the settings button it does nothing.
     */
    private void refreshAlarmSettingsVisibility() {

        if (mAlarmSettingsButton != null) {
            boolean isSleepEnabled = mSleepEnabledButton != null && mSleepEnabledButton.isChecked();

            if (!isAlarmEnabled() && !isSleepEnabled) {
                mAlarmSettingsContainer.setVisibility(View.GONE);
                mAlarmSettingsFrame.setVisibility(View.GONE);
            } else {
                mAlarmSettingsContainer.setVisibility(View.VISIBLE);
                mAlarmSettingsFrame.setVisibility(View.VISIBLE);
            }
        }
    }
}
