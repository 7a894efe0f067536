/*
 * Shows an incoming order offer full-screen, built from the JSON string in the intent extra
 * "offer": route map, addresses, price, and an accept button with a countdown over it. show()
 * rebuilds the whole screen on each call from onCreate or onNewIntent. It first cancels the
 * previous countdown and releases the previous MapView. A one-second Runnable on the main-thread
 * Handler counts left down and calls finishOffer at zero. Accept and reject send the order id from
 * a background thread and also end in finishOffer, while the static live reference lets closeFor
 * close a matching offer from outside.
 */
package az.yolt.driver

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import org.json.JSONObject

/**
 * Yeni sifariş təklifi ekranı: marşrut, ünvanlar, qiymət və geri sayım.
 */
class OfferActivity : Activity() {

    /**
     * Id of the offer now on screen; background callbacks compare their captured copy with it to
     * ignore results for an offer that has since been replaced.
     */
    private var oid: Long = 0
    private var countdown: TextView? = null
    /**
     * Every timer step is posted here, so removeCallbacksAndMessages(null) stops the countdown and
     * drops any pending closeFor post.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Seconds remaining; reset from the JSON field "left", default 30, on every show.
     */
    private var left = 30
    /**
     * Lets accept or reject run only once per offer; show resets it to false.
     */
    private var busy = false
    /**
     * Non-null only after a Google MapView was created and started; dropMap and the lifecycle
     * overrides forward calls to it.
     */
    private var mapView: com.google.android.gms.maps.MapView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 and later use the Activity methods; older versions use the matching window flags,
        // so the offer appears over the lock screen and turns the display on.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Registers this instance for closeFor; onDestroy clears it only if it still points here.
        live = this
        show(intent)
    }

    /**
     * setIntent keeps getIntent in step with the offer being shown.
     */
    override fun onNewIntent(intent: Intent?) { super.onNewIntent(intent); setIntent(intent); show(intent) }

    private fun show(i: Intent?) {
        ui.removeCallbacksAndMessages(null)       // əvvəlki təklifin sayacını dayandır
        dropMap()                                 // əvvəlki təklifin xəritəsi (yaddaş sızmasın)
        // A missing or malformed extra gives an empty object, so every optX below returns its
        // default: oid 0, left 30, empty strings, false.
        val json = try { JSONObject(i?.getStringExtra("offer") ?: "{}") } catch (_: Exception) { JSONObject() }
        oid = json.optLong("oid"); left = json.optInt("left", 30); busy = false
        // Notification id 2 is cancelled here and again in finishOffer.
        try { // əvvəlki təklifin bildirişi qalmasın
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(2)
        } catch (_: Exception) {}

        val pad = dp(24)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor(Sty.BG)); setPadding(pad, dp(36), pad, dp(20)); layoutParams = ViewGroup.LayoutParams(-1, -1) }

        // ——— Başlıq
        val head = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Weight 1 with zero width gives the brand label all spare width, which pushes the title
        // and code label to the right edge.
        head.addView(cap("YOLT", Sty.GOLD, 12f).also { it.letterSpacing = 0.35f }, LinearLayout.LayoutParams(0, -2, 1f))
        head.addView(cap(json.optString("title") + "  ·  #" + json.optString("code"), Sty.MUTED, 11f))
        root.addView(head)

        // ——— Marşrut xəritəsi (vektor iz həmişə; Google xəritəsi varsa üstünə)
        val mapBox = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#0F0F0F"))
            // The outline plus clipToOutline clip the route drawing and any map added later to
            // 16dp rounded corners.
            outlineProvider = object : android.view.ViewOutlineProvider() {
                override fun getOutline(view: android.view.View, o: android.graphics.Outline) { o.setRoundRect(0, 0, view.width, view.height, dp(16).toFloat()) }
            }
            clipToOutline = true
        }
        // The vector route is added first, so it stays underneath and visible if the Google map
        // fails or never loads.
        mapBox.addView(RouteView(this).apply { setRoute(json.optJSONArray("route")) }, FrameLayout.LayoutParams(-1, -1))
        // Zero height with weight 1 gives the map box the leftover vertical space; minimumHeight
        // keeps it at least 160dp tall.
        root.addView(mapBox, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(16) })
        mapBox.minimumHeight = dp(160)
        // Google Maps mövcuddursa, marşrutu rəsmi xəritədə göstər
        val route = json.optJSONArray("route")
        // A route needs at least two points. Otherwise the code falls back to a server image only
        // when the JSON flag "map" is true.
        if (MapKit.available() && route != null && route.length() >= 2) {
            try {
                val mv = com.google.android.gms.maps.MapView(this)
                mapBox.addView(mv, FrameLayout.LayoutParams(-1, -1))
                // The view is created after the Activity is already running, so it is driven
                // through onCreate, onStart and onResume by hand. It is stored only after these
                // succeed; the catch resets it to null.
                mv.onCreate(null); mv.onStart(); mv.onResume(); mapView = mv
                mv.getMapAsync { m -> MapKit.setup(m); MapKit.showRoute(this, m, route) }
            } catch (_: Exception) { mapView = null }            // xəta — vektor qalır
        } else if (json.optBoolean("map")) {                     // şəkil xəritəsi fallback
            // Captures the id so the UI callback can tell whether onNewIntent replaced the offer
            // while the image was downloading.
            val oid = this.oid
            Thread {
                val bytes = Api.getBytes(this, "/app/map?oid=$oid")
                // If the download or decoding yields null, the thread returns without touching the
                // UI.
                val bmp = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } ?: return@Thread
                runOnUiThread {
                    // Skips adding the image when the screen is closing or shows another offer,
                    // whose layout no longer contains this mapBox.
                    if (isFinishing || this.oid != oid) return@runOnUiThread
                    mapBox.addView(ImageView(this).apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER; setBackgroundColor(Color.parseColor("#0F0F0F")); setImageBitmap(bmp)
                    }, FrameLayout.LayoutParams(-1, -1))
                }
            }.start()
        }

        // ——— Müştəri
        root.addView(customerRow(this, json), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })

        root.addView(hair(this, 14, 12))
        val near = json.optString("near")
        root.addView(cap("●  Götürülmə"))
        root.addView(txt(json.optString("pickup"), 17f))
        // The line about a nearby place appears only when "near" is non-empty.
        if (near.isNotEmpty()) root.addView(txt(near, 12f, Sty.MUTED))
        if (json.optString("dest").isNotEmpty()) {
            root.addView(cap("○  Gedilək").apply { setPadding(0, dp(12), 0, 0) })
            root.addView(txt(json.optString("dest"), 17f))
        }
        if (json.optBoolean("door")) root.addView(txt("Qapıdan qapıya", 12f, Sty.MUTED))
        if (json.optString("note").isNotEmpty()) root.addView(txt("Qeyd: " + json.optString("note"), 12f, Sty.MUTED))
        if (json.optString("weight").isNotEmpty()) root.addView(txt("Təxmini çəki: " + json.optString("weight"), 12f, Sty.MUTED))

        // ——— Qiymət
        root.addView(hair(this, 12, 10))
        root.addView(txt(json.optString("price"), 38f, "#FFFFFF", true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2))
        // The weather suffix is appended only when "wx" is true.
        root.addView(cap("Nağd  ·  Komissiya 0 %" + if (json.optBoolean("wx")) "  ·  +10% hava" else "", Sty.MUTED, 14f).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2))

        // ——— Qəbul et (üstündə geri sayım)
        val acceptWrap = FrameLayout(this)
        root.addView(acceptWrap, LinearLayout.LayoutParams(-1, dp(56)).apply { topMargin = dp(16) })
        acceptWrap.addView(pill(this, "Qəbul et", true, 56) { accept() }, FrameLayout.LayoutParams(-1, -1))
        // The timer is overlaid at the button's right end; being non-clickable, it lets taps reach
        // the button beneath.
        val timer = txt("⏱ $left", 19f, Sty.BG, false, false).apply {
            isClickable = false
        }
        acceptWrap.addView(timer, FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.CENTER_VERTICAL).apply { rightMargin = dp(20) })
        countdown = timer

        root.addView(cap("✕  Rədd et", Sty.MUTED, 17f).apply { gravity = Gravity.CENTER; setPadding(0, dp(16), 0, dp(8)); setOnClickListener { reject() } }, LinearLayout.LayoutParams(-1, -2))

        setContentView(ScrollView(this).apply { setBackgroundColor(Color.parseColor(Sty.BG)); isFillViewport = true; addView(root) })

        // Starts Alert with the remaining seconds only if none is active and time remains.
        if (!Alert.active() && left > 0) Alert.start(this, left)
        // canlı geri sayım: `left<=0` olanda təklif bağlanır
        val tick = object : Runnable {
            override fun run() {
                left -= 1
                countdown?.text = "⏱ $left"
                // son 5 saniyədə sayac yanıb-sönür
                countdown?.alpha = if (left <= 5 && left % 2 == 1) 0.35f else 1f
                if (left <= 0) { finishOffer(); return }
                ui.postDelayed(this, 1000)
            }
        }
        ui.postDelayed(tick, 1000)
    }

    /**
     * Stops all ticks, removes notification 2, stops Alert and finishes; the timer, accept, reject
     * and closeFor all end here.
     */
    private fun finishOffer() { ui.removeCallbacksAndMessages(null); try { (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(2) } catch (_: Exception) {}; Alert.stop(); finish() }

    private fun accept() {
        // busy is never reset here, because every path ends by closing the screen.
        if (busy) return; busy = true
        Alert.stop()
        val oid = this.oid
        // Marks the offer answered before the request, whatever the server replies.
        Missed.answered(this, oid)
        Thread {
            val (code, body) = Api.call(this, "POST", "/app/accept", JSONObject().put("oid", oid))
            runOnUiThread {
                // Success needs both HTTP 200 and "ok" true in the body.
                if (code == 200 && body?.optBoolean("ok") == true) {
                    toast(this, "✅ Qəbul etdiniz")
                    Missed.clear(this)                  // sifarişi qəbul edəndə əvvəlki itirilmələr artıq lazım deyil
                    Api.prefs(this).edit().putString("last_oid", oid.toString()).apply()
                    startActivity(Intent(this, OrderActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } else if (code == 426) {              // köhnə client — yeniləmə tələb olunur
                    toast(this, "Əvvəlcə tətbiqi yeniləyin")
                    Updater.open(this)
                } else {
                    // Shows the server's "msg" unless it is missing or empty.
                    val m = body?.optString("msg")?.ifEmpty { null } ?: "Sifariş qəbul olunmadı"
                    toast(this, m)
                }
                // Every outcome closes the offer, including after OrderActivity is started.
                finishOffer()
            }
        }.start()
    }

    private fun reject() {
        if (busy) return; busy = true
        Alert.stop()
        val oid = this.oid
        Missed.answered(this, oid)
        Thread {
            // The response is ignored; the screen closes whatever it returns.
            Api.call(this, "POST", "/app/reject", JSONObject().put("oid", oid))
            runOnUiThread { finishOffer() }
        }.start()
    }

    /** Xəritənin yaddaşını burax — yeni təklif gələndə / ekran bağlananda. */
    private fun dropMap() {
        // Calls pause, stop and destroy in that order, swallowing errors so the reference is
        // always cleared.
        mapView?.let { try { it.onPause(); it.onStop(); it.onDestroy() } catch (_: Exception) {} }
        mapView = null
    }
    override fun onResume() { super.onResume(); try { mapView?.onResume() } catch (_: Exception) {} }
    override fun onPause() { try { mapView?.onPause() } catch (_: Exception) {}; super.onPause() }
    override fun onLowMemory() { super.onLowMemory(); try { mapView?.onLowMemory() } catch (_: Exception) {} }

    /**
     * The identity check keeps an older instance's destroy from clearing a newer instance's
     * registration.
     */
    override fun onDestroy() { if (live === this) live = null; ui.removeCallbacksAndMessages(null); dropMap(); super.onDestroy() }

    companion object {
        /**
         * Volatile because closeFor may read it from another thread. closeFor posts to the
         * activity's handler and compares oid when the post runs, so an offer replaced in the
         * meantime is not closed.
         */
        @Volatile private var live: OfferActivity? = null
        /** Bu sifarişin təklifi açıqdırsa, ekranı bağla. */
        fun closeFor(oid: Long) { live?.let { a -> a.ui.post { if (a.oid == oid) a.finishOffer() } } }
    }
}
