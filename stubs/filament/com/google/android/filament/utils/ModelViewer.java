// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament.utils;

import android.view.MotionEvent;
import android.view.TextureView;
import com.google.android.filament.Box;
import com.google.android.filament.Camera;
import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;
import com.google.android.filament.Scene;
import com.google.android.filament.TransformManager;
import com.google.android.filament.View;
import com.google.android.filament.gltfio.Animator;
import com.google.android.filament.gltfio.AssetLoader;
import com.google.android.filament.gltfio.FilamentAsset;
import com.google.android.filament.gltfio.UbershaderProvider;
import java.nio.Buffer;

/** A viewer of one glTF model: engine, scene, view and camera; touches and frames change nothing on screen. */
public class ModelViewer {
    private final Engine engine = Engine.create();
    private final Scene scene = engine.createScene();
    private final View view = engine.createView();
    private final Camera camera = engine.createCamera(EntityManager.get().create());
    private final AssetLoader loader = new AssetLoader(engine, new UbershaderProvider(engine), EntityManager.get());
    private FilamentAsset asset;
    private float cameraFocalLength = 28f;

    /**
     * The TextureView is ignored here, while Filament's ModelViewer attaches its rendering surface
     * and touch handling to it.
     */
    public ModelViewer(TextureView textureView) { view.setScene(scene); view.setCamera(camera); }
    public Engine getEngine() { return engine; }
    public Scene getScene() { return scene; }
    public View getView() { return view; }
    public Camera getCamera() { return camera; }
    public FilamentAsset getAsset() { return asset; }
    public Animator getAnimator() { return asset == null ? null : asset.getInstance().getAnimator(); }
    public float getCameraFocalLength() { return cameraFocalLength; }
    public void setCameraFocalLength(float f) { cameraFocalLength = f; }
    /**
     * Filament's ModelViewer passes the event on to move the camera; here the event is dropped,
     * though true is still returned.
     */
    public boolean onTouchEvent(MotionEvent event) { return true; }
    public void render(long frameTimeNanos) { }

    public void loadModelGlb(Buffer buffer) {
        if (asset != null) { scene.removeEntities(asset.getEntities()); loader.destroyAsset(asset); }
        asset = loader.createAsset(buffer);
        if (asset != null) scene.addEntities(asset.getEntities());
    }

    /** Scales the root so that the model's largest side is 2, centred on the origin. */
    public void transformToUnitCube() {
        if (asset == null) return;
        Box b = asset.getBoundingBox();
        float[] c = b.getCenter(), h = b.getHalfExtent();
        float lato = Math.max(h[0], Math.max(h[1], h[2]));
        float s = lato > 0 ? 1f / lato : 1f;
        TransformManager tm = engine.getTransformManager();
        tm.setTransform(tm.getInstance(asset.getRoot()), new float[]{s,0,0,0, 0,s,0,0, 0,0,s,0, -c[0] * s, -c[1] * s, -c[2] * s, 1});
    }
}
