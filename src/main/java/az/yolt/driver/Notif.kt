/*
 * Creates the app's notification channels. Each channel is created only when
 * getNotificationChannel returns null, so ensure can be called before every notification (as
 * Missed does) without resetting settings the user has changed. The channels differ in importance,
 * sound, vibration and lock-screen visibility.
 */
package az.yolt.driver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** Bildiriş kanalları. */
object Notif {
  const val CH_SERVICE = "service"
  const val CH_OFFER = "offer3"   // yeni sifariş
  const val CH_CHAT = "chat1"     // müştəri mesajı (səsli)
  const val CH_MISSED = "missed1" // qaçırılan sifariş

  fun ensure(c: Context) {
    val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (nm.getNotificationChannel(CH_SERVICE) == null)
      nm.createNotificationChannel(NotificationChannel(CH_SERVICE, "Yolt onlayn", NotificationManager.IMPORTANCE_LOW))
    // köhnə sifariş kanallarını sil
    for (old in listOf("offer", "offer2")) {
      // Removes the "offer" and "offer2" channels if present, so they no longer appear in system
      // settings.
      if (nm.getNotificationChannel(old) != null) nm.deleteNotificationChannel(old)
    }
    // qaçırılan sifariş — səssiz, titrəməsiz, kilid ekranında görünən
    if (nm.getNotificationChannel(CH_MISSED) == null) {
      val ch = NotificationChannel(CH_MISSED, "Qaçırılan sifariş", NotificationManager.IMPORTANCE_DEFAULT)
      // A null sound and disabled vibration make the default-importance channel silent.
      ch.setSound(null, null); ch.enableVibration(false)
      ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      nm.createNotificationChannel(ch)
    }
    if (nm.getNotificationChannel(CH_CHAT) == null) {
      // Chat keeps the default channel sound at high importance.
      val ch = NotificationChannel(CH_CHAT, "Müştəri mesajları", NotificationManager.IMPORTANCE_HIGH)
      ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      nm.createNotificationChannel(ch)
    }
    if (nm.getNotificationChannel(CH_OFFER) == null) {
      // The offer channel has high importance but is made silent on the next line.
      val ch = NotificationChannel(CH_OFFER, "Yeni sifariş", NotificationManager.IMPORTANCE_HIGH)
      ch.setSound(null, null); ch.enableVibration(false)
      ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      nm.createNotificationChannel(ch)
    }
  }
}
