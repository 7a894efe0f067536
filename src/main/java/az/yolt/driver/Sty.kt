/*
 * Hex colour strings shared by the view builders, each parsed with Color.parseColor where it is
 * used.
 */
package az.yolt.driver

// ══════════ Rəng sistemi ══════════
object Sty {
    const val BG    = "#0A0A0A"
    const val GOLD  = "#F7BB19"
    const val MUTED = "#8C8C8C"
    const val LINE  = "#2A2A2A"
    const val PANEL = "#14110A"
    const val TG    = "#4FC3F7"
    const val WA    = "#25D366"
}
