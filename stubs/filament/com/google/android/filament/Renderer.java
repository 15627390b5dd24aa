// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

public class Renderer {
    public boolean beginFrame(SwapChain swapChain, long frameTimeNanos) { return true; }
    public void render(View view) { }
    public void endFrame() { }
}
