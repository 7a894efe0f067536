/*
 * The app's start. Without a token it shows the sign-in (phone and code, POST /app/login); with
 * one it shows the status line DriverService writes, the role choice, the online switch, the
 * missed-offer panel and the menu. The page is rebuilt whenever token, want_online, role,
 * last_oid or the missed count change in prefs, which DriverService may do from its threads.
 */
package az.yolt.driver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

class MainActivity : Activity() {
    private lateinit var root: LinearLayout
    /**
     * The home page's status line. It is null on the sign-in page, so status changes written by
     * DriverService then update nothing.
     */
    private var status: TextView? = null
    private val prefs by lazy { Api.prefs(this) }

    /**
     * A status change only updates the text. A change to any of the listed keys rebuilds the whole
     * page, which also reloads online and role from prefs.
     */
    private val watch = SharedPreferences.OnSharedPreferenceChangeListener { p, k ->
        if (k == "status") status?.text = p.getString("status", "")
        if (k in listOf("token", "want_online", "role", "last_oid", "m_n")) render()
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        Notif.ensure(this)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(40), dp(24), dp(24))
        }
        setContentView(ScrollView(this).apply { setBackgroundColor(Color.parseColor(Sty.BG)); isFillViewport = true; addView(root) })
        // Registered before the first render and removed only in onDestroy, so changes redraw the
        // page even while it is paused.
        prefs.registerOnSharedPreferenceChangeListener(watch)
        render()
    }

    override fun onDestroy() { prefs.unregisterOnSharedPreferenceChangeListener(watch); super.onDestroy() }

    private fun render() {
        // status is reset so that a rebuild into the sign-in view keeps no reference to the old
        // line.
        root.removeAllViews(); status = null
        root.addView(logoView())
        // An empty token counts the same as no token.
        if (prefs.getString("token", null).isNullOrEmpty()) signInView() else homeView()
    }

    private fun signInView() {
        root.addView(txt("Sürücü girişi", 22f, bold = true).apply { gravity = Gravity.CENTER; setPadding(0, dp(24), 0, dp(12)) },
            LinearLayout.LayoutParams(-1, -2))
        val phone = field("Telefon nömrəsi", InputType.TYPE_CLASS_PHONE)
        val code = field("Kod", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        root.addView(phone); root.addView(code)
        root.addView(pill("Daxil ol", true) { signIn(phone.text.toString().trim(), code.text.toString().trim()) })
    }

    private fun signIn(phone: String, code: String) {
        // The phone is checked before the code, so with both fields empty only the phone toast
        // shows.
        if (phone.isEmpty()) { toast("Telefon nömrəsini yazın"); return }
        if (code.isEmpty()) { toast("Kodu yazın"); return }
        Thread {
            val (c, js) = Api.call(this, "POST", "/app/login", JSONObject().put("phone", phone).put("code", code))
            runOnUiThread {
                val token = js?.optString("token") ?: ""
                when {
                    c == 200 && token.isNotEmpty() ->
                        prefs.edit().putString("token", token).putString("role", prefs.getString("role", null) ?: "taxi").apply()
                    // Api.call has already set updateNeeded for this 426; here the driver is told
                    // and the store page is opened.
                    c == 426 -> { toast("Əvvəlcə tətbiqi yeniləyin"); Updater.open(this) }
                    c == -1 -> toast("İnternet yoxdur")
                    else -> toast((js?.optString("msg") ?: "").ifEmpty { "Giriş alınmadı" })
                }
            }
        }.start()
    }

    private fun homeView() {
        val online = prefs.getBoolean("want_online", false)
        status = txt(prefs.getString("status", null) ?: "Oflayn", 15f, Sty.MUTED).apply { gravity = Gravity.CENTER; setPadding(0, dp(16), 0, 0) }
        root.addView(status, LinearLayout.LayoutParams(-1, -2))
        val role = prefs.getString("role", "taxi")
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // The pill for the current role is drawn highlighted. A tap only writes role, and
            // watch then rebuilds the page.
            for ((r, label) in listOf("taxi" to "🚕 Sürücü", "courier" to "🛵 Kuryer"))
                addView(pill(label, role == r) { prefs.edit().putString("role", r).apply() },
                    LinearLayout.LayoutParams(0, dp(54), 1f).apply { topMargin = dp(12); marginEnd = dp(6) })
        })
        // The handler uses the online value read at render time. Each change of want_online
        // rebuilds the page, so the value matches the switch.
        val sw = pill("", true, 64) { if (online) goOffline() else goOnline() }
        styleOnline(sw, online)
        root.addView(sw)
        // The panel shows only while Missed counts at least one offer, and tapping it clears the
        // count.
        if (Missed.count(this) > 0) {
            val (title, sub) = Missed.lines(this)
            root.addView(goldPanel(title, sub) { Missed.clear(this) })
        }
        root.addView(hair(20, 4))
        root.addView(menuRow("Statistika") { startActivity(Intent(this, HistoryActivity::class.java)) })
        // The active-order row shows only while last_oid is non-empty.
        if (!prefs.getString("last_oid", null).isNullOrEmpty())
            root.addView(menuRow("Aktiv sifariş") { startActivity(Intent(this, OrderActivity::class.java)) })
    }

    private fun goOnline() {
        val need = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The notification permission is only asked for from API 33 on.
        if (Build.VERSION.SDK_INT >= 33) need += Manifest.permission.POST_NOTIFICATIONS
        val missing = need.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) startDriver() else requestPermissions(missing.toTypedArray(), 1)
    }

    /**
     * The request code and the results are not read; the permissions are checked again instead.
     * Either location permission is enough, and a refused notification permission does not stop
     * the start.
     */
    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, res: IntArray) {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) startDriver()
        else toast("Yer (konum) icazəsi lazımdır")
    }

    private fun startDriver() {
        // want_online is written before the service starts, and this write redraws the switch as
        // online.
        prefs.edit().putBoolean("want_online", true).apply()
        startForegroundService(Intent(this, DriverService::class.java))
    }

    private fun goOffline() {
        // The local state goes offline at once. The server is told on a background thread, and its
        // reply is not read.
        prefs.edit().putBoolean("want_online", false).putString("status", "Oflayn").apply()
        stopService(Intent(this, DriverService::class.java))
        Thread { Api.call(this, "POST", "/app/online", JSONObject().put("on", false)) }.start()
    }
}
