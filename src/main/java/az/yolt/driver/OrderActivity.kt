/*
 * Shows a driver's active order and, once it ends, a customer rating screen, polling the server
 * every 3 seconds while the activity is in the foreground. The tick runnable calls fetchState,
 * which runs Api.call on a background thread and passes the JSON to applyState on the UI thread.
 * applyState skips snapshots whose sig is unchanged, then rebuilds the page as the order view, a
 * cancellation dialog or the rating view, or finishes. Button actions (stage, doCancel, sendRate)
 * post on their own threads and feed replies back through applyState or finish. The flags
 * fetching, busy and closing are only changed on the UI thread; they keep polls and actions from
 * overlapping and stop work once the screen is closing.
 */
package az.yolt.driver

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import java.util.ArrayList

class OrderActivity : Activity() {

    /**
     * Main-thread handler that schedules the tick polling loop.
     */
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var holder: ScrollView
    /**
     * Signature of the last applied server state. It is reset to "?" in onResume, so the first
     * poll after returning redraws unless the server itself sends "?".
     */
    private var sig = "?"
    /**
     * Order id as a string, or empty when no order is shown. It is sent as the last query
     * parameter and mirrored in prefs under "last_oid" so it survives a restart.
     */
    private var lastOid = ""
    /**
     * fetching allows one poll in flight, and busy allows one user action in flight while also
     * pausing polls. closing makes later poll replies and polls no-ops once the screen is ending.
     * actions counts the state actions started, so a poll sent before one drops its reply.
     */
    private var fetching = false
    private var busy = false
    private var closing = false
    private var actions = 0

    /**
     * Snapshot of the order last drawn by orderView. The dialogs and action methods read it after
     * the page is built.
     */
    private var curOid = 0L
    private var curStage = ""
    private var curDest: DoubleArray? = null
    private var curCour = false
    private var curWarn = false

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Lets the screen appear over the lock screen. API 27 and up use setShowWhenLocked; older
        // versions use the deprecated window flag.
        if (Build.VERSION.SDK_INT >= 27) setShowWhenLocked(true) else @Suppress("DEPRECATION") window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        holder = ScrollView(this).apply {
            setBackgroundColor(Color.parseColor(Sty.BG)); isFillViewport = true
        }
        setContentView(holder)
        lastOid = Api.prefs(this).getString("last_oid", "") ?: ""
    }

    /**
     * onResume starts polling at once and onPause removes the callback, so no requests run while
     * the activity is hidden.
     */
    override fun onResume() { super.onResume(); sig = "?"; ui.post(tick) }
    override fun onPause() { super.onPause(); ui.removeCallbacks(tick) }

    private val tick = object : Runnable {
        // The runnable reschedules itself even when fetchState returns early. The loop therefore
        // keeps ticking until onPause, and a skipped poll is retried 3 s later.
        override fun run() { fetchState(); ui.postDelayed(this, 3000) }
    }

    private fun fetchState() {
        // A tick is dropped while a poll or an action is pending, or after closing, and a poll
        // reply is dropped once an action started after it. This stops an older state from
        // overwriting the reply to an action.
        if (fetching || busy || closing) return
        fetching = true
        val last = lastOid
        val acts = actions
        Thread {
            // The network call runs off the main thread, and all view work is posted back with
            // runOnUiThread.
            val (code, js) = Api.call(this, "GET", "/app/state?last=$last")
            runOnUiThread {
                fetching = false
                when {
                    // 401 ends the screen. Any other non-200 code or a null body is ignored, and
                    // the next tick retries.
                    code == 401 -> { toast("Giriş vaxtı bitib. Yenidən daxil olun."); finish() }
                    code == 200 && js != null && acts == actions -> applyState(js)
                }
            }
        }.start()
    }

    /**
     * Branches are tried in order: order, then ended == "cancelled", then rate, otherwise finish.
     * A reply carrying both order and rate shows the order view.
     */
    private fun applyState(js: JSONObject) {
        if (closing) return
        val s = js.optString("sig")
        // An unchanged sig leaves the current page untouched. This keeps the scroll position and a
        // star already picked on the rating screen.
        if (s == sig) return
        sig = s
        val order = js.optJSONObject("order")
        val rate = js.optJSONObject("rate")
        when {
            order != null -> {
                // optLong returns 0 for a missing oid, so lastOid then becomes "0".
                lastOid = order.optLong("oid").toString()
                Api.prefs(this).edit().putString("last_oid", lastOid).apply()
                orderView(order)
            }
            js.optString("ended") == "cancelled" -> {
                // closing blocks further polls while the non-cancelable dialog waits for OK.
                closing = true
                lastOid = ""
                Api.prefs(this).edit().remove("last_oid").apply()
                AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setMessage("Müştəri sifarişi ləğv etdi.")
                    .setPositiveButton("OK") { _, _ -> finish() }
                    .setCancelable(false).show()
            }
            rate != null -> {
                lastOid = ""
                Api.prefs(this).edit().remove("last_oid").apply()
                rateView(rate)
            }
            else -> finish()
        }
    }

    // ── Build page ────────────────────────────────────────────────────────────
    private fun page(): LinearLayout {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(36), dp(24), dp(20))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        holder.removeAllViews(); holder.addView(root); holder.scrollTo(0, 0)
        return root
    }

    private fun header(root: LinearLayout, right: String) {
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            val l = cap(context, "YOLT", Sty.GOLD, 14f).also { it.letterSpacing = 0.35f }
            addView(l, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(cap(context, right, Sty.MUTED, 14f))
        })
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added to the view intent. Any exception, such as no app handling
     * the link, only shows a toast.
     */
    private fun openLink(l: String) {
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(l)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        catch (e: Exception) { toast("Tətbiq tapılmadı") }
    }

    // ── Active order screen ──────────────────────────────────────────────────
    private fun orderView(o: JSONObject) {
        val root = page()
        curOid = o.optLong("oid"); curStage = o.optString("stage"); curWarn = o.optBoolean("warn")
        curCour = o.optString("kind") == "courier"
        val price = o.optString("price")
        header(root, o.optString("title") + "  ·  #" + o.optString("code"))

        root.addView(hair(this, 16, 16))

        root.addView(customerRow(this, o))
        // messenger link button
        val isWa = o.optString("src") == "whatsapp"
        val link = o.optString("clink")
        if (link.isNotEmpty()) {
            root.addView(pill(this, if (isWa) "WhatsApp-da yaz" else "Telegramda yaz", false, 64) {
                openLink(link)
            }.apply { (layoutParams as LinearLayout.LayoutParams).topMargin = dp(18) })
        }
        if (o.optBoolean("chat")) {
            val oid = o.optLong("oid")
            // Unread count is chat_c minus the stored chat_seen_<oid> (default 0). For example,
            // chat_c 7 and seen 4 gives "3 yeni" with a highlighted pill. Zero or a negative value
            // shows the plain label.
            val fresh = o.optInt("chat_c") - Api.prefs(this).getInt("chat_seen_$oid", 0)
            root.addView(pill(this, if (fresh > 0) "Müştəriyə yaz  ·  $fresh yeni" else "Müştəriyə yaz", fresh > 0, 64) {
                startActivity(Intent(this, ChatActivity::class.java).putExtra("oid", oid))
            }.apply { (layoutParams as LinearLayout.LayoutParams).topMargin = dp(18) })
        }
        val cp = o.optString("cphone")
        if (cp.isNotEmpty()) root.addView(pill(this, "Zəng et  ·  $cp", false, 64) { dial(cp) })
        val rp = o.optString("recv")
        if (rp.isNotEmpty()) root.addView(pill(this, "Qəbul edənə zəng et  ·  $rp", false, 64) { dial(rp) })

        // navigate to the destination once arrived/started, otherwise to the pickup
        val hasDest = !o.isNull("dlat") && !o.isNull("dlon") && o.optString("dest").isNotEmpty()
        val toDest = (curStage == "arrived" || curStage == "started") && hasDest
        val navLabel = if (toDest) "Gediləcək yerə get" else "Götürülmə yerinə get"
        val navAddr = o.optString(if (toDest) "dest" else "pickup")
        val navLat = if (toDest) o.optDouble("dlat") else o.optDouble("plat")
        val navLon = if (toDest) o.optDouble("dlon") else o.optDouble("plon")
        // navOk checks that the chosen coordinates exist, because optDouble returns NaN for
        // missing keys. Without them a tap shows a toast instead of navigating.
        val navOk = if (toDest) hasDest else (!o.isNull("plat") && !o.isNull("plon"))
        // curDest does not depend on the stage, because stage("go") uses it to open navigation
        // right after the trip starts.
        curDest = if (hasDest) doubleArrayOf(o.optDouble("dlat"), o.optDouble("dlon")) else null
        // Zero-height spacers with weight 1 here and below split the spare height, centring the
        // card and pushing the action button down (the ScrollView uses fill viewport).
        root.addView(View(this), LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(16))
            background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat(); setColor(Color.parseColor(Sty.PANEL))
                setStroke(dp(1), Color.parseColor(Sty.GOLD))
            }
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                val dot = if (toDest) "○  " else "●  "
                addView(cap(context, dot + navLabel, Sty.GOLD, 15f).also { it.letterSpacing = 0.1f })
                addView(txt(context, navAddr, 26f, "#FFFFFF", false, false).apply { setPadding(0, dp(6), 0, 0) })
                if (o.optBoolean("door"))
                    addView(txt(context, "Qapıdan qapıya", 15f, Sty.MUTED))
                if (o.optString("note").isNotEmpty())
                    addView(txt(context, "Qeyd: " + o.optString("note"), 15f, Sty.MUTED))
                if (o.optString("weight").isNotEmpty())
                    addView(txt(context, "Təxmini çəki: " + o.optString("weight"), 15f, Sty.MUTED))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(if (toDest) cap(context, "Waze", Sty.GOLD, 14f) else txt(context, "→", 32f, Sty.GOLD, true))
            setOnClickListener { if (navOk) navigate(context, navLat, navLon) else toast("Koordinat yoxdur") }
            minimumHeight = dp(130)
        }, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) })

        // The main action follows the stage. "" asks to confirm arrival ("arr"), "arrived" sends
        // "go" without confirmation, and any other stage asks to confirm finishing ("fin").
        root.addView(View(this), LinearLayout.LayoutParams(-1, 0, 1f))

        // main action
        when (curStage) {
            "" -> root.addView(pill(this, "Çatdım", true, 72) { confirmArrive() })
            "arrived" -> root.addView(pill(this, if (curCour) "Çatdırılmaya başla" else "Gedişə başla", true, 72) { stage("go") })
            else -> root.addView(pill(this, if (curCour) "Çatdırılmanı bitir" else "Gedişi bitir", true, 72) { confirmFinish() })
        }

        // price row + İmtina
        root.addView(hair(this, 18, 14))
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(txt(context, price, 36f, "#FFFFFF", true))
                // The wx flag appends the "+10% hava" note. The price text itself comes from the
                // server unchanged.
                addView(cap(context, "Nağd  ·  Komissiya 0 %" + (if (o.optBoolean("wx")) "  ·  +10% hava" else ""), Sty.MUTED, 13f))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Cancelling is offered in every stage except "started".
            if (curStage != "started") addView(cap(context, "İmtina", Sty.MUTED, 15f).apply {
                setPadding(dp(16), dp(12), dp(4), dp(12))
                setOnClickListener { cancelAsk() }
            })
        })
    }

    // ── State actions ────────────────────────────────────────────────────────
    private fun stage(act: String) {
        // The oid is captured before the thread starts, so a redraw during the request cannot
        // change which order is posted.
        if (busy) return; busy = true; actions++
        val oid = curOid
        Thread {
            val (code, js) = Api.call(this, "POST", "/app/stage",
                JSONObject().put("oid", oid).put("act", act))
            runOnUiThread {
                busy = false
                if (code == 200 && js != null) {
                    // A reply with ok false still goes through applyState after the message toast,
                    // so the screen can follow the server's state.
                    if (!js.optBoolean("ok")) toast(js.optString("msg"))
                    applyState(js)
                    // applyState runs first, so if it rebuilt the order view, curDest already
                    // holds the reply's destination. Navigation starts only after a successful
                    // "go".
                    if (act == "go" && js.optBoolean("ok")) curDest?.let { navigate(this, it[0], it[1]) }
                } else toast(if (code == -1) "İnternet yoxdur" else "Xəta ($code)")
            }
        }.start()
    }

    private fun confirmArrive() {
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage("Müştərinin ünvanına çatdınız?")
            .setPositiveButton("✅ Bəli, çatdım") { _, _ -> stage("arr") }
            .setNegativeButton("Xeyr", null).show()
    }

    private fun confirmFinish() {
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage(if (curCour) "Çatdırılmanı bitirmək istəyirsiniz?" else "Gedişi bitirmək istəyirsiniz?")
            .setPositiveButton("✅ Bəli, bitir") { _, _ -> stage("fin") }
            .setNegativeButton("Xeyr", null).show()
    }

    /**
     * The rating warning is added only when the server set warn. An arrived driver must give a
     * reason; other stages cancel with an empty reason.
     */
    private fun cancelAsk() {
        val warn = if (curWarn) "⚠️ Diqqət! Tez-tez imtina etmək reytinqinizə mənfi təsir göstərə bilər.\n\n" else ""
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage(warn + "Sifarişdən imtina etmək istəyirsiniz?")
            .setPositiveButton("✅ Bəli, imtina et") { _, _ ->
                if (curStage == "arrived") reasonDialog() else doCancel("")
            }
            .setNegativeButton("Xeyr", null).show()
    }

    private fun reasonDialog() {
        val inp = EditText(this).apply { hint = "Səbəbi yazın"; setPadding(dp(20), dp(16), dp(20), dp(16)) }
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("✍️ Səbəb qeyd et").setView(inp)
            .setPositiveButton("Göndər") { _, _ ->
                val r = inp.text.toString().trim()
                // An empty reason is rejected locally. The dialog still closes, so the driver has
                // to start the cancel again.
                if (r.isEmpty()) toast("Səbəb yazın") else doCancel(r)
            }
            .setNegativeButton("Ləğv", null).show()
    }

    /**
     * Four outcomes: ok clears last_oid and closes the screen, and need_reason reopens the reason
     * dialog even outside "arrived". Any other 200 reply shows msg and applies the returned state,
     * and a failure toasts the connection or code error.
     */
    private fun doCancel(reason: String) {
        if (busy) return; busy = true; actions++
        val oid = curOid
        Thread {
            val (code, js) = Api.call(this, "POST", "/app/cancel",
                JSONObject().put("oid", oid).put("reason", reason))
            runOnUiThread {
                busy = false
                when {
                    code == 200 && js != null && js.optBoolean("ok") -> {
                        toast("❌ İmtina etdiniz. Sifariş başqa sürücüyə təklif olunur.")
                        Api.prefs(this).edit().remove("last_oid").apply()
                        closing = true; finish()
                    }
                    code == 200 && js != null && js.optBoolean("need_reason") -> reasonDialog()
                    code == 200 && js != null -> { toast(js.optString("msg")); applyState(js) }
                    else -> toast(if (code == -1) "İnternet yoxdur" else "Xəta ($code)")
                }
            }
        }.start()
    }

    // ── Rating screen ────────────────────────────────────────────────────────
    private var picked = 0
    /**
     * picked starts at 5, so all stars show gold and Göndər sends 5 unless the driver taps another
     * star.
     */
    private fun rateView(r: JSONObject) {
        val root = page()
        val oid = r.optLong("oid"); picked = 5
        header(root, "#" + r.optString("code"))

        root.addView(txt(this, "✓", 30f, Sty.GOLD).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.TRANSPARENT); setStroke(dp(1), Color.parseColor(Sty.GOLD)) }
        }, LinearLayout.LayoutParams(dp(64), dp(64)).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = dp(48) })
        root.addView(cap(this, "Gediş tamamlandı", Sty.MUTED, 11f).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(22), 0, dp(8))
        }, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(txt(this, r.optString("price"), 42f, "#FFFFFF", true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(cap(this, "Nağd  ·  Komissiya 0 %", Sty.MUTED, 10f).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))

        root.addView(hair(this, 28, 22))
        root.addView(txt(this, "Müştərini qiymətləndirin", 15f).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))

        val bar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        val stars = ArrayList<TextView>()
        for (i in 1..5) {
            val st = txt(this, "★", 42f, Sty.GOLD).apply {
                setPadding(dp(6), dp(10), dp(6), dp(10))
                // Tapping star i sets picked to i and colours stars with index below i gold and
                // the rest grey. For example, the third star leaves indexes 0–2 gold and 3–4 grey.
                setOnClickListener { picked = i; stars.forEachIndexed { j, v -> v.setTextColor(Color.parseColor(if (j < picked) Sty.GOLD else "#2F2F2F")) } }
            }
            stars += st; bar.addView(st)
        }
        root.addView(bar, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))

        root.addView(View(this), LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(pill(this, "Göndər", true, 54) {
            if (picked == 0) toast("Ulduz seçin") else onStar(oid, picked)
        })
        root.addView(cap(this, "Keç", Sty.MUTED, 11f).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(16), 0, dp(6))
            // Skipping finishes without sending anything. last_oid was already removed when
            // applyState chose the rating view.
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private fun onStar(oid: Long, n: Int) {
        // Ratings of 3 to 5 are sent at once with no comment. A rating of 1 or 2 first asks for an
        // optional comment, and both dialog buttons still send.
        if (n > 2) { sendRate(oid, n, ""); return }
        val inp = EditText(this).apply {
            hint = "Səbəbi qısaca yazın (ixtiyari)"; setPadding(dp(20), dp(16), dp(20), dp(16))
        }
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("$n⭐").setView(inp)
            .setPositiveButton("Göndər") { _, _ -> sendRate(oid, n, inp.text.toString().trim()) }
            .setNegativeButton("Keç") { _, _ -> sendRate(oid, n, "") }
            .show()
    }

    private fun sendRate(oid: Long, n: Int, c: String) {
        if (busy) return; busy = true
        Thread {
            val payload = JSONObject().put("oid", oid).put("stars", n).put("comment", c)
            val (code, js) = Api.call(this, "POST", "/app/rate", payload)
            runOnUiThread {
                busy = false
                // Only ok closes the screen. On failure busy is cleared so the driver can resend,
                // and the toast shows the server msg or a fallback text.
                if (code == 200 && js != null && js.optBoolean("ok")) {
                    toast("Təşəkkürlər! $n⭐"); closing = true; finish()
                } else toast(if (code == -1) "İnternet yoxdur" else (js?.optString("msg") ?: "").ifEmpty { "Qiymətləndirmək mümkün olmadı" })
            }
        }.start()
    }
}
