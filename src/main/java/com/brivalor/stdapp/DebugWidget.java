/*
 * Widget whose whole content is the button-styles layout under its own label; it adds no behavior.
 */
package com.brivalor.stdapp;

import com.brivalor.Widget;

public class DebugWidget extends Widget {

    @Override
    protected int getLabelId() {
        return R.string.stdApp_buttonStyles_label;
    }


    @Override
    protected int getDefaultLayoutId() {
        return R.layout.stdapp_buttonstyles;
    }

}
