// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament.gltfio;

import com.google.android.filament.Box;
import java.util.Map;

public class FilamentAsset {
    private final int root;
    private final int[] entita;
    private final Box box;
    final FilamentInstance[] istanze;
    private final Map<String, Integer> perNome;
    FilamentAsset(int root, int[] entita, Box box, FilamentInstance[] istanze, Map<String, Integer> perNome) {
        this.root = root; this.entita = entita; this.box = box; this.istanze = istanze; this.perNome = perNome;
    }
    public int getRoot() { return root; }
    public int[] getEntities() { return entita; }
    public Box getBoundingBox() { return box; }
    public FilamentInstance getInstance() { return istanze[0]; }
    /** 0 when no node has that name. */
    public int getFirstEntityByName(String name) { Integer e = perNome.get(name); return e == null ? 0 : e; }
    public void releaseSourceData() { }
}
