/*
 * Keeps a game session alive as a foreground service, with an ongoing notification and a partial
 * wake lock. The companion helpers start the service with a player name, stop it, or re-post the
 * notification under a new title. The notification's exit button sends AZIONE_ESCI back to
 * onStartCommand, which calls SessioneViva.chiediUscita and then stops the service. onDestroy
 * releases the wake lock. The channel is created before anything is posted.
 */
package com.bravonor.app.game

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.IBinder
import android.os.PowerManager
import com.bravonor.app.MainActivity
import com.bravonor.app.R

/**
 * Service in foreground: tiene viva la sessione di gioco mostrando una notifica
 * permanente, con un'azione per uscire dal gioco.
 */
class SessioneService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Both branches return START_NOT_STICKY, so the system does not recreate the service after
     * killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == AZIONE_ESCI) {
            SessioneViva.chiediUscita()
            stopSelf()
            return START_NOT_STICKY
        }
        // A missing extra yields an empty name, which notifica shows as the title "Bravonor".
        val nome = intent?.getStringExtra(EXTRA_NOME) ?: ""
        creaCanale(this)
        // startForeground has to follow the startForegroundService call in avvia. The channel is
        // created first because the notification is built on CANALE.
        startForeground(ID_NOTIFICA, notifica(this, nome))
        acquisisciWakeLock()
        return START_NOT_STICKY
    }

    // Tiene la CPU sveglia mentre la sessione è viva. Rilasciato in onDestroy.
    private fun acquisisciWakeLock() {
        // Repeated start commands, such as avvia called twice, reuse the held lock instead of
        // acquiring another.
        if (wakeLock?.isHeld == true) return
        val power = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bravonor:sessione").apply {
            // The lock is not reference-counted, so the single release in rilasciaWakeLock frees
            // it however many times acquire ran.
            setReferenceCounted(false)
            acquire()
        }
    }

    private fun rilasciaWakeLock() {
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        rilasciaWakeLock()
        super.onDestroy()
    }

    companion object {
        private const val CANALE = "sessione"
        private const val ID_NOTIFICA = 1
        private const val EXTRA_NOME = "nome"
        // Azione sulla notifica: chiude la sessione.
        private const val AZIONE_ESCI = "com.bravonor.app.ESCI"

        fun avvia(ctx: Context, nome: String) {
            val i = Intent(ctx, SessioneService::class.java)
                .putExtra(EXTRA_NOME, nome)
            ctx.startForegroundService(i)
        }

        fun ferma(ctx: Context) {
            ctx.stopService(Intent(ctx, SessioneService::class.java))
        }

        /**
         * Posting under ID_NOTIFICA replaces the service's visible notification in place rather
         * than adding a second one.
         */
        fun aggiornaNome(ctx: Context, nome: String) {
            creaCanale(ctx)
            ctx.getSystemService(NotificationManager::class.java)!!
                .notify(ID_NOTIFICA, notifica(ctx, nome))
        }

        private fun notifica(ctx: Context, nome: String): Notification {
            // Android 12 and later require a mutability flag. FLAG_UPDATE_CURRENT refreshes the
            // extras of a matching PendingIntent that already exists.
            val flag = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            val apri = PendingIntent.getActivity(
                ctx, 0,
                Intent(ctx, MainActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP),
                flag)
            // Tasto "Esci dal gioco" sulla notifica.
            val esci = PendingIntent.getService(
                ctx, 1,
                Intent(ctx, SessioneService::class.java).setAction(AZIONE_ESCI), flag)
            val icona = Icon.createWithResource(ctx, R.drawable.ic_notifica)
            val b = Notification.Builder(ctx, CANALE)
                .setContentTitle(nome.ifEmpty { "Bravonor" })
                .setContentText("Sei in gioco")
                .setSmallIcon(R.drawable.ic_notifica)
                .setContentIntent(apri)
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(Notification.Action.Builder(icona, "Esci dal gioco", esci).build())
            return b.build()
        }

        private fun creaCanale(ctx: Context) {
            val mgr = ctx.getSystemService(NotificationManager::class.java)!!
            // The early return leaves an existing channel untouched, so its sound, vibration and
            // importance settings are never recreated.
            if (mgr.getNotificationChannel(CANALE) != null) return
            val canale = NotificationChannel(
                CANALE, "Sessione di gioco", NotificationManager.IMPORTANCE_LOW
            ).apply {
                setShowBadge(false)
                setSound(null, null)
                enableVibration(false)
            }
            mgr.createNotificationChannel(canale)
        }
    }
}
