/*
 * Gives the shared link list this app's common list layout and link row layout.
 */
package com.brivalor.stdapp;

public class LinkListWidget extends com.brivalor.LinkListWidget {

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.tritonapp_common_list;
    }


    @Override
    protected int getDefaultListItemLayoutId() {
        return R.layout.stdapp_links_item;
    }
}
