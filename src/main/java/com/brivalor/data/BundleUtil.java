package com.brivalor.data;

import android.os.Bundle;

import com.brivalor.util.StringUtil;

import java.util.ArrayList;

public abstract class BundleUtil {

    /**
     * Keeps an array and its main item synchronized.
     */
    public static void syncArrayAndMainItem(Bundle bundle, String arrayKey, String mainItemKey) {
        if (bundle != null) {
            Bundle mainItem = bundle.getBundle(mainItemKey); // Can be null
            ArrayList<Bundle> mainItemsArray = bundle.getParcelableArrayList(arrayKey);

            // Main item is not null?
            if (mainItem != null) {
                // The collection does't exists?
                if (mainItemsArray == null) {
                    mainItemsArray = new ArrayList<>();
                    mainItemsArray.add(mainItem);
                    bundle.putParcelableArrayList(arrayKey, mainItemsArray);
                }
                // The collection is empty?
                else if (mainItemsArray.isEmpty()) {
                    mainItemsArray.add(mainItem);
                }
                // The collection have an item
                else {
                    // The first entry is replaced, not inserted before, so the array length is
                    // unchanged.
                    mainItemsArray.set(0, mainItem);
                }
            }
            // The main item is null, use the collections as source
            else if ((mainItemsArray != null) && !mainItemsArray.isEmpty()) {
                mainItem = mainItemsArray.get(0);
                bundle.putParcelable(mainItemKey, mainItem);
            }
        }
    }

    /**
     * Metadata can contain time information in three formats.
     * 1) StartTime + EndTime ( Timestamp + TimestampEnd ).
     * 2) StartTime + Duration ( Timestamp + Duration ).
     * 3) EndTime + Duration ( TimestampEnd + Duration ).
     * This method keep things synchronized.
     */
    public static void normalizeStartEndDuration(Bundle bundle, String startTimeKey, String endTimeKey, String durationKey) {
        // Integer.MIN_VALUE marks a missing value, so a stored value equal to it is treated as
        // absent.
        long start = bundle.getLong(startTimeKey, Integer.MIN_VALUE);
        long end = bundle.getLong(endTimeKey, Integer.MIN_VALUE);
        // Duration is kept as an int, while start and end are longs.
        long duration = bundle.getInt(durationKey, Integer.MIN_VALUE);

        // Start time and the duration are valid?
        if ((start != Integer.MIN_VALUE) && (duration != Integer.MIN_VALUE)) {
            end = start + duration;
            bundle.putLong(endTimeKey, end);
        }
        // End time and the duration are valid?
        else if ((end != Integer.MIN_VALUE) && (duration != Integer.MIN_VALUE)) {
            start = end - duration;
            bundle.putLong(startTimeKey, start);
        }
        // Start time and end time are valid?
        else if ((start != Integer.MIN_VALUE) && (end != Integer.MIN_VALUE)) {
            // The difference is cast to int, so a span outside the int range wraps.
            duration = (int) (end - start);
            bundle.putInt(durationKey, (int) duration);
        }
    }

    /**
     * The Id is set only when it is missing or empty. It is built from both parts joined by a
     * space and then scrubbed. A null part is appended as the text "null".
     */
    public static void putDefaultId(Bundle outputBundle, String namePart1, String namePart2) {
        if (outputBundle != null) {
            String currentId = outputBundle.getString("Id");

            if (StringUtil.isNullOrEmpty(currentId)) {
                StringBuilder newIdBuilder = new StringBuilder();
                newIdBuilder.append(namePart1).append(" ").append(namePart2);

                String newId = StringUtil.scrubString(newIdBuilder.toString());
                outputBundle.putString("Id", newId);
            }
        }
    }
}
