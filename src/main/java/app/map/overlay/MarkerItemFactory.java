/*
 * Item gesture listener that reports every single tap and long press as unhandled, leaving item
 * taps to ItemizedMarkerOverlay.onSingleTapConfirmed.
 */
package app.map.overlay;

import org.osmdroid.views.overlay.ItemizedIconOverlay;

import model.MapMarker;

public final class MarkerItemFactory implements ItemizedIconOverlay.OnItemGestureListener<MapMarker> {
    @Override
    public boolean onItemSingleTapUp(int index, MapMarker item) {
        return false;
    }

    @Override
    public boolean onItemLongPress(int index, MapMarker item) {
        return false;
    }
}
