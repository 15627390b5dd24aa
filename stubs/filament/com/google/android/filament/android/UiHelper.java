// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament.android;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Hands a SurfaceView's surface and size to the renderer callback: the surface from the holder's callbacks, the
 * size from the view's layout as well (the host without a real surface gives no surface callbacks).
 */
public class UiHelper {
    public enum ContextErrorPolicy { CHECK, DONT_CHECK }
    public interface RendererCallback {
        void onNativeWindowChanged(Surface surface);
        void onDetachedFromSurface();
        void onResized(int width, int height);
    }
    private RendererCallback renderCallback;
    private SurfaceView vista;
    private int larghezza, altezza;
    private final SurfaceHolder.Callback superficie = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder h) { if (renderCallback != null) renderCallback.onNativeWindowChanged(h.getSurface()); }
        public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) { ridimensiona(w, hh); }
        public void surfaceDestroyed(SurfaceHolder h) { if (renderCallback != null) renderCallback.onDetachedFromSurface(); }
    };
    private final android.view.View.OnLayoutChangeListener impaginazione =
        (v, l, t, r, b, ol, ot, or, ob) -> ridimensiona(r - l, b - t);

    public UiHelper(ContextErrorPolicy policy) { }
    public RendererCallback getRenderCallback() { return renderCallback; }
    public void setRenderCallback(RendererCallback c) { renderCallback = c; }
    public boolean isReadyToRender() { return vista != null && larghezza > 0 && altezza > 0; }

    public void attachTo(SurfaceView view) {
        vista = view;
        view.getHolder().addCallback(superficie);
        view.addOnLayoutChangeListener(impaginazione);
        // As Filament's own attachTo, a surface that already exists (here: a view already laid out) is reported at once.
        ridimensiona(view.getWidth(), view.getHeight());
    }

    public void detach() {
        if (vista == null) return;
        vista.getHolder().removeCallback(superficie);
        vista.removeOnLayoutChangeListener(impaginazione);
        vista = null;
    }

    private void ridimensiona(int w, int h) {
        if (w == larghezza && h == altezza) return;
        larghezza = w; altezza = h;
        if (renderCallback != null && w > 0 && h > 0) renderCallback.onResized(w, h);
    }
}
