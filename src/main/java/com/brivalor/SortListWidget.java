package com.brivalor;

/**
 * This widget contain a list of sort option. Normally, it's placed inside a drawer
 * or any container allowing to switch between widget dynamically.
 */
public abstract class SortListWidget extends BundleListWidget {

    /**
     * Supplies only the label; everything else is inherited from BundleListWidget.
     */
    @Override
    protected int getLabelId() {
        return R.string.tritonApp_sortList_label;
    }
}
