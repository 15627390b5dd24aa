// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

public class View {
    private Scene scene;
    private Camera camera;
    private Viewport viewport = new Viewport(0, 0, 0, 0);
    private FogOptions fogOptions = new FogOptions();
    private ColorGrading colorGrading;
    public Scene getScene() { return scene; }
    public void setScene(Scene s) { scene = s; }
    public Camera getCamera() { return camera; }
    public void setCamera(Camera c) { camera = c; }
    public Viewport getViewport() { return viewport; }
    public void setViewport(Viewport v) { viewport = v; }
    public FogOptions getFogOptions() { return fogOptions; }
    public void setFogOptions(FogOptions f) { fogOptions = f; }
    public ColorGrading getColorGrading() { return colorGrading; }
    public void setColorGrading(ColorGrading c) { colorGrading = c; }

    public static class FogOptions {
        public boolean enabled;
        public float distance, density, maximumOpacity = 1f, cutOffDistance = Float.POSITIVE_INFINITY, heightFalloff;
        public float[] color = {1f, 1f, 1f};
    }
}
