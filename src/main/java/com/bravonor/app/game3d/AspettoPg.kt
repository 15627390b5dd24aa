package com.bravonor.app.game3d

import com.bravonor.app.api.suServer
import android.content.Context
import android.graphics.BitmapFactory
import com.google.android.filament.Engine
import com.google.android.filament.Material
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.gltfio.FilamentAsset
import com.bravonor.app.api.Render3d
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale

/**
 * Il modello 3D del PG: scarica i GLB (corpo + arma) dal sito, con cache su disco.
 * Se il download fallisce non crasha: si ricade sul GLB locale della classe.
 */

/** Il sito da cui scarichiamo i modelli. */
const val SITO_PG3D = "https://gioco-pg.example"

/**
 * A single client is shared by every model download.
 */
private val httpPg3d = OkHttpClient()

/** GLB di fallback (omino di default) per classe di PG. Gli asset in `assets/<nome>`. */
fun glbDiClasse(classe: String): String = when (classe.lowercase()) {
    "ninja" -> "ninja.glb"
    "sura" -> "sura.glb"
    "sciamano", "sciamana" -> "shaman.glb"
    else -> "warrior.glb" // guerriero (e default)
}

/**
 * Scarica un GLB (corpo o arma) con cache: prima guarda il file in cache, altrimenti lo prende dal
 * sito. `urlRelativo` è quello che dà l'API render3d.
 * Bloccante → chiamalo su Dispatchers.IO. Ritorna null se non riesce.
 */
fun scaricaGlb(ctx: Context, urlRelativo: String): ByteArray? {
    // The cache is keyed only by the last path segment, so two URLs ending in the same name share
    // one file.
    val nome = urlRelativo.substringAfterLast('/')
    val f = File(ctx.cacheDir, "pg3d/$nome")
    // A zero-length file counts as a miss and is downloaded again.
    if (f.exists() && f.length() > 0) return f.readBytes()
    val resp = try {
        httpPg3d.newCall(Request.Builder().url(suServer("$SITO_PG3D$urlRelativo")).build()).execute()
    } catch (_: Exception) {
        return null
    }
    return try {
        resp.use { r ->
            if (!r.isSuccessful) return null
            val bytes = r.body?.bytes() ?: return null
            f.parentFile?.mkdirs()
            // If the write fails, the catch returns null even though the bytes were downloaded.
            // The bytes go to a side file renamed only once whole, so a write that stops partway
            // never leaves a truncated model as a cache hit.
            File(f.path + ".part").apply { writeBytes(bytes); renameTo(f) }
            bytes
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * Scarica dal sito corpo (+ arma destra) per [render3d]; se manca o fallisce, ricade sugli ASSET locali
 * (l'omino fallback) — così il rendering non resta mai vuoto/bianco.
 */
suspend fun caricaModelloPg(ctx: Context, render3d: Render3d?, classe: String): ModelloPg =
    withContext(Dispatchers.IO) {
        val motivo = if (render3d == null) {
            "il sito non ha ancora il modello di questo personaggio"
        } else {
            // If the body download fails, the whole model falls back to the local asset and the
            // weapon is not tried.
            val corpo = scaricaGlb(ctx, render3d.corpoUrl) ?: return@withContext ModelloPg(
                ctx.assets.open(glbDiClasse(classe)).use { it.readBytes() },
                null, null, null, ripiego = "modello non scaricato: ${render3d.corpoUrl}",
            )
            // A failed weapon download leaves the weapon null but keeps the downloaded body.
            val arma = render3d.armaUrl?.let { scaricaGlb(ctx, it) }
            return@withContext ModelloPg(corpo, arma, render3d.ossoArma, render3d.anim)
        }
        // Nessun URL dal sito: tutto fallback locale, motivo tenuto per la diagnostica.
        ModelloPg(
            ctx.assets.open(glbDiClasse(classe)).use { it.readBytes() },
            null, null, null, ripiego = motivo,
        )
    }

/** ByteBuffer diretto dai byte: lo richiedono materiali/asset Filament durante il build. */
fun bufferDiretto(b: ByteArray): ByteBuffer =
    ByteBuffer.allocateDirect(b.size).apply { put(b); rewind() }


// Specular map: la stessa formula per corpo e arma, cambia solo il peso
// (1.6 sull'arma, 1.3 sull'armatura/corpo).
private const val GAIN_SPEC_ARMA = 1.6f
private const val GAIN_SPEC_ARMATURA = 1.3f

/** Legge dal GLB i byte della base-colour texture per nome-materiale (parsing minimo; niente lib). */
private fun textureBasePerMateriale(glb: ByteArray): Map<String, ByteArray> {
    val out = LinkedHashMap<String, ByteArray>()
    try {
        val bb = ByteBuffer.wrap(glb).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        bb.position(12)                       // "glTF", versione, lunghezza
        // The first int is the JSON chunk length; the second, the chunk type, is read only to skip
        // it.
        val jsonLen = bb.int; bb.int
        val json = ByteArray(jsonLen).also { bb.get(it) }
        // The BIN chunk's data starts after the 12-byte file header, the 8-byte JSON chunk header,
        // the JSON bytes and the 8-byte BIN chunk header. For example, jsonLen 1000 gives 12 + 8 +
        // 1000 + 8 = 1028.
        val bin = 12 + 8 + jsonLen + 8        // inizio chunk BIN (i bufferView indicizzano dopo il suo header)
        val g = org.json.JSONObject(String(json, Charsets.UTF_8))
        val mats = g.optJSONArray("materials") ?: return out
        val textures = g.optJSONArray("textures")
        val images = g.optJSONArray("images")
        val views = g.optJSONArray("bufferViews")
        for (i in 0 until mats.length()) {
            val m = mats.getJSONObject(i)
            val name = m.optString("name")
            val tex = m.optJSONObject("pbrMetallicRoughness")?.optJSONObject("baseColorTexture")
                ?.optInt("index", -1) ?: -1
            // Results are keyed by material name, so unnamed materials are skipped.
            if (name.isEmpty() || tex < 0 || textures == null || images == null || views == null) continue
            val img = textures.getJSONObject(tex).optInt("source", -1)
            if (img < 0) continue
            val view = images.getJSONObject(img).optInt("bufferView", -1)
            if (view < 0) continue
            val bv = views.getJSONObject(view)
            val start = bin + bv.optInt("byteOffset", 0)
            // An offset or length outside the file throws here. The catch ends the whole loop, so
            // only the materials already collected are returned.
            out[name] = glb.copyOfRange(start, start + bv.getInt("byteLength"))
        }
    } catch (_: Exception) { /* best-effort: niente texture → niente specular */ }
    return out
}

/** PNG → Texture Filament. */
private fun texturaDaPng(engine: Engine, png: ByteArray): Texture? {
    val opt = BitmapFactory.Options().apply {
        // Straight (non-premultiplied) alpha is kept for the RGBA upload.
        inPremultiplied = false
        inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888
    }
    val bmp = BitmapFactory.decodeByteArray(png, 0, png.size, opt) ?: return null
    // With ARGB_8888, byteCount is width × height × 4, matching the RGBA/UBYTE descriptor below.
    val buf = ByteBuffer.allocateDirect(bmp.byteCount)
    bmp.copyPixelsToBuffer(buf); buf.rewind()
    val tex = Texture.Builder().width(bmp.width).height(bmp.height).levels(1)
        .sampler(Texture.Sampler.SAMPLER_2D).format(Texture.InternalFormat.SRGB8_A8).build(engine)
    tex.setImage(engine, 0, Texture.PixelBufferDescriptor(buf, Texture.Format.RGBA, Texture.Type.UBYTE))
    // The pixels were already copied into buf, so the bitmap can be freed.
    bmp.recycle()
    return tex
}

/** Sovrascrive l'instance diffuse con la variante specular (base + sphere + power). */
private fun applicaSpecularClient(
    ctx: Context, engine: Engine, asset: FilamentAsset, glb: ByteArray,
    potenza100: Int, spheremapAsset: String, gain: Float, saltaFaceHair: Boolean,
) {
    // Zero or negative power leaves the diffuse materials untouched.
    if (potenza100 <= 0) return
    // The value is clamped to 0..1 before the gain. 150 gives 1.0 × 1.3 = 1.3 on the body, and 50
    // gives 0.5 × 1.6 = 0.8 on the weapon.
    val norm = (potenza100 / 100f).coerceIn(0f, 1f)
    try {
        val strength = norm * gain
        val matBytes = ctx.assets.open("materials/armor_spec.filamat").use { it.readBytes() }
        val mat = Material.Builder().payload(bufferDiretto(matBytes), matBytes.size).build(engine)
        val sphereBytes = ctx.assets.open(spheremapAsset).use { it.readBytes() }
        val sphere = texturaDaPng(engine, sphereBytes) ?: return
        val sampler = TextureSampler(
            TextureSampler.MinFilter.LINEAR, TextureSampler.MagFilter.LINEAR, TextureSampler.WrapMode.REPEAT,
        )
        val basi = textureBasePerMateriale(glb)
        val texCache = HashMap<String, Texture?>()
        val instCache = HashMap<String, com.google.android.filament.MaterialInstance>()
        fun base(nome: String): Texture? = texCache.getOrPut(nome) {
            basi[nome]?.let { texturaDaPng(engine, it) }
        }
        val rm = engine.renderableManager
        for (ent in asset.entities) {
            // Entities without a renderable component return 0 and are skipped.
            val ri = rm.getInstance(ent).takeIf { it != 0 } ?: continue
            for (p in 0 until rm.getPrimitiveCount(ri)) {
                val nome = rm.getMaterialInstanceAt(ri, p).name
                val n = nome.lowercase(Locale.ROOT)
                // Names are lowercased with Locale.ROOT so the match does not depend on the device
                // language.
                if (saltaFaceHair && (n.contains("face") || n.startsWith("hair"))) continue
                if (nome !in basi) continue   // niente texture base → lascia diffuse
                // One instance per material name, shared by every primitive that uses that name.
                val mi = instCache.getOrPut(nome) {
                    base(nome)?.let { b ->
                        mat.createInstance().apply {
                            setParameter("base", b, sampler)
                            setParameter("sphere", sphere, sampler)
                            setParameter("power", strength)
                        }
                    } ?: mat.defaultInstance   // PNG non decodificabile → instance di default del materiale
                }
                rm.setMaterialInstanceAt(ri, p, mi)
            }
        }
    } catch (_: Exception) { /* best-effort: resta la diffuse */ }
}

/** Specular dell'armatura (corpo, salta face/hair) con spheremap.png. */
fun applicaSpecularArmatura(ctx: Context, engine: Engine, asset: FilamentAsset, corpoGlb: ByteArray, potenza100: Int) =
    applicaSpecularClient(ctx, engine, asset, corpoGlb, potenza100, "materials/spheremap.png", GAIN_SPEC_ARMATURA, true)

/** Specular dell'arma con spheremap01.png; niente esclusione face/hair. */
fun applicaSpecularArma(ctx: Context, engine: Engine, asset: FilamentAsset, armaGlb: ByteArray, potenza100: Int) =
    applicaSpecularClient(ctx, engine, asset, armaGlb, potenza100, "materials/spheremap01.png", GAIN_SPEC_ARMA, false)
