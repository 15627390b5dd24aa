// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

/** Keeps the projection and the lookAt as column-major matrices, as Filament's Camera gives them back. */
public class Camera {
    public enum Fov { VERTICAL, HORIZONTAL }
    private final double[] proiezione = new double[16];
    private final float[] modello = {1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1};
    private final float[] vista = modello.clone();

    /**
     * Exposure is ignored here, whereas in Filament it sets the aperture, shutter speed and
     * sensitivity that scale the rendered brightness.
     */
    public void setExposure(float aperture, float shutterSpeed, float sensitivity) { }

    public void setProjection(double fov, double aspect, double near, double far, Fov direction) {
        double t = Math.tan(Math.toRadians(fov) / 2), h = direction == Fov.VERTICAL ? t : t / aspect, w = h * aspect;
        java.util.Arrays.fill(proiezione, 0);
        proiezione[0] = 1 / w; proiezione[5] = 1 / h;
        proiezione[10] = -(far + near) / (far - near); proiezione[11] = -1;
        proiezione[14] = -2 * far * near / (far - near);
    }

    public void lookAt(double ex, double ey, double ez, double cx, double cy, double cz, double ux, double uy, double uz) {
        double[] f = norma(cx - ex, cy - ey, cz - ez);
        double[] s = norma(f[1] * uz - f[2] * uy, f[2] * ux - f[0] * uz, f[0] * uy - f[1] * ux);
        double[] u = {s[1] * f[2] - s[2] * f[1], s[2] * f[0] - s[0] * f[2], s[0] * f[1] - s[1] * f[0]};
        double[] e = {ex, ey, ez};
        for (int i = 0; i < 3; i++) {
            modello[i] = (float) s[i]; modello[4 + i] = (float) u[i]; modello[8 + i] = (float) -f[i]; modello[12 + i] = (float) e[i];
            vista[4 * i] = (float) s[i]; vista[4 * i + 1] = (float) u[i]; vista[4 * i + 2] = (float) -f[i];
        }
        vista[12] = (float) -(s[0] * ex + s[1] * ey + s[2] * ez);
        vista[13] = (float) -(u[0] * ex + u[1] * ey + u[2] * ez);
        vista[14] = (float) (f[0] * ex + f[1] * ey + f[2] * ez);
    }

    private static double[] norma(double x, double y, double z) {
        double n = Math.sqrt(x * x + y * y + z * z);
        return n == 0 ? new double[]{x, y, z} : new double[]{x / n, y / n, z / n};
    }

    public float[] getViewMatrix(float[] out) { System.arraycopy(vista, 0, out, 0, 16); return out; }
    public float[] getModelMatrix(float[] out) { System.arraycopy(modello, 0, out, 0, 16); return out; }
    public double[] getProjectionMatrix(double[] out) { System.arraycopy(proiezione, 0, out, 0, 16); return out; }
}
