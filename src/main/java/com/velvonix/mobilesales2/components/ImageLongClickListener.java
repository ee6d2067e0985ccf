/*
 * Handles a long press on an ImageList thumbnail by storing it in the list's selectedView and
 * asking for confirmation. RemoveConfirmListener then acts on that choice.
 */
package com.velvonix.mobilesales2.components;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.velvonix.mobilesales2.R;

public final class ImageLongClickListener implements View.OnLongClickListener {
    public final ImageList imageList;

    public ImageLongClickListener(ImageList imageList) {
        this.imageList = imageList;
    }

    @Override
    public final boolean onLongClick(View view) {
        imageList.selectedView = (ImageView) view;

        AlertDialog.Builder builder = new AlertDialog.Builder(imageList.getContext());

        builder.setTitle(R.string.remove);
        builder.setMessage(R.string.remove_confirm);
        builder.setPositiveButton(R.string.remove, new RemoveConfirmListener(this));
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();

        // Returning true consumes the long press, so the thumbnail's tap handler does not also
        // open the image.
        return true;
    }
}
