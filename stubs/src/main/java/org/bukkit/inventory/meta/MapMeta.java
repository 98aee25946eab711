// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public class MapMeta extends ItemMeta {

    private MapView mapView;

    public MapView getMapView() {
        return mapView;
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }
}
