// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament.gltfio;

public class FilamentInstance {
    private final int root;
    private final int[] entita;
    private final Animator animator;
    FilamentInstance(int root, int[] entita, Animator animator) { this.root = root; this.entita = entita; this.animator = animator; }
    public int getRoot() { return root; }
    public int[] getEntities() { return entita; }
    public Animator getAnimator() { return animator; }
}
