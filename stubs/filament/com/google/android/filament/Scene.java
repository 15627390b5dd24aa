// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

import java.util.LinkedHashSet;
import java.util.Set;

public class Scene {
    private final Set<Integer> entita = new LinkedHashSet<>();
    private Skybox skybox;
    private IndirectLight indirectLight;
    public void addEntity(int e) { entita.add(e); }
    public void removeEntity(int e) { entita.remove(e); }
    public void addEntities(int[] es) { for (int e : es) entita.add(e); }
    public void removeEntities(int[] es) { for (int e : es) entita.remove(e); }
    public Skybox getSkybox() { return skybox; }
    public void setSkybox(Skybox s) { skybox = s; }
    public IndirectLight getIndirectLight() { return indirectLight; }
    public void setIndirectLight(IndirectLight l) { indirectLight = l; }
}
