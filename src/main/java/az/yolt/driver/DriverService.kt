/*
 * Keeps the driver online as a foreground location service. Location fixes from the GPS and
 * network providers land in lastLoc. One background thread posts them to the server, and the other
 * long-polls for offers and active-order state. Starting depends on the want_online preference,
 * and both loops run only while alive is true; a 401 or 426 reply in either loop clears the online
 * preferences, sets alive to false and stops the service. onlineSent gates the poll loop, and
 * either loop can clear it to force a fresh /app/online call. Poll replies drive the offer,
 * active-order, chat and cancellation notifications.
 */
package az.yolt.driver

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import org.json.JSONObject

/**
 * Sürücünün onlayn servisi: yer LocationListener ilə alınır, onlayn/yer göndərişi
 * və poll ayrı axınlarda gedir.
 */
class DriverService : Service(), LocationListener {

    /**
     * Shared by both worker threads and the main thread; setting it to false ends both loops at
     * their next check.
     */
    @Volatile private var alive = false
    /**
     * True once /app/online returned 200 for sentRole; pollLoop idles while it is false, and a
     * role change or an online=false reply resets it.
     */
    @Volatile private var onlineSent = false
    @Volatile private var sentRole = ""   // hansı rolla /online çağırmışıq
    @Volatile private var lastLoc: Location? = null
    /**
     * Offer id last shown, sent as the poll's seen parameter and cleared when the reply reports
     * offer_gone.
     */
    private var seen = ""
    /**
     * Signature from the latest poll reply, echoed back URL-encoded in the next poll.
     */
    private var pollSig = ""
    /**
     * Id of the active order from the latest reply, or empty when there is none; the cancellation
     * notice in handleState fires only when this was set.
     */
    private var pollLast = ""

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * startForeground runs before the want_online check, so even a start that stops at once has
     * posted notification 1 first.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Notif.ensure(this)
        val n = ongoing("Yolt onlayndır", "Siz onlaynsınız", false)
        // The three-argument startForeground with a service type exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(1, n)
        if (!Api.prefs(this).getBoolean("want_online", false)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start commands only refresh the notification; the alive guard keeps a single
        // pair of loops and one set of location registrations.
        if (!alive) {
            alive = true
            startLocation()
            Thread { locLoop() }.start()
            Thread { pollLoop() }.start()
        }
        return START_STICKY   // öləndə sistem servisi yenidən başladır
    }

    /** Server tətbiqin yenilənməsini tələb edir — onlayndan çıx və yeniləməni aç */
    private fun updateLost() {
        setStatus("Tətbiqi yeniləyin")
        Api.prefs(this).edit().putBoolean("want_online", false).putBoolean("online", false).apply()
        alive = false // loc/poll döngüləri dayanır
        Updater.open(this)
        stopSelf()
    }

    /** Sessiya düşüb — tokeni sil və dayan */
    private fun authLost() {
        setStatus("Giriş vaxtı bitib. Yenidən daxil olun.")
        // Clearing want_online as well makes any later start command stop the service at once.
        Api.prefs(this).edit().remove("token")
            .putBoolean("want_online", false)
            .putBoolean("online", false).apply()
        alive = false
        stopSelf()
    }

    /**
     * Builds the ongoing notification posted under id 1; order picks OrderActivity as the tap
     * target, otherwise MainActivity.
     */
    private fun ongoing(title: String, text: String, order: Boolean): Notification {
        val cls = if (order) OrderActivity::class.java else MainActivity::class.java
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, cls), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, Notif.CH_SERVICE)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(title).setContentText(text).setOngoing(true)
            .setContentIntent(pi).build()
    }

    private fun setStatus(s: String) {
        Api.prefs(this).edit().putString("status", s).apply()
    }

    /**
     * Swallows interruption so a sleep never ends a loop; only the loop's own alive check does
     * that.
     */
    private fun nap(ms: Long) { try { Thread.sleep(ms) } catch (_: InterruptedException) {} }

    /**
     * Registers every enabled provider with a 5 s minimum interval and no distance filter,
     * delivered on the main looper. A cached fix seeds lastLoc only if nothing is set yet and it
     * is under two minutes old, so the first provider's recent fix wins: a GPS fix 90 s old is
     * used, one 150 s old is ignored. A SecurityException skips the remaining providers, which
     * leaves locLoop reporting that it is searching.
     */
    private fun startLocation() {
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        try {
            for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (lm.isProviderEnabled(p)) {
                    lm.requestLocationUpdates(p, 5000L, 0f, this, Looper.getMainLooper())
                    lm.getLastKnownLocation(p)?.let { l ->
                        if (lastLoc == null && System.currentTimeMillis() - l.time < 120_000) lastLoc = l
                    }
                }
            }
        } catch (e: SecurityException) { setStatus("Yer (konum) icazəsi yoxdur") }
    }

    override fun onLocationChanged(l: Location) { lastLoc = l }
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    /** Onlayn et (rolu göndər), sonra yeri 10 san-da bir göndər. */
    private fun locLoop() {
        while (alive) {
            // Reads the volatile field once so the whole pass uses one fix.
            val l = lastLoc
            if (l == null) { setStatus("Yer (konum) axtarılır…"); nap(3000); continue }
            val body = JSONObject().put("lat", l.latitude).put("lon", l.longitude)
            // The role is re-read on every pass, so a role change takes effect within one 10 s
            // cycle.
            val role = Api.prefs(this).getString("role", "") ?: ""
            if (onlineSent && role != sentRole) onlineSent = false   // rol dəyişib → yenidən göndər
            if (!onlineSent) {
                // Onlayn sorğusu lazımdır (ilk dəfə və ya rol dəyişib)
                body.put("on", true).put("role", role)
                // The same body carries the current position, so going online also reports the
                // location.
                val (c, res) = Api.call(this, "POST", "/app/online", body)
                // Success records which role went online. Any code other than 401 or 426 leaves
                // onlineSent false, so the next pass retries.
                when {
                    c == 200 -> { onlineSent = true; sentRole = role
                                  Api.prefs(this).edit().putBoolean("online", true).apply()
                                  setStatus(onlineText(res)) }
                    c == 401 -> { authLost(); return }
                    c == 426 -> { updateLost(); return }
                    else     -> setStatus(if (c == -1) "İnternet yoxdur" else "Onlayn olmaq alınmadı ($c)")
                }
            } else {
                // Yeri yenilə; server artıq onlayn saymırsa, yenidən onlayn ol
                val (c, res) = Api.call(this, "POST", "/app/loc", body)
                when {
                    c == 401 -> { authLost(); return }   // token ölüb → çıxış et
                    c == 200 -> {
                        // A missing or true online flag keeps the session; only an explicit false
                        // sends the next pass back through /app/online.
                        if (res != null && !res.optBoolean("online", true)) onlineSent = false
                        else setStatus(onlineText(res))
                    }
                    // Şəbəkə xətası — sadəcə gözlə (alive qalır)
                    c == -1  -> setStatus("İnternet yoxdur")
                }
            }
            // Both branches wait 10 s per cycle; only the no-fix path above uses a 3 s pause.
            nap(10_000)
        }
    }

    /**
     * Each online_kinds entry becomes a label: courier gives the courier label, and any other
     * value gives the driver label. For example, ["taxi","courier"] yields "🟢 Onlayn: 🚕 Sürücü + 🛵
     * Kuryer", while a null reply or an empty array yields just "🟢 Onlayn".
     */
    private fun onlineText(res: JSONObject?): String {
        val arr = res?.optJSONArray("online_kinds")
        val names = mutableListOf<String>()
        if (arr != null) for (i in 0 until arr.length()) {
            names.add(if (arr.optString(i) == "courier") "🛵 Kuryer" else "🚕 Sürücü")
        }
        val who = if (names.isEmpty()) "" else ": " + names.joinToString(" + ")
        return "🟢 Onlayn$who"
    }

    /** Sifariş təkliflərini və aktiv sifariş vəziyyətini long-poll ilə al */
    private fun pollLoop() {
        while (alive) {
            // Polling waits, checking every 1.5 s, until locLoop has gone online.
            if (!onlineSent) { nap(1500); continue }
            // Each poll carries the last shown offer id, the last signature and the active order
            // id.
            val (c, res) = Api.call(this, "GET",
                "/app/poll?wait=20&seen=$seen&sig=${Uri.encode(pollSig)}&last=$pollLast",
                null, 35000)
            if (c == 401) { authLost(); return }
            if (c == 426) { updateLost(); return }
            Missed.sweep(this)   // hər cəhddə müddəti bitmiş təklifləri yoxla
            // A 200 reply with a body loops straight back without sleeping; any other status or a
            // null body falls through to a 3 s pause.
            if (c == 200 && res != null) {
                handleState(res)
                // offer_gone is handled before the offer field, so a new offer in the same reply
                // sets seen again after the clear.
                val oc = res.optLong("offer_gone", 0)
                if (oc > 0) {
                    seen = ""   // bu oid artıq keçərli deyil
                    offerGone(oc, res.optString("gone_reason"))
                }
                val o = res.optJSONObject("offer")
                // Storing the oid makes the next poll report this offer as already shown.
                if (o != null) { seen = o.optLong("oid").toString(); showOffer(o); continue }
                if (!res.optBoolean("online", true)) {
                    onlineSent = false   // server online=false dedi → yenidən et
                }
                // server long-poll ilə gözlədib — dərhal yenidən
                continue
            }
            nap(3000)
        }
    }

    /** Poll cavabındakı aktiv sifarişi davamlı bildirişdə göstər */
    private fun handleState(res: JSONObject) {
        // Notifies at most once per chat count. It fires only when chat_c exceeds both the seen
        // count and the already-notified count, and ChatActivity is not open on this order. For
        // example, seen 3, notified 4 and count 5 notifies and stores 5; a repeat poll with 5
        // stays silent.
        fun chatNotify(nm: NotificationManager, ord: JSONObject) {
            val coid = ord.optLong("oid")
            val cc = ord.optInt("chat_c")
            val prefs = Api.prefs(this)
            if (cc > prefs.getInt("chat_seen_$coid", 0) &&
                cc > prefs.getInt("chat_notified_$coid", 0) &&
                ChatActivity.openOid != coid) {
                prefs.edit().putInt("chat_notified_$coid", cc).apply()
                val ci = Intent(this, ChatActivity::class.java).putExtra("oid", coid)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Request code 4 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its oid
                // extra becomes the latest order's.
                val cp = PendingIntent.getActivity(this, 4, ci,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                nm.notify(4, Notification.Builder(this, Notif.CH_CHAT)
                    .setSmallIcon(android.R.drawable.sym_action_chat)
                    .setContentTitle("💬 Müştəridən mesaj")
                    .setContentText(ord.optString("chat_last"))
                    .setStyle(Notification.BigTextStyle().bigText(ord.optString("chat_last")))
                    .setContentIntent(cp).setAutoCancel(true).build())
            }
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The signature is stored from every reply, whether or not it contains an order.
        pollSig = res.optString("sig")
        val ord = res.optJSONObject("order")
        if (ord != null) {
            pollLast = ord.optLong("oid").toString()
            val stage = ord.optString("stage")
            val cap = when (stage) {
                "" -> "Götürülmə yerinə gedin"
                "arrived" -> "Müştəri xəbərdardır"
                else -> "Gediş davam edir"
            }
            // Id 1 is the foreground notification, so re-posting it changes the service
            // notification in place. An empty stage, "arrived" and any other stage map to three
            // captions.
            nm.notify(1, ongoing("Aktiv sifariş #${ord.optString("code")}",
                "$cap · ${ord.optString("price")}", true))
            chatNotify(nm, ord)
        } else {
            // pollLast is cleared just below, so a cancellation notice fires once per tracked
            // order.
            if (res.optString("ended") == "cancelled" && pollLast.isNotEmpty()) {
                val pi = PendingIntent.getActivity(this, 3, Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                nm.notify(3, Notification.Builder(this, Notif.CH_OFFER)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("Müştəri sifarişi ləğv etdi")
                    .setContentIntent(pi).setAutoCancel(true).build())
            }
            pollLast = ""
            // With no order, the plain online notification replaces any order notification.
            nm.notify(1, ongoing("Yolt onlayndır", "Siz onlaynsınız", false))
        }
    }

    /** Təklif artıq keçərli deyil → ekranı və bildirişi bağla; müştəri ləğv edibsə xəbər ver */
    private fun offerGone(oid: Long, reason: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        OfferActivity.closeFor(oid)
        // Id 2 is the offer notification posted by showOffer.
        nm.cancel(2)
        // Only a customer cancellation stops the alert, marks the offer answered and posts notice
        // 3; other reasons just close the screen and the notification.
        if (reason == "cancelled") {
            Alert.stop()
            Missed.answered(this, oid)
            val pi = PendingIntent.getActivity(this, 3, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = Notification.Builder(this, Notif.CH_OFFER)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Müştəri sifarişi ləğv etdi")
                .setContentIntent(pi).setAutoCancel(true).build()
            nm.notify(3, n)
        }
    }

    private fun showOffer(o: JSONObject) {
        // Təklifi qeyd et; müddət bitəndən sonra sweep ilə yoxlanır
        Missed.offered(this, o)
        // left is the seconds remaining, 30 by default. A helper thread sweeps missed offers 2 s
        // after the window ends, so left 25 sweeps after 27 s.
        val sec = o.optLong("left", 30)
        Thread {
            nap(sec * 1000 + 2000)   // müddət bitsin deyə gözlə
            Missed.sweep(this@DriverService)
        }.start()
        // Alert receives the same window as an Int.
        Alert.start(this, o.optInt("left", 30))
        val oi = Intent(this, OfferActivity::class.java)
            .putExtra("offer", o.toString())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 2 with FLAG_UPDATE_CURRENT makes the PendingIntent carry the newest offer
        // JSON.
        val pi = PendingIntent.getActivity(this, 2, oi,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The notification times out after left seconds, matching the offer window.
        val notif = Notification.Builder(this, Notif.CH_OFFER)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("🔔 Yeni ${o.optString("title").lowercase()} sifarişi")
            .setContentText(o.optString("pickup") + " · " + o.optString("price"))
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(pi).setAutoCancel(true)
            .setTimeoutAfter(o.optLong("left", 30) * 1000)
            .build()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(2, notif)
        // Any exception from the direct launch is ignored; the notification still leads to
        // OfferActivity.
        try { startActivity(oi) } catch (e: Exception) {}
    }

    /**
     * Ends both loops, unregisters location updates and marks online false. want_online is left
     * untouched, so a sticky restart resumes both loops.
     */
    override fun onDestroy() {
        alive = false
        try { (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this) } catch (e: Exception) {}
        Api.prefs(this).edit().putBoolean("online", false).apply()
        super.onDestroy()
    }
}
