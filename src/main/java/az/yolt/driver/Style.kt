/*
 * Context extension builders that create styled TextViews, Buttons, ImageViews and LinearLayout
 * rows from the Sty colours, with sizes passed through dp. Text that should be capitalised goes
 * through up with the Azerbaijani locale rather than platform all-caps. Builders that set their
 * own layoutParams (hair, pill, logoView, goldPanel) expect a LinearLayout parent. The others take
 * the parent's params when added.
 */
package az.yolt.driver

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import java.util.Locale

import org.json.JSONObject

// ══════════ Dizayn yardımçıları ══════════

/** Uppercase — AZ lokalına uyğun (ı/i üçün Locale("az")). */
fun up(s: String): String = s.uppercase(Locale("az"))

/**
 * Caption text: uppercased through up, with wide letter spacing, in gold by default.
 */
fun Context.cap(t: String, color: String = Sty.GOLD, size: Float = 11f) = TextView(this).apply {
    text = up(t); textSize = size; letterSpacing = 0.18f; setTextColor(Color.parseColor(color))
    typeface = Typeface.create("sans-serif", Typeface.NORMAL)
}

fun Context.txt(t: String, size: Float, color: String = "#FFFFFF", light: Boolean = false, bold: Boolean = false) = TextView(this).apply {
    text = t; textSize = size; setTextColor(Color.parseColor(color))
    // light switches to the light family. bold is then applied on top of whatever typeface is
    // current, so both flags together give a bold light face.
    if (light) typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
    if (bold) setTypeface(typeface, Typeface.BOLD)
}

/** Nazik xətt (hair) */
fun Context.hair(top: Int = 14, bottom: Int = 14) = View(this).apply {
    setBackgroundColor(Color.parseColor(Sty.LINE))
    // The height is a raw 1 pixel, while the top and bottom margins go through dp.
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply { topMargin = dp(top); bottomMargin = dp(bottom) }
}

/** Pill düymə: filled=true → qızıl dolu */
fun Context.pill(t: String, filled: Boolean, height: Int = 54, onClick: () -> Unit) = Button(this).apply {
    // The label is already uppercased by up, so platform all-caps is turned off.
    text = up(t); textSize = 16f; letterSpacing = 0.18f; setAllCaps(false)
    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val gd = GradientDrawable().apply { cornerRadius = dp(14).toFloat() }
    // Filled means a gold background with dark text. Otherwise the button gets a dark background,
    // a grey 1dp stroke and white text.
    if (filled) { gd.setColor(Color.parseColor(Sty.GOLD)); setTextColor(Color.parseColor(Sty.BG)) }
    else { gd.setColor(Color.parseColor(Sty.BG)); gd.setStroke(dp(1), Color.parseColor("#3A3A3A")); setTextColor(Color.WHITE) }
    // Clearing stateListAnimator removes the Button's default press elevation animation, so the
    // flat drawable stays flat.
    background = gd; stateListAnimator = null
    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(height)).apply { topMargin = dp(12) }
    setOnClickListener { onClick() }
}

/** Etiket çipi (mesajlaşma tipi: Telegram/WhatsApp/Sayt) */
fun Context.tag(t: String, color: String) = TextView(this).apply {
    text = up(t); textSize = 13f; letterSpacing = 0.15f; setTextColor(Color.parseColor(color))
    setPadding(dp(12), dp(6), dp(12), dp(6))
    // The border and the text share one colour over a transparent fill, giving an outlined chip.
    background = GradientDrawable().apply { cornerRadius = dp(20).toFloat(); setStroke(dp(1), Color.parseColor(color)); setColor(Color.TRANSPARENT) }
}

fun Context.customerRow(o: JSONObject) = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    addView(TextView(context).apply {
        // optString returns an empty string for missing keys, so a missing cname shows "Müştəri".
        // A missing crate leaves a blank between the star and the dot.
        val crate=o.optString("crate"); val cname=o.optString("cname")
        text="★  $crate  ·  ${if(cname.isEmpty()) "Müştəri" else cname}"
        textSize=21f; setTextColor(Color.WHITE); typeface=Typeface.create("sans-serif",Typeface.NORMAL)
    }, LinearLayout.LayoutParams(0,WRAP_CONTENT,1f))
    val src=o.optString("src")
    // Only "whatsapp" and "web" are matched. Any other src value, including a missing one, shows
    // the Telegram chip.
    if(src=="whatsapp") addView(tag("WhatsApp",Sty.WA)) else if(src=="web") addView(tag("Sayt",Sty.GOLD)) else addView(tag("Telegram",Sty.TG))
}

/** Input field: white text, muted hint; type, when given, is its inputType. */
fun Context.field(h: String, type: Int? = null) = EditText(this).apply {
    hint = h; type?.let { inputType = it }; setTextColor(Color.WHITE); setHintTextColor(Color.parseColor(Sty.MUTED))
}

fun Context.logoView(sizeDp: Int = 92) = ImageView(this).apply {
    setImageResource(R.drawable.yolt_logo); scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true
    // Corners are rounded at 26% of the current width, so a 92dp logo gets a radius of about 24dp.
    // clipToOutline applies this rounding to the image.
    outlineProvider = object : ViewOutlineProvider() { override fun getOutline(v: View, o: Outline) { o.setRoundRect(0, 0, v.width, v.height, v.width * 0.26f) } }
    layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)).apply { gravity = Gravity.CENTER_HORIZONTAL }
}

/** Menyu sətiri: solda caps hərf-aralıqlı başlıq, sağda qızıl › oxu */
fun Context.menuRow(label: String, color: String = "#F2F2F2", chevron: Boolean = true, onClick: () -> Unit): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(2), dp(17), dp(2), dp(17))
        // The label has weight 1, so it takes all the width the optional chevron does not use.
        addView(TextView(context).apply { text = up(label); textSize = 15f; letterSpacing = 0.16f; setTextColor(Color.parseColor(color)) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        if (chevron) addView(txt("›", 24f, Sty.GOLD))
        setOnClickListener { onClick() }
    }

/** Qızıl panel: gradient-siz, incə qızıl xətt, sağda → */
fun Context.goldPanel(label: String, value: String, onClick: () -> Unit): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(18), dp(14), dp(18), dp(14))
        background = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(Color.parseColor(Sty.PANEL)); setStroke(dp(1), Color.parseColor(Sty.GOLD)) }
        // A vertical column holds the caption and the value. Its weight of 1 pushes the arrow to
        // the right edge.
        addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }.also {
            it.addView(cap(label, Sty.GOLD, 13f))
            it.addView(txt(value, 19f).also { v -> v.setPadding(0, dp(4), 0, 0) })
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        addView(txt("→", 28f, Sty.GOLD, light = true))
        setOnClickListener { onClick() }
        // The panel sets its own full-width params with a 12dp top margin, matching pill buttons
        // placed in the same column.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) }
    }

fun Context.styleOnline(b: Button, online: Boolean) {
    val gd = GradientDrawable().apply { cornerRadius = dp(14).toFloat() }
    // The button shows the action it performs. When online it offers "Oflayn ol" with a red
    // outline and red text. When offline it is gold-filled "Onlayn ol". A new drawable is built on
    // each call.
    if (online) { gd.setColor(Color.parseColor(Sty.BG)); gd.setStroke(dp(1), Color.parseColor("#7A3333")); b.setTextColor(Color.parseColor("#FF8A80")) }
    else { gd.setColor(Color.parseColor(Sty.GOLD)); b.setTextColor(Color.parseColor(Sty.BG)) }
    b.background = gd; b.text = up(if (online) "Oflayn ol" else "Onlayn ol")
}

fun Context.dp(n: Int): Int = (n * resources.displayMetrics.density + 0.5f).toInt()
@JvmName("dpOf") fun dp(c: Context, n: Int) = c.dp(n)

// The same builders called with the Context first, as OrderActivity, OfferActivity and HistoryActivity
// do; JvmName keeps them apart from the extensions, which compile to the same signatures.
@JvmName("capOf") fun cap(c: Context, t: String, color: String = Sty.GOLD, size: Float = 11f) = c.cap(t, color, size)
@JvmName("txtOf") fun txt(c: Context, t: String, size: Float, color: String = "#FFFFFF", light: Boolean = false, bold: Boolean = false) = c.txt(t, size, color, light, bold)
fun tv(c: Context, t: String, size: Float, color: String = "#FFFFFF", bold: Boolean = false) = c.txt(t, size, color, bold = bold)
@JvmName("hairOf") fun hair(c: Context, top: Int = 14, bottom: Int = 14) = c.hair(top, bottom)
@JvmName("pillOf") fun pill(c: Context, t: String, filled: Boolean, height: Int = 54, onClick: () -> Unit) = c.pill(t, filled, height, onClick)
@JvmName("customerRowOf") fun customerRow(c: Context, o: JSONObject) = c.customerRow(o)

// ══════════ Hərəkət yardımçıları ══════════

fun Context.toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
@JvmName("toastOf") fun toast(c: Context, m: String) = c.toast(m)

/** Starts an outside app, toasting when none is there, as OrderActivity.openLink does. */
private fun Context.view(uri: String, action: String = Intent.ACTION_VIEW) {
    try { startActivity(Intent(action, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (e: Exception) { toast("Tətbiq tapılmadı") }
}

/** Zəng: nömrə yığım ekranında açılır. */
fun Context.dial(phone: String) = view("tel:$phone", Intent.ACTION_DIAL)

/** Naviqasiya: koordinata yol göstərən xəritə tətbiqi (Waze və ya başqası). */
fun navigate(c: Context, lat: Double, lon: Double) = c.view("geo:$lat,$lon?q=$lat,$lon")
