/*
 * Google map for the offer screen. available() is true only where Google Play services are
 * installed; elsewhere OfferActivity keeps its vector route and the /app/map image. Route points
 * are [lat, lon] pairs, as RouteView reads them (second value across, first up).
 */
package az.yolt.driver

import android.content.Context
import android.graphics.Color
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import org.json.JSONArray

object MapKit {
    fun available(): Boolean = try {
        // The caller passes no Context, so the running application is asked for.
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        app.packageManager.getPackageInfo("com.google.android.gms", 0); true
    } catch (_: Exception) { false }

    /** Sifariş önizləməsi: xəritə yalnız göstərir, toxunuşla dəyişmir. */
    fun setup(m: GoogleMap) {
        m.uiSettings.setAllGesturesEnabled(false)
        m.uiSettings.isMapToolbarEnabled = false
    }

    fun showRoute(c: Context, m: GoogleMap, route: JSONArray) {
        val pts = (0 until route.length()).mapNotNull { route.optJSONArray(it) }
            .filter { it.length() >= 2 }.map { LatLng(it.optDouble(0), it.optDouble(1)) }
        if (pts.size < 2) return
        m.addPolyline(PolylineOptions().addAll(pts).color(Color.parseColor(Sty.GOLD)).width(c.dp(4).toFloat()))
        m.addMarker(MarkerOptions().position(pts.first()))
        m.addMarker(MarkerOptions().position(pts.last()))
        val b = LatLngBounds.builder().apply { pts.forEach { include(it) } }.build()
        m.setOnMapLoadedCallback { m.moveCamera(CameraUpdateFactory.newLatLngBounds(b, c.dp(32))) }
    }
}
