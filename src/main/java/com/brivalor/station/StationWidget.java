package com.brivalor.station;

import com.brivalor.BundleWidget;

/**
 * {@link BundleWidget} for stations.
 *
 * @see BundleWidget
 */
public abstract class StationWidget extends BundleWidget {

}
