// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

import java.nio.Buffer;

public class Texture {
    public enum Sampler { SAMPLER_2D, SAMPLER_2D_ARRAY, SAMPLER_CUBEMAP }
    public enum InternalFormat { R8, RGBA8, SRGB8_A8, RGBA16F }
    public enum Format { R, RGBA }
    public enum Type { UBYTE, HALF }
    /**
     * Uploads and mipmap generation do nothing here, whereas Filament copies the buffer's pixels
     * into the texture level.
     */
    public void setImage(Engine e, int level, PixelBufferDescriptor b) { }
    public void setImage(Engine e, int level, PixelBufferDescriptor b, int[] faceOffsetsInBytes) { }
    public void setImage(Engine e, int level, int x, int y, int z, int w, int h, int d, PixelBufferDescriptor b) { }
    public void generateMipmaps(Engine e) { }

    public static class PixelBufferDescriptor {
        public PixelBufferDescriptor(Buffer storage, Format format, Type type) { }
        public PixelBufferDescriptor(Buffer storage, Format format, Type type, int alignment, int left, int top, int stride,
                                     Object handler, Runnable callback) { }
    }

    public static class Builder {
        public Builder width(int v) { return this; }
        public Builder height(int v) { return this; }
        public Builder depth(int v) { return this; }
        public Builder levels(int v) { return this; }
        public Builder sampler(Sampler s) { return this; }
        public Builder format(InternalFormat f) { return this; }
        public Texture build(Engine engine) { return new Texture(); }
    }
}
