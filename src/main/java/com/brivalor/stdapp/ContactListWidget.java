/*
 * Points the shared contact list at this app's list and item layouts and at the label string for
 * the support email entry.
 */
package com.brivalor.stdapp;

public class ContactListWidget extends com.brivalor.ContactListWidget {

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_links;
    }


    @Override
    protected int getDefaultListItemLayoutId() {
        return R.layout.stdapp_links_item;
    }


    @Override
    public int getSupportEmailLabelId() {
        return R.string.stdApp_contacts_emailSupport;
    }
}
