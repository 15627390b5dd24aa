// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

public class Engine {
    private final TransformManager tm = new TransformManager();
    private final RenderableManager rm = new RenderableManager();
    private final LightManager lm = new LightManager();
    public static Engine create() { return new Engine(); }
    public Scene createScene() { return new Scene(); }
    public Renderer createRenderer() { return new Renderer(); }
    public View createView() { return new View(); }
    /**
     * The entity is ignored here, whereas Filament attaches the camera as a component of that
     * entity.
     */
    public Camera createCamera(int entity) { return new Camera(); }
    public SwapChain createSwapChain(Object surface) { return new SwapChain(); }
    public void destroySwapChain(SwapChain s) { }
    public void flushAndWait() { }
    public void destroyRenderer(Renderer r) { }
    public void destroyView(View v) { }
    public void destroyScene(Scene s) { }
    public void destroyCameraComponent(int entity) { }
    public void destroy() { }
    public void destroyEntity(int e) { tm.destroy(e); rm.destroy(e); lm.destroy(e); }
    public void destroyVertexBuffer(VertexBuffer v) { }
    public void destroyIndexBuffer(IndexBuffer i) { }
    public void destroyTexture(Texture t) { }
    public void destroyMaterialInstance(MaterialInstance m) { }
    public void destroyMaterial(Material m) { }
    public TransformManager getTransformManager() { return tm; }
    public RenderableManager getRenderableManager() { return rm; }
    public LightManager getLightManager() { return lm; }
}
