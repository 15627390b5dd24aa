// Stand-in for Filament (the renderer is not served here): plain objects that keep what the code sets, draw nothing.
package com.google.android.filament.gltfio;

import com.google.android.filament.Box;
import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;
import com.google.android.filament.TransformManager;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a binary glTF's JSON chunk: an entity with a transform per node (named, parented, with its matrix or TRS),
 * a root above them, the bounding box from the POSITION accessors' min/max, the animations' names and lengths.
 * No mesh is uploaded. Null when the bytes are not a glTF binary, as Filament answers.
 */
public class AssetLoader {
    private final Engine engine;
    private final EntityManager em;

    /**
     * The material provider is ignored here, whereas Filament's loader uses it to create each
     * primitive's material instances.
     */
    public AssetLoader(Engine engine, MaterialProvider provider, EntityManager em) { this.engine = engine; this.em = em; }

    public FilamentAsset createAsset(Buffer buffer) { return createInstancedAsset(buffer, new FilamentInstance[1]); }

    public FilamentAsset createInstancedAsset(Buffer buffer, FilamentInstance[] instances) {
        try {
            JSONObject g = json((ByteBuffer) buffer);
            if (g == null) return null;
            TransformManager tm = engine.getTransformManager();
            List<Integer> tutte = new ArrayList<>();
            Map<String, Integer> perNome = new HashMap<>();
            for (int k = 0; k < instances.length; k++) {
                instances[k] = istanza(g, perNome);
                for (int e : instances[k].getEntities()) tutte.add(e);
            }
            int root = instances[0].getRoot();
            if (instances.length > 1) {
                root = em.create();
                tm.create(root);
                for (FilamentInstance i : instances) tm.setParent(i.getRoot(), root);
            }
            int[] entita = new int[tutte.size()];
            for (int i = 0; i < entita.length; i++) entita[i] = tutte.get(i);
            return new FilamentAsset(root, entita, box(g), instances, perNome);
        } catch (Exception e) {
            return null;
        }
    }

    public void destroyAsset(FilamentAsset asset) {
        for (int e : asset.getEntities()) { engine.destroyEntity(e); em.destroy(e); }
        for (FilamentInstance i : asset.istanze) { engine.destroyEntity(i.getRoot()); em.destroy(i.getRoot()); }
        engine.destroyEntity(asset.getRoot());
        em.destroy(asset.getRoot());
    }

    private static JSONObject json(ByteBuffer b) throws Exception {
        ByteBuffer l = b.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int p = l.position();
        // Only the binary container is accepted here, and plain JSON glTF gives null; Filament's
        // loader takes both forms.
        if (l.remaining() < 20 || l.getInt(p) != 0x46546C67 || l.getInt(p + 16) != 0x4E4F534A) return null;
        byte[] testo = new byte[l.getInt(p + 12)];
        l.position(p + 20);
        l.get(testo);
        return new JSONObject(new String(testo, StandardCharsets.UTF_8));
    }

    private FilamentInstance istanza(JSONObject g, Map<String, Integer> perNome) throws Exception {
        TransformManager tm = engine.getTransformManager();
        JSONArray nodi = g.optJSONArray("nodes");
        int n = nodi == null ? 0 : nodi.length();
        int root = em.create();
        tm.create(root);
        int[] entita = new int[n];
        for (int i = 0; i < n; i++) {
            entita[i] = em.create();
            // Each node gets only a transform here, whereas in Filament a node with a mesh also
            // gets a renderable component.
            tm.setTransform(tm.create(entita[i]), matrice(nodi.getJSONObject(i)));
            tm.setParent(entita[i], root);
            String nome = nodi.getJSONObject(i).optString("name", "");
            if (!perNome.containsKey(nome)) perNome.put(nome, entita[i]);
        }
        for (int i = 0; i < n; i++) {
            JSONArray figli = nodi.getJSONObject(i).optJSONArray("children");
            for (int k = 0; figli != null && k < figli.length(); k++) tm.setParent(entita[figli.getInt(k)], entita[i]);
        }
        JSONArray anim = g.optJSONArray("animations"), acc = g.optJSONArray("accessors");
        int na = anim == null ? 0 : anim.length();
        String[] nomi = new String[na];
        float[] durate = new float[na];
        for (int i = 0; i < na; i++) {
            JSONObject a = anim.getJSONObject(i);
            nomi[i] = a.optString("name", "");
            JSONArray camp = a.optJSONArray("samplers");
            for (int k = 0; camp != null && k < camp.length(); k++) {
                JSONArray max = acc.getJSONObject(camp.getJSONObject(k).getInt("input")).optJSONArray("max");
                if (max != null) durate[i] = Math.max(durate[i], (float) max.optDouble(0, 0));
            }
        }
        return new FilamentInstance(root, entita, new Animator(nomi, durate));
    }

    /** The node's local matrix, column-major: "matrix", or T·R·S. */
    private static float[] matrice(JSONObject nodo) throws Exception {
        float[] m = new float[16];
        JSONArray a = nodo.optJSONArray("matrix");
        if (a != null) { for (int i = 0; i < 16; i++) m[i] = (float) a.optDouble(i); return m; }
        float[] t = vettore(nodo, "translation", 0, 0, 0), q = vettore(nodo, "rotation", 0, 0, 0, 1), s = vettore(nodo, "scale", 1, 1, 1);
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float[] r = {1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w),
            2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w),
            2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y)};
        for (int c = 0; c < 3; c++) for (int l = 0; l < 3; l++) m[c * 4 + l] = r[c * 3 + l] * s[c];
        m[12] = t[0]; m[13] = t[1]; m[14] = t[2]; m[15] = 1;
        return m;
    }

    private static float[] vettore(JSONObject o, String k, float... predefinito) {
        JSONArray a = o.optJSONArray(k);
        for (int i = 0; a != null && i < predefinito.length; i++) predefinito[i] = (float) a.optDouble(i);
        return predefinito;
    }

    private static Box box(JSONObject g) throws Exception {
        JSONArray mesh = g.optJSONArray("meshes"), acc = g.optJSONArray("accessors");
        float[] lo = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE}, hi = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; mesh != null && i < mesh.length(); i++) {
            JSONArray prim = mesh.getJSONObject(i).optJSONArray("primitives");
            for (int k = 0; prim != null && k < prim.length(); k++) {
                JSONObject attr = prim.getJSONObject(k).optJSONObject("attributes");
                if (attr == null || !attr.has("POSITION")) continue;
                JSONObject a = acc.getJSONObject(attr.optInt("POSITION"));
                JSONArray mn = a.optJSONArray("min"), mx = a.optJSONArray("max");
                for (int c = 0; mn != null && mx != null && c < 3; c++) {
                    lo[c] = Math.min(lo[c], (float) mn.optDouble(c)); hi[c] = Math.max(hi[c], (float) mx.optDouble(c));
                }
            }
        }
        if (lo[0] > hi[0]) return new Box(0, 0, 0, 0, 0, 0);
        return new Box((lo[0] + hi[0]) / 2, (lo[1] + hi[1]) / 2, (lo[2] + hi[2]) / 2, (hi[0] - lo[0]) / 2, (hi[1] - lo[1]) / 2, (hi[2] - lo[2]) / 2);
    }
}
