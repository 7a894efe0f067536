/*
 * Tracks a single pending order offer and turns it into a missed-order count with a notification
 * once its reply window has passed. offered stores the offer's id, code, price and deadline,
 * overwriting any earlier pending offer. answered drops the pending id. sweep is synchronized; it
 * moves an expired pending offer into the counter and last-missed fields, then posts the
 * notification whose text comes from lines. clear wipes those fields and cancels the notification.
 */
package az.yolt.driver

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Qaçırılan sifarişlər modulu.
 *
 * Necə işləyir: [offered] pəncərənin bağlanacağı anı qeydə alır; pəncərə bitib cavab
 * gəlməyəndə [sweep] sifarişi qaçırılmış sayır və toplu, rəqəmli bir bildiriş göstərir.
 * [clear] sayğacı sıfırlayır və bildirişi söndürür.
 */
object Missed {
  private const val NOTIF_ID = 4

  private fun p(c: Context) = Api.prefs(c)

  /** Təklif gələndə — pəncərənin bağlanacağı anı qeydə ver. */
  fun offered(c: Context, o: JSONObject) {
    // If "left" is absent, 30 seconds is used; left=12 at time T gives a deadline of T+12000 ms.
    val leftSec = o.optLong("left", 30)
    val deadline = System.currentTimeMillis() + leftSec * 1000
    p(c).edit()
      .putLong("m_pend_oid", o.optLong("oid"))
      .putString("m_pend_code", o.optString("code"))
      .putString("m_pend_price", o.optString("price"))
      .putLong("m_pend_until", deadline)
      .apply()
  }

  /** Sifariş cavablandırıldı — bu id-ni qaçırılmış sayma. */
  fun answered(c: Context, oid: Long) {
    val pid = p(c).getLong("m_pend_oid", 0)
    // The id is removed only when it matches, so a late answer to an older offer leaves a newer
    // pending one in place.
    if (pid == oid) p(c).edit().remove("m_pend_oid").apply()
  }

  /** Pəncərə bağlanıb, cavab yox? — qaçırılıb, hesabla. */
  @Synchronized
  fun sweep(c: Context) {
    val pref = p(c)
    val oid = pref.getLong("m_pend_oid", 0)
    // Zero means nothing is pending, because the key is either absent or was removed by answered
    // or an earlier sweep.
    if (oid == 0L) return
    val until = pref.getLong("m_pend_until", 0)
    // 1.5s bağlanma haşiyəsi.
    if (System.currentTimeMillis() < until + 1500) return
    // Removing m_pend_oid in this same edit stops a later sweep from counting this offer again;
    // with a deadline of T+30000, a sweep at T+31000 returns early and one at T+31500 counts.
    val n = pref.getInt("m_n", 0) + 1
    pref.edit()
      .remove("m_pend_oid")
      .putInt("m_n", n)
      .putString("m_code", pref.getString("m_pend_code", ""))
      .putString("m_price", pref.getString("m_pend_price", ""))
      .putLong("m_t", System.currentTimeMillis())
      .apply()
    notifyMissed(c)
  }

  fun count(c: Context): Int = p(c).getInt("m_n", 0)

  /** Bildiriş üçün hazır mətn — (başlıq, alt). */
  fun lines(c: Context): Pair<String, String> {
    val pref = p(c)
    val n = pref.getInt("m_n", 0)
    // If m_t was never set, this formats epoch zero in the device time zone.
    val time = SimpleDateFormat("HH:mm", Locale.US)
      .format(Date(pref.getLong("m_t", 0)))
    // A count of 0 or 1 gives the singular title.
    val title = if (n > 1) "⚠️ $n sifariş qaçırıldı" else "⚠️ Son sifariş qaçırıldı"
    val code = pref.getString("m_code", "") ?: ""
    val price = pref.getString("m_price", "") ?: ""
    val tail = buildString {
      append(time)
      if (code.isNotEmpty()) append(" · #").append(code)
      if (price.isNotEmpty()) append(" · ").append(price)
    }
    return title to tail
  }

  /** Sayğacı sıfırla — bildirişi də söndür. */
  fun clear(c: Context) {
    // The pending-offer keys are kept, so an offer still in its window can be swept later.
    p(c).edit().remove("m_n").remove("m_code").remove("m_price").remove("m_t").apply()
    try {
      (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID)
    } catch (e: Exception) {
    }
  }

  private fun notifyMissed(c: Context) {
    try {
      Notif.ensure(c)
      val (title, sub) = lines(c)
      // Request code NOTIF_ID with FLAG_UPDATE_CURRENT reuses and updates a single PendingIntent.
      val tap = PendingIntent.getActivity(
        c, NOTIF_ID,
        Intent(c, MainActivity::class.java).addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        ),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
      // Reusing NOTIF_ID replaces the previous missed notification instead of adding another.
      val b = Notification.Builder(c, Notif.CH_MISSED)
        .setSmallIcon(android.R.drawable.ic_dialog_alert)
        .setContentTitle(title)
        .setContentText(sub)
        .setContentIntent(tap)
        .setAutoCancel(true)
      (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .notify(NOTIF_ID, b.build())
    } catch (e: Exception) {
    }
  }
}
