// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

/** Local transforms and parents by entity (the instance is the entity; 0 = no component, as in Filament). */
public class TransformManager {
    private final Map<Integer, float[]> locali = new HashMap<>();
    private final Map<Integer, Integer> genitori = new HashMap<>();
    public int getInstance(int entity) { return locali.containsKey(entity) ? entity : 0; }
    public boolean hasComponent(int entity) { return locali.containsKey(entity); }
    public int create(int entity) { locali.put(entity, new float[]{1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1}); return entity; }
    public void destroy(int entity) { locali.remove(entity); genitori.remove(entity); }
    public void setParent(int i, int parent) { if (i != 0) genitori.put(i, parent); }
    public void setTransform(int i, float[] m) { if (i != 0) System.arraycopy(m, 0, locali.get(i), 0, 16); }
    public float[] getTransform(int i, float[] out) { System.arraycopy(locali.get(i), 0, out, 0, 16); return out; }

    public float[] getWorldTransform(int i, float[] out) {
        float[] m = locali.get(i).clone();
        for (Integer p = genitori.get(i); p != null && p != 0 && locali.containsKey(p); p = genitori.get(p)) m = per(locali.get(p), m);
        System.arraycopy(m, 0, out, 0, 16);
        return out;
    }

    /** a · b, column-major. */
    static float[] per(float[] a, float[] b) {
        float[] r = new float[16];
        for (int c = 0; c < 4; c++) for (int l = 0; l < 4; l++)
            for (int k = 0; k < 4; k++) r[c * 4 + l] += a[k * 4 + l] * b[c * 4 + k];
        return r;
    }
}
