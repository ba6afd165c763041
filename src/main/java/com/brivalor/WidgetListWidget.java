package com.brivalor;

/**
 * This widget contain a list of widget. Normally, it's placed inside a drawer
 * or any container allowing to switch between widget dynamically.
 */
public abstract class WidgetListWidget extends BundleListWidget {
}
