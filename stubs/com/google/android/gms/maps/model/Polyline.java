// Stand-in for Google Play services' Polyline: a line on a map, made from PolylineOptions; it
// keeps what it is given, and remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final String id;
    private final List<LatLng> points;
    private float width;
    private int color;
    private float zIndex;
    private boolean clickable;
    private Cap startCap;
    private Cap endCap;
    private List<PatternItem> pattern;

    /**
     * owner is the map's list of polylines, which this polyline is added to.
     */
    public Polyline(List<Polyline> owner, String id, PolylineOptions options) {
        this.owner = owner;
        this.id = id;
        this.points = new ArrayList<>(options.points);
        this.width = options.width;
        this.color = options.color;
        this.zIndex = options.zIndex;
        this.startCap = options.startCap;
        this.endCap = options.endCap;
        this.pattern = options.pattern;
        owner.add(this);
    }

    public String getId() {
        return id;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setStartCap(Cap cap) {
        this.startCap = cap;
    }

    public void setEndCap(Cap cap) {
        this.endCap = cap;
    }

    public void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern;
    }

    public void remove() {
        owner.remove(this);
    }
}
