// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

import java.nio.Buffer;

public class IndexBuffer {
    public void setBuffer(Engine engine, Buffer buffer) { }

    public static class Builder {
        public enum IndexType { USHORT, UINT }
        public Builder indexCount(int n) { return this; }
        public Builder bufferType(IndexType t) { return this; }
        public IndexBuffer build(Engine engine) { return new IndexBuffer(); }
    }
}
