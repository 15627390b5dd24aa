// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament.utils;

public class Utils {
    /** Filament loads its native libraries here; the stand-in has none. */
    public static void init() { }
}
