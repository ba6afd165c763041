/*
 * Base for the Bundle helpers, where a Bundle's identity is its "Id" string. equals compares Ids,
 * and syncIdHash mirrors the Id into a long IdHash. The nested Comparator holds a sort Bundle
 * whose Id picks the order, plus an optional set of Ids pinned to the top. compare checks
 * identity, then pinned items, and then delegates to the subclass's internalCompare, which can use
 * the missing-value-aware field helpers and the shared Collator.
 */
package com.brivalor.data;

import android.os.Bundle;

import com.brivalor.util.StringUtil;

import java.text.Collator;
import java.util.HashSet;

/**
 * Common base for Bundle readers and writers.
 */
public abstract class TdBundle {

    /**
     * Show if two bundles are identical according to their Ids.
     */
    public static boolean equals(Bundle b1, Bundle b2) {
        // The same reference, including both null, is equal; exactly one null is unequal;
        // otherwise only the Ids decide.
        if (b1 == b2)
            return true;
        else if ((b1 == null) || (b2 == null))
            return false;

        String id1 = b1.getString("Id");
        String id2 = b2.getString("Id");
        return StringUtil.equals(id1, id2);
    }

    public static void syncIdHash(Bundle outputBundle) {
        if(outputBundle != null) {
            final String id = outputBundle.getString("Id");
            // Removing IdHash when the Id is empty keeps a stale hash from outliving a cleared Id.
            if(StringUtil.isNullOrEmpty(id)) {
                outputBundle.remove("IdHash");
            }
            else {
                final long hash = StringUtil.hash(id);
                outputBundle.putLong("IdHash", hash);
            }
        }
    }

    public static abstract class Comparator implements java.util.Comparator<Bundle> {
        private HashSet<String> mOnTopItemIds;
        private Bundle mSortBundle;
        /**
         * Primary strength means, for example, "a", "A" and "á" compare as equal.
         */
        protected final Collator mCollator;

        public Comparator() {
            mCollator = Collator.getInstance();
            mCollator.setStrength(Collator.PRIMARY);
        }

        /**
         * Bundles with equal Ids compare as 0 before any field is read. With no sort bundle, or no
         * Id in it, every pair is 0, so a stable sort keeps the input order.
         */
        @Override
        public int compare(Bundle lhs, Bundle rhs) {
            // --- Same items or no sort order ---
            if (TdBundle.equals(lhs, rhs) || (getSortId() == null))
                return 0;

            int compareResult;

            // --- On top items ---
            if ((mOnTopItemIds != null) && !mOnTopItemIds.isEmpty()) {
                compareResult = compareOnTopItems(lhs, rhs);

                if (compareResult != 0)
                    return compareResult;
            }

            // --- Regular sort ---
            compareResult = internalCompare(lhs, rhs);
            return compareResult;
        }

        public void setOnTopItemIds(HashSet<String> onTopItemIds) {
            mOnTopItemIds = onTopItemIds;
        }

        public String getSortId() {
            return mSortBundle == null ? null : mSortBundle.getString("Id");
        }

        public void setSortBundle(Bundle newSortBundle) {
            mSortBundle = newSortBundle;
        }

        protected abstract int internalCompare(Bundle lhs, Bundle rhs);

        protected int compareOnTopItems(Bundle lhs, Bundle rhs) {
            int compareResult = 0;

            // --- On top items ---
            if ((mOnTopItemIds != null) && !mOnTopItemIds.isEmpty()) {
                // LHS
                String lhsId = lhs.getString("Id");
                // An item without an Id counts as pinned only if the set itself contains null.
                boolean isLhsOnTopItem = mOnTopItemIds.contains(lhsId);

                // RHS
                String rhsId = rhs.getString("Id");
                boolean isRhsOnTopItem = mOnTopItemIds.contains(rhsId);

                // If lhs is pinned and rhs is not, the result is -1 and lhs goes first. If both or
                // neither are pinned, the result is 0 and internalCompare orders them.
                if(isLhsOnTopItem != isRhsOnTopItem) {
                    compareResult = isLhsOnTopItem ? -1 : 1;
                }
            }

            return compareResult;
        }

        /**
         * A missing left value returns 1 and a missing right value returns -1, so items without
         * the field sort after items that have it. Two missing values are equal.
         */
        protected int compareStrField(Bundle lhs, Bundle rhs, String fieldName) {
            String lhStr = lhs.getString(fieldName);
            if(lhStr == null)
                return (rhs.getString(fieldName) == null) ? 0 : 1;

            String rhStr = rhs.getString(fieldName);
            if(rhStr == null)
                return -1;

            return mCollator.compare(lhStr, rhStr);
        }

        protected int compareIntField(Bundle lhs, Bundle rhs, String fieldName) {
            // Presence is tested with containsKey, so a stored 0 still counts as present. Missing
            // values sort last, as in compareStrField.
            if(!lhs.containsKey(fieldName))
                return rhs.containsKey(fieldName) ? 1 : 0;

            if(!rhs.containsKey(fieldName))
                return -1;

            int lhValue = lhs.getInt(fieldName);
            int rhValue = rhs.getInt(fieldName);
            // Explicit comparisons avoid the overflow that subtraction would hit, as with
            // Integer.MIN_VALUE minus 1.
            return (lhValue < rhValue) ? -1 : ((lhValue > rhValue) ? 1 : 0);
        }

        protected int compareLongField(Bundle lhs, Bundle rhs, String fieldName) {
            if(!lhs.containsKey(fieldName))
                return rhs.containsKey(fieldName) ? 1 : 0;

            if(!rhs.containsKey(fieldName))
                return -1;

            long lhValue = lhs.getLong(fieldName);
            long rhValue = rhs.getLong(fieldName);
            return (lhValue < rhValue) ? -1 : ((lhValue > rhValue) ? 1 : 0);
        }

        /**
         * This returns the runtime subclass's simple name, so a MediaBundle.Comparator reports
         * "Comparator".
         */
        protected String getTag() {
            return getClass().getSimpleName();
        }
    }
}
