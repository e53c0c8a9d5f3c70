// Stand-in for Google Maps' UiSettings: the map controls' switches, for a map that draws none.
package com.google.android.gms.maps;

public class UiSettings {

    /** The stand-in draws no zoom controls, so there is nothing to switch. */
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
