// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament.android;

import android.graphics.Bitmap;
import com.google.android.filament.Engine;
import com.google.android.filament.Texture;

public class TextureHelper {
    public static void setBitmap(Engine engine, Texture texture, int level, Bitmap bitmap) { }
}
