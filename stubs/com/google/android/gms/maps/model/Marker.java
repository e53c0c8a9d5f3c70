// Stand-in for Google Maps' Marker: a pin with the id the map gave it ("m0", "m1", ...).
package com.google.android.gms.maps.model;

public final class Marker {

    private final String id;
    private BitmapDescriptor icon;

    public Marker(String id, BitmapDescriptor icon) {
        this.id = id;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
