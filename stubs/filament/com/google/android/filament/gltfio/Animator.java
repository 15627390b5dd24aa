// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament.gltfio;

/** The glTF's animation names and lengths; applying one poses nothing. */
public class Animator {
    private final String[] nomi;
    private final float[] durate;
    Animator(String[] nomi, float[] durate) { this.nomi = nomi; this.durate = durate; }
    public int getAnimationCount() { return nomi.length; }
    public String getAnimationName(int i) { return nomi[i]; }
    public float getAnimationDuration(int i) { return durate[i]; }
    public void applyAnimation(int i, float time) { }
    public void applyCrossFade(int i, float time, float alpha) { }
    public void updateBoneMatrices() { }
}
