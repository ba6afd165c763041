/*
 * An album list under the discography label that keeps the album-dialog clicks.
 */
package com.brivalor.media;

import com.brivalor.R;

public abstract class DiscographyWidget extends AlbumListWidget {
    @Override
    protected int getLabelId() {
        return R.string.tritonApp_discography_label;
    }
}
