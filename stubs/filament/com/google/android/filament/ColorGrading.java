// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

public class ColorGrading {
    public enum ToneMapping { ACES_LEGACY, ACES, FILMIC, LINEAR }
    public static class Builder {
        public Builder toneMapping(ToneMapping t) { return this; }
        public ColorGrading build(Engine engine) { return new ColorGrading(); }
    }
}
