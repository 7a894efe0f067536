/*
 * Shows the driver's statistics screen: it fetches /app/history on a background thread and
 * rebuilds a scrolling column of text rows on the UI thread. The title and a loading line appear
 * first. show then clears the column and renders the rating, period totals, an optional bonus and
 * recent completed orders, or an error line.
 */
package az.yolt.driver

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

/** Statistika — tamamlanmış sifarişlər. Komissiya 0%. */
class HistoryActivity : Activity() {
    private lateinit var root: LinearLayout

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(this, 24), dp(this, 40), dp(this, 24), dp(this, 24))
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#111111"))
            isFillViewport = true
            addView(root)
        })
        root.addView(tv(this, "📊 Statistika", 26f, "#FFD600", true))
        root.addView(tv(this, "Yüklənir…", 16f, "#B0BEC5"))
        // The request runs off the main thread, and runOnUiThread hands the result back for
        // drawing.
        Thread {
            val (c, js) = Api.call(this, "GET", "/app/history")
            runOnUiThread { show(c, js) }
        }.start()
    }

    private fun show(c: Int, js: JSONObject?) {
        // Clearing removes the loading line, so the title is added again.
        root.removeAllViews()
        root.addView(tv(this, "📊 Statistika", 26f, "#FFD600", true))
        if (c != 200 || js == null) {
            root.addView(tv(this, if (c == -1) "İnternet yoxdur" else "Xəta ($c)", 16f, "#FF8A80"))
            return
        }
        root.addView(tv(this, "⭐ Reytinq: ${js.optString("rating")}", 20f))
        // Bu gün / son 7 gün / hamısı üzrə yekunlar
        for ((k, label) in listOf("today" to "Bu gün", "week" to "Son 7 gün", "all" to "Hamısı")) {
            // Periods missing from the reply are skipped.
            val t = js.optJSONObject(k) ?: continue
            root.addView(tv(this,
                "$label: ${t.optInt("n")} sifariş · ${t.optString("sum")}", 18f))
        }
        root.addView(tv(this, "💚 Komissiya 0%", 16f, "#69F0AE"))
        // Bonus — yalnız server aktiv edibsə
        val bonus = js.optJSONObject("bonus")
        if (bonus != null && bonus.optBoolean("on")) {
            val won = bonus.optInt("won"); val paid = bonus.optInt("paid")
            val per = bonus.optString("amt")
            // The total is the win count times the per-win amount, and an unparsable amt counts as
            // 0. Whole totals print without decimals: 3 wins at 2.5 show 7.5, and 4 wins at 2.5
            // show 10.
            val total = won * (per.toDoubleOrNull() ?: 0.0)
            val tstr = if (total == Math.floor(total)) total.toLong().toString() else total.toString()
            var bl = "🎁 Bonus: $won dəfə · $tstr AZN"
            // The unpaid line appears only when wins exceed payments; for example, 5 won and 3
            // paid shows 2.
            if (won > paid) bl += "\nÖdənilməyib: ${won - paid} dəfə"
            root.addView(tv(this, bl, 17f, "#FFD600"))
        }
        root.addView(tv(this, "Son sifarişlər", 20f, "#FFD600", true))
        val items = js.optJSONArray("items")
        if (items == null || items.length() == 0) {
            root.addView(tv(this, "Hələ tamamlanmış sifariş yoxdur", 16f, "#B0BEC5"))
            return
        }
        for (i in 0 until items.length()) {
            // Non-object entries are skipped, and the pickup part is appended only when it is
            // non-empty.
            val it = items.optJSONObject(i) ?: continue
            root.addView(tv(this,
                "#${it.optString("code")} · ${it.optString("price")}\n" +
                    it.optString("t") +
                    (if (it.optString("pickup").isNotEmpty()) " · ${it.optString("pickup")}" else ""),
                15f, "#CFD8DC"))
        }
    }
}
