package app.map.overlay;

import layers.ItemListOverlay;

import model.MapMarker;

/**
 * Passed as the item listener to ItemizedMarkerOverlay's base class; it adds no behaviour of its
 * own.
 */
public final class MarkerItemFactory implements ItemListOverlay.ItemListener<MapMarker> {
}
