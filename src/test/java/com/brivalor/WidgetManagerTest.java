/*
 * Checks WidgetManager on its own. A manager built from an empty saved Bundle holds no widgets,
 * and handing it back the list it returned must keep the widget.
 */
package com.brivalor;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The widget list's rules, which the main screen and every pager rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetManagerTest {

    @Test
    public void aStateSavedWithoutAListAndTheListItselfBothKeepTheList() {
        // A pager page's state saved while its view was destroyed holds no list.
        WidgetManager manager = new WidgetManager(RuntimeEnvironment.getApplication(), new Bundle());
        assertEquals(0, manager.getWidgetCount());

        Bundle widget = new Bundle();
        widget.putString("Class", "com.brivalor.stdapp.AboutWidget");
        ArrayList<Bundle> widgets = new ArrayList<>();
        widgets.add(widget);
        manager.setWidgetList(widgets);
        // Setting the very list getWidgetList returned must still leave one widget, so a list
        // passed back to the manager loses none of its entries.
        manager.setWidgetList(manager.getWidgetList());
        assertEquals(1, manager.getWidgetCount());
    }
}
