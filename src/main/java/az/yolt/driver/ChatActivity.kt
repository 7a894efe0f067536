/*
 * Chat with the customer of order "oid". While shown, openOid names the order, so DriverService
 * does not notify its messages, and the list reloads from /app/chat every 3 s. Each load stores
 * the customer's message count as chat_seen_<oid>, the count OrderActivity and DriverService
 * compare with chat_c. An empty message is not sent.
 */
package az.yolt.driver

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

class ChatActivity : Activity() {
    private val ui = Handler(Looper.getMainLooper())
    private var oid = 0L
    private lateinit var list: LinearLayout
    private lateinit var scroll: ScrollView
    private lateinit var input: EditText
    /**
     * True while a send is in flight; further taps are ignored until the reply is handled on the
     * UI thread, so one tap posts the text once.
     */
    private var busy = false

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // A missing extra gives 0, and every request is then made with oid=0.
        oid = intent.getLongExtra("oid", 0)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor(Sty.BG))
            setPadding(dp(20), dp(36), dp(20), dp(16))
        }
        root.addView(cap("Müştəri ilə yazışma  ·  #$oid", Sty.GOLD, 13f))
        root.addView(hair())
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll = ScrollView(this).apply { addView(list) }
        // Height 0 with weight 1 gives the scroll all the height left after the caption, input and
        // button.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        input = field("Mesaj yazın")
        root.addView(input, LinearLayout.LayoutParams(-1, -2))
        root.addView(pill("Göndər", true) { send() })
        setContentView(root)
    }

    /**
     * onPause clears openOid only while it still holds this order, so it never wipes a value
     * written by another chat screen.
     */
    override fun onResume() { super.onResume(); openOid = oid; ui.post(tick) }
    override fun onPause() { super.onPause(); if (openOid == oid) openOid = 0; ui.removeCallbacks(tick) }

    private val tick = object : Runnable {
        // Each run loads and then reschedules itself 3 s later; removeCallbacks in onPause breaks
        // the chain.
        override fun run() { load(); ui.postDelayed(this, 3000) }
    }

    private fun load() {
        // The request runs on a worker thread. A reply that is not 200 with JSON, or one that
        // arrives while the screen is finishing, is dropped. Loads may overlap, and each one
        // redraws the whole list.
        Thread {
            val (c, js) = Api.call(this, "GET", "/app/chat?oid=$oid")
            runOnUiThread { if (c == 200 && js != null && !isFinishing) show(js) }
        }.start()
    }

    private fun show(js: JSONObject) {
        // A reply without items leaves the shown list and the stored count as they were.
        val items = js.optJSONArray("items") ?: return
        list.removeAllViews()
        // Only messages with me false are counted; for example, items from me, them and them store
        // 2.
        var theirs = 0
        for (i in 0 until items.length()) {
            val m = items.optJSONObject(i) ?: continue
            val me = m.optBoolean("me")
            if (!me) theirs++
            list.addView(txt(m.optString("text"), 16f, if (me) Sty.GOLD else "#FFFFFF").apply {
                gravity = if (me) Gravity.END else Gravity.START; setPadding(0, dp(6), 0, dp(6))
            }, LinearLayout.LayoutParams(-1, -2))
        }
        Api.prefs(this).edit().putInt("chat_seen_$oid", theirs).apply()
        // Posted so the scroll runs after the new rows have been laid out.
        scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    private fun send() {
        val t = input.text.toString().trim()
        // The text is trimmed first, so a message of spaces only counts as empty.
        if (t.isEmpty()) { toast("Mesaj yazın"); return }
        if (busy) return; busy = true
        Thread {
            val (c, js) = Api.call(this, "POST", "/app/chat", JSONObject().put("oid", oid).put("text", t))
            runOnUiThread {
                busy = false
                // On success the field is cleared and the list reloads at once instead of waiting
                // for the next tick. On failure the text stays for a retry, and the toast shows
                // no-internet for -1, else the server's msg, else a generic line.
                if (c == 200 && js?.optBoolean("ok") == true) { input.setText(""); load() }
                else toast(if (c == -1) "İnternet yoxdur" else (js?.optString("msg") ?: "").ifEmpty { "Göndərmək olmadı" })
            }
        }.start()
    }

    companion object {
        /** Order whose chat is on screen, 0 when none. */
        @Volatile var openOid = 0L
    }
}
