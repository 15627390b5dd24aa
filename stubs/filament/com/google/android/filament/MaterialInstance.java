// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

public class MaterialInstance {
    private final String nome;
    public MaterialInstance(String nome) { this.nome = nome; }
    public String getName() { return nome; }
    public void setParameter(String n, float x) { }
    public void setParameter(String n, float x, float y) { }
    public void setParameter(String n, int x, int y) { }
    public void setParameter(String n, float x, float y, float z) { }
    public void setParameter(String n, float x, float y, float z, float w) { }
    public void setParameter(String n, Texture t, TextureSampler s) { }
    public void setMaskThreshold(float t) { }
}
