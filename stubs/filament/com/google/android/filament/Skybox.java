// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

public class Skybox {
    public static class Builder {
        public Builder environment(Texture t) { return this; }
        public Builder showSun(boolean b) { return this; }
        public Builder intensity(float i) { return this; }
        public Builder color(float r, float g, float b, float a) { return this; }
        public Skybox build(Engine engine) { return new Skybox(); }
    }
}
