// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

public class IndirectLight {
    public static class Builder {
        public Builder irradiance(int bands, float[] sh) { return this; }
        public Builder intensity(float i) { return this; }
        public Builder reflections(Texture t) { return this; }
        public IndirectLight build(Engine engine) { return new IndirectLight(); }
    }
}
