// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament;

import java.nio.Buffer;

public class VertexBuffer {
    public enum VertexAttribute { POSITION, TANGENTS, COLOR, UV0, UV1 }
    public enum AttributeType { FLOAT2, FLOAT3, FLOAT4, UBYTE4, SHORT4 }
    public void setBufferAt(Engine engine, int index, Buffer buffer) { }

    public static class Builder {
        public Builder bufferCount(int n) { return this; }
        public Builder vertexCount(int n) { return this; }
        public Builder attribute(VertexAttribute a, int bufferIndex, AttributeType t, int offset, int stride) { return this; }
        public Builder normalized(VertexAttribute a) { return this; }
        public VertexBuffer build(Engine engine) { return new VertexBuffer(); }
    }
}
