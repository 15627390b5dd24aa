// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

import java.util.HashMap;
import java.util.Map;

/** Keeps each renderable's material instances, by entity (the instance is the entity; 0 = none). */
public class RenderableManager {
    public enum PrimitiveType { POINTS, LINES, TRIANGLES }
    private final Map<Integer, MaterialInstance[]> materiali = new HashMap<>();
    public int getInstance(int entity) { return materiali.containsKey(entity) ? entity : 0; }
    public void destroy(int entity) { materiali.remove(entity); }
    public void setCastShadows(int i, boolean b) { }
    public void setReceiveShadows(int i, boolean b) { }
    public int getPrimitiveCount(int i) { return materiali.get(i).length; }
    public MaterialInstance getMaterialInstanceAt(int i, int p) { return materiali.get(i)[p]; }
    public void setMaterialInstanceAt(int i, int p, MaterialInstance mi) { materiali.get(i)[p] = mi; }

    public static class Builder {
        private final MaterialInstance[] mi;
        public Builder(int count) { mi = new MaterialInstance[count]; }
        /**
         * Bounding box, geometry, culling, shadow and priority settings are dropped here, and only
         * the material instances survive build; Filament keeps all of them on the renderable.
         */
        public Builder boundingBox(Box b) { return this; }
        public Builder geometry(int i, PrimitiveType t, VertexBuffer v, IndexBuffer x) { return this; }
        public Builder geometry(int i, PrimitiveType t, VertexBuffer v, IndexBuffer x, int offset, int count) { return this; }
        public Builder material(int i, MaterialInstance m) { mi[i] = m; return this; }
        public Builder culling(boolean b) { return this; }
        public Builder castShadows(boolean b) { return this; }
        public Builder receiveShadows(boolean b) { return this; }
        public Builder priority(int p) { return this; }
        public void build(Engine engine, int entity) { engine.getRenderableManager().materiali.put(entity, mi); }
    }
}
