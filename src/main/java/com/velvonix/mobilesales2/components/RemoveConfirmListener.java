/*
 * Runs when removal of an ImageList thumbnail is confirmed. It drops the map entry, passes the
 * entry's id to the ActionListener, deletes the file if it is local, and removes the view from the
 * row.
 */
package com.velvonix.mobilesales2.components;

import android.content.DialogInterface;
import android.widget.ImageView;

import java.io.File;

public final class RemoveConfirmListener implements DialogInterface.OnClickListener {
    public final ImageLongClickListener owner;

    public RemoveConfirmListener(ImageLongClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ImageView selected = owner.imageList.selectedView;

        // The selection is null if the list was cleared after the dialog opened, since clearImages
        // resets selectedView.
        if (selected == null) {
            return;
        }

        ImageList.ImageEntry entry = (ImageList.ImageEntry) owner.imageList.imageEntries.remove(selected);

        if (owner.imageList.actionListener != null) {
            owner.imageList.actionListener.onImageRemoved(entry.id);
        }

        if (owner.imageList.isLocalPath(entry.path)) {
            new File(entry.path).delete();
        }
        
        owner.imageList.vImagesLayout.removeView(owner.imageList.selectedView);
        owner.imageList.selectedView = null;
    }
}
