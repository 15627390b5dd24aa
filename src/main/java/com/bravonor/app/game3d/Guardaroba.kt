package com.bravonor.app.game3d

import android.content.Context
import com.bravonor.app.api.Aspetto
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Raccoglie i modelli 3D di PG e mostri. Carica tutto in background: finché un
 * modello non è arrivato, chi lo chiede riceve null.
 */
class Guardaroba(
    private val ctx: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Both manifests stay null until apri's background loads finish, and every lookup returns null
     * until then.
     */
    private var bestiario: ManifestMob? = null
    private var manifest: ManifestPg3d? = null

    // chiave → modello del PG già scaricato.
    private val pronti = ConcurrentHashMap<String, ModelloPg>()
    // chiavi in fase di scaricamento.
    private val inArrivo = ConcurrentHashMap.newKeySet<String>()
    private val ignoti = ConcurrentHashMap.newKeySet<String>() // senza modello: statuina

    // "mob:vnum" → modello del mostro già scaricato.
    private val prontiMob = ConcurrentHashMap<String, ModelloMob>()

    /** Carica in background i manifest non ancora caricati. */
    fun apri() {
        if (manifest == null) scope.launch(Dispatchers.IO) { manifest = ManifestPg3d.carica(ctx) }
        if (bestiario == null) scope.launch(Dispatchers.IO) { bestiario = ManifestMob.carica(ctx) }
    }

    /**
     * Il modello del mostro con questo vnum, se è già scaricato.
     *
     * @return il modello pronto, oppure null; se il bestiario lo conosce e non
     *         è ancora arrivato ne avvia lo scaricamento. Non ci prova più se
     *         sa già di non averlo.
     */
    fun mostroDi(vnum: Int): ModelloMob? {
        // The "mob:" prefix lets monster keys share ignoti and inArrivo with PG keys, which are
        // four numbers, without clashing.
        val chiave = "mob:$vnum"
        prontiMob[chiave]?.let { return it }
        // A key already known to have no model, or still downloading, never starts a second
        // download.
        if (chiave in ignoti || chiave in inArrivo) return null
        val tabella = bestiario ?: return null
        val artefatto = tabella.modello(vnum)
        if (artefatto == null) { ignoti.add(chiave); return null }
        // With four downloads in flight the key is not marked, so a later call tries again. add
        // fails if another caller claimed the key first.
        if (inArrivo.size >= IN_VIAGGIO_MAX || !inArrivo.add(chiave)) return null
        scope.launch(Dispatchers.IO) {
            try {
                val byte = scaricaGlb(ctx, artefatto.url)
                // A null download marks the key as ignoto, and it is never retried.
                if (byte != null) prontiMob[chiave] = ModelloMob(byte, artefatto.alto)
                else ignoti.add(chiave)
            } finally {
                // The key is released even if the download throws. A throw adds nothing to ignoti,
                // so that key may be tried again.
                inArrivo.remove(chiave)
            }
        }
        return null
    }

    /**
     * Il modello del PG così vestito, se è già scaricato; altrimenti ne avvia
     * lo scaricamento (se il manifest lo conosce) e restituisce null.
     */
    fun modelloDi(job: Int, armatura: Int, arma: Int, capelli: Int): ModelloPg? {
        val chiave = chiaveDi(job, armatura, arma, capelli)
        pronti[chiave]?.let { return it }
        if (chiave in ignoti || chiave in inArrivo) return null  // senza modello: statuina
        val manifest = this.manifest ?: return null
        // render3d takes capelli before arma, unlike this method.
        val artefatto = manifest.render3d(job, armatura, capelli, arma)
        if (artefatto == null) { ignoti.add(chiave); return null }
        if (inArrivo.size >= IN_VIAGGIO_MAX || !inArrivo.add(chiave)) return null
        scope.launch(Dispatchers.IO) {
            try {
                val byte = scaricaGlb(ctx, artefatto.corpoUrl)
                if (byte != null) {
                    // L'arma è facoltativa: senza URL il modello resta a mani vuote.
                    val mano = artefatto.armaUrl?.let { url -> scaricaGlb(ctx, url) }
                    pronti[chiave] = ModelloPg(byte, mano, artefatto.ossoArma, artefatto.anim)
                } else ignoti.add(chiave)
            } finally {
                inArrivo.remove(chiave)
            }
        }
        return null
    }

    /** L'aspetto per armatura e arma, o null finché il manifest non è caricato. */
    fun aspettoDi(armatura: Int, arma: Int): Aspetto? {
        val manifest = this.manifest ?: return null
        // For example, armatura 13 and arma 27 give 3 and 7. With arma 0 the weapon is null and
        // its digit is 0.
        return Aspetto(
            armatura, 0, if (arma != 0) arma else null,
            if (armatura > 2) armatura % 10 else 0,
            if (arma != 0) arma % 10 else 0,
            manifest.specularDi(armatura), manifest.specularDi(arma),
        )
    }

    /**
     * Order is job:armatura:arma:capelli, so (1, 13, 27, 2) gives "1:13:27:2". A change in any
     * part means a separate download.
     */
    fun chiaveDi(job: Int, armatura: Int, arma: Int, capelli: Int): String =
        "$job:$armatura:$arma:$capelli"

    companion object {
        /** GLB in volo insieme, al massimo. */
        private const val IN_VIAGGIO_MAX = 4
    }
}
