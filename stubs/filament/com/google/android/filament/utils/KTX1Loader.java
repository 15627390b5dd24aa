// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament.utils;

import com.google.android.filament.Engine;
import com.google.android.filament.Texture;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class KTX1Loader {
    /** A plain cubemap texture, when the bytes start with the KTX 1 identifier. */
    public static Texture createTexture(Engine engine, Buffer buffer) {
        ByteBuffer b = ((ByteBuffer) buffer).duplicate();
        if (b.remaining() < 12 || b.get(b.position() + 1) != 'K' || b.get(b.position() + 5) != '1')
            throw new IllegalArgumentException("not a KTX 1 file");
        return new Texture.Builder().sampler(Texture.Sampler.SAMPLER_CUBEMAP).build(engine);
    }
}
