// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

/** A material with no compiled shader: it takes every parameter its instances are given. */
public class Material {
    private final MaterialInstance predefinita = new MaterialInstance("");
    public MaterialInstance createInstance() { return new MaterialInstance(""); }
    public MaterialInstance getDefaultInstance() { return predefinita; }
    public boolean hasParameter(String name) { return true; }

    public static class Builder {
        public Builder payload(java.nio.Buffer buffer, int size) { return this; }
        public Material build(Engine engine) { return new Material(); }
    }
}
