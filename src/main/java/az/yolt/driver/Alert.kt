/*
 * The offer alarm: the ringtone and a vibration repeat every 2 s for the offer's window of left
 * seconds, until stop (an answer, the offer gone or the screen closing) or the window's end.
 * start and stop may come from the poll thread; the deadline is set at once, so active() is right
 * straight after, and the sound work runs on the main looper.
 */
package az.yolt.driver

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

object Alert {
    private val ui = Handler(Looper.getMainLooper())
    @Volatile private var until = 0L
    private var tone: Ringtone? = null
    private var vib: Vibrator? = null

    fun active() = System.currentTimeMillis() < until

    fun start(c: Context, left: Int) {
        val app = c.applicationContext
        until = System.currentTimeMillis() + left * 1000L
        ui.post {
            quiet()
            tone = try { RingtoneManager.getRingtone(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)) } catch (_: Exception) { null }
            vib = app.getSystemService(Vibrator::class.java)
            ui.post(ring)
        }
    }

    fun stop() { until = 0; ui.post { quiet() } }

    private val ring = object : Runnable {
        override fun run() {
            if (!active()) { quiet(); return }
            try { if (tone?.isPlaying == false) tone?.play() } catch (_: Exception) {}
            vib?.vibrate(VibrationEffect.createOneShot(800, VibrationEffect.DEFAULT_AMPLITUDE))
            ui.postDelayed(this, 2000)
        }
    }

    private fun quiet() {
        ui.removeCallbacks(ring)
        try { tone?.stop() } catch (_: Exception) {}
        vib?.cancel(); tone = null; vib = null
    }
}
