// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

public class Box {
    private final float[] centro, meta;
    public Box(float cx, float cy, float cz, float hx, float hy, float hz) {
        centro = new float[]{cx, cy, cz}; meta = new float[]{hx, hy, hz};
    }
    public float[] getCenter() { return centro; }
    public float[] getHalfExtent() { return meta; }
}
