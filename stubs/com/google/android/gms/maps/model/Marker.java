// Stand-in for Google Play services' Marker: a marker on a map, made from MarkerOptions; it keeps
// what it is given, and remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private final String title;
    private final String snippet;
    private float rotation;
    private boolean visible;
    private Object tag;

    /**
     * owner is the map's list of markers, which this marker is added to.
     */
    public Marker(List<Marker> owner, MarkerOptions options) {
        // The options' anchor, zIndex and flat are not kept here, though Play services applies
        // them to the marker it makes.
        this.owner = owner;
        this.position = options.position;
        this.icon = options.icon;
        this.title = options.title;
        this.snippet = options.snippet;
        this.visible = options.visible;
        owner.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * The plain map draws no info window; there is nothing to show.
     */
    public void showInfoWindow() {
    }

    public void remove() {
        owner.remove(this);
    }
}
