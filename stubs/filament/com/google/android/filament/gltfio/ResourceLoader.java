// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament.gltfio;

import com.google.android.filament.Engine;

/** The stand-in's assets hold no GPU resources, so there is nothing to load. */
public class ResourceLoader {
    public ResourceLoader(Engine engine) { }
    public ResourceLoader loadResources(FilamentAsset asset) { return this; }
    public void destroy() { }
}
