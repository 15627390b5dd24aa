// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

import java.util.HashSet;
import java.util.Set;

public class LightManager {
    public enum Type { SUN, DIRECTIONAL, POINT, FOCUSED_SPOT, SPOT }
    /** The entities with a light (the instance is the entity here). */
    private final Set<Integer> luci = new HashSet<>();
    public int getInstance(int entity) { return luci.contains(entity) ? entity : 0; }
    public void setShadowCaster(int i, boolean b) { }
    void destroy(int e) { luci.remove(e); }

    public static class ShadowOptions {
        public int mapSize = 1024, shadowCascades = 1;
        public float shadowFar, constantBias = 0.001f, normalBias = 1f;
    }

    public static class Builder {
        public Builder(Type type) { }
        public Builder color(float r, float g, float b) { return this; }
        public Builder intensity(float i) { return this; }
        public Builder direction(float x, float y, float z) { return this; }
        public Builder castShadows(boolean b) { return this; }
        public Builder shadowOptions(ShadowOptions o) { return this; }
        public void build(Engine engine, int entity) { engine.getLightManager().luci.add(entity); }
    }
}
