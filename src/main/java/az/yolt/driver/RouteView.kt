/*
 * Draws a dark rounded map card with a decorative grid, a route line and start and end markers.
 * setRoute parses JSON pairs into the points list and asks for a redraw. onDraw reads that list on
 * every pass and fits it into the padded view at one uniform scale. With fewer than two points it
 * draws a fixed placeholder curve instead.
 */
package az.yolt.driver

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

import org.json.JSONArray

/** Marşrut xəritəsi: şəbəkə fonunda yol xətti, başlanğıc və son nöqtələr. */
class RouteView(ctx: Context) : View(ctx) {
    private var points: List<DoubleArray> = emptyList()
    private val grid = Paint().apply { color = Color.parseColor("#181818"); strokeWidth = ctx.resources.displayMetrics.density * 5f }
    private val grid2 = Paint().apply { color = Color.parseColor("#131313"); strokeWidth = ctx.resources.displayMetrics.density * 2f }
    private val outline = Paint().apply { color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = ctx.resources.displayMetrics.density * 9f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; isAntiAlias = true }
    private val line = Paint().apply { color = Color.parseColor(Sty.GOLD); style = Paint.Style.STROKE; strokeWidth = ctx.resources.displayMetrics.density * 3.5f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; isAntiAlias = true }
    private val fill = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
    private val ring = Paint().apply { style = Paint.Style.STROKE; isAntiAlias = true; strokeWidth = ctx.resources.displayMetrics.density * 2.5f }
    private val frame = Paint().apply { color = Color.parseColor(Sty.LINE); style = Paint.Style.STROKE; strokeWidth = ctx.resources.displayMetrics.density * 1f; isAntiAlias = true }
    private val backgroundPaint = Paint().apply { color = Color.parseColor("#0F0F0F"); isAntiAlias = true }
    private val density = ctx.resources.displayMetrics.density

    fun setRoute(route: JSONArray?) {
        // A null route gives an empty list. An entry that is not an array, or that has fewer than
        // two items, is skipped. Only its first two values are kept.
        points = buildList { route?.let { a -> for (i in 0 until a.length()) { val p = a.optJSONArray(i) ?: continue; if (p.length() >= 2) add(doubleArrayOf(p.optDouble(0), p.optDouble(1))) } } }
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val r = density * 16f
        c.drawRoundRect(0f, 0f, w, h, r, r, backgroundPaint)
        c.save()
        // The grid and the route are clipped to the same rounded rectangle as the background, so
        // the lines do not spill past the corners.
        c.clipPath(Path().apply { addRoundRect(0f, 0f, w, h, r, r, Path.Direction.CW) })
        var x = w / 6f; while (x < w) { c.drawLine(x, 0f, x, h, grid); x += w / 5 }
        var y = h / 6f; while (y < h) { c.drawLine(0f, y, w, y, grid); y += h / 5 }
        x = w / 12f; while (x < w) { c.drawLine(x, 0f, x, h, grid2); x += w / 5 }
        c.drawLine(0f, h * 0.15f, w, h * 0.55f, grid)

        val pad = density * 34f
        var ax: Float; var ay: Float; var bx: Float; var by: Float
        val path = Path()
        if (points.size >= 2) {
            var minLat = 1e9; var maxLat = -1e9; var minLon = 1e9; var maxLon = -1e9
            for (p in points) { minLat = minOf(minLat, p[0]); maxLat = maxOf(maxLat, p[0]); minLon = minOf(minLon, p[1]); maxLon = maxOf(maxLon, p[1]) }
            // The spans are clamped to 1e-5, so a route whose points all coincide does not divide
            // by zero in the scale.
            val latSpan = maxOf(maxLat - minLat, 1e-5); val lonSpan = maxOf(maxLon - minLon, 1e-5)
            // One scale serves both axes, so the shape is not stretched. With density 1 (pad 34),
            // w=400, h=300, lonSpan 0.02 and latSpan 0.01, the candidates are 332/0.02=16600 and
            // 232/0.01=23200. That gives s=16600, then ox=(400-332)/2=34 and oy=(300-166)/2=67,
            // which centres the route.
            val s = kotlin.math.min((w - 2 * pad) / lonSpan, (h - 2 * pad) / latSpan)
            val ox = (w - lonSpan * s) / 2; val oy = (h - latSpan * s) / 2
            ax = 0f; ay = 0f; bx = 0f; by = 0f
            for ((i, p) in points.withIndex()) {
                val px = (ox + (p[1] - minLon) * s).toFloat()
                // The second value sets x and the first sets y. y is subtracted from h, so larger
                // first values are drawn higher.
                val py = (h - (oy + (p[0] - minLat) * s)).toFloat()
                bx = px; by = py
                if (i == 0) { path.moveTo(px, py); ax = px; ay = py } else path.lineTo(px, py)
            }
        } else {
            // Placeholder route from the padded bottom-left corner to the padded top-right corner.
            ax = pad; ay = h - pad; bx = w - pad; by = pad
            path.moveTo(ax, ay); path.cubicTo(ax + w * 0.2f, ay - h * 0.1f, bx - w * 0.3f, by + h * 0.35f, bx, by)
        }
        // The wider black stroke goes down first, so the thinner gold line sits on a dark border.
        c.drawPath(path, outline)
        c.drawPath(path, line)
        // fill and ring are shared paints, so each one is recoloured right before each draw. The
        // start marker is dark with a gold ring, and the end marker reverses these colours.
        fill.color = Color.parseColor(Sty.BG); c.drawCircle(ax, ay, density * 7f, fill)
        ring.color = Color.parseColor(Sty.GOLD); c.drawCircle(ax, ay, density * 7f, ring)
        fill.color = Color.parseColor(Sty.GOLD); c.drawCircle(bx, by, density * 7f, fill)
        ring.color = Color.parseColor(Sty.BG); c.drawCircle(bx, by, density * 7f, ring)
        // The frame is drawn after restore, so the full stroke width shows at the rounded edge
        // instead of being clipped.
        c.restore()
        c.drawRoundRect(0f, 0f, w, h, r, r, frame)
    }
}
