/*
 * The app's start (README): MainActivity under Robolectric against the server at the api_base
 * setting, driven by commands on standard input. Not a test: surefire's names leave it out.
 */
package az.yolt.driver

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Start {
    private val h = Host(null)

    /**
     * Prints the top activity's class, marks an open dialog, then each view in turn. EditText and
     * Button come before TextView in the when because both are TextView subclasses and would
     * otherwise print as plain text.
     */
    private fun screen() {
        println("── ${h.top()?.javaClass?.simpleName}${if (h.dialog() != null) " + dialog" else ""}")
        for (v in h.views()) when (v) {
            is EditText -> println("  [${v.hint}: ${v.text}]")
            is Button -> println("  (${v.text})")
            is TextView -> if (v.text.isNotBlank()) println("  ${v.text}")
        }
    }

    @Test fun run() {
        h.launch(Intent(h.app, MainActivity::class.java))
        val lines = LinkedBlockingQueue<String>()
        // Reads standard input on its own thread so the loop never blocks. At end of input it
        // queues "quit", which ends the session. As a daemon it does not keep the JVM alive.
        Thread { generateSequence(::readLine).forEach(lines::put); lines.put("quit") }.apply { isDaemon = true }.start()
        // Holds what was last printed, so each pass reports only a new toast, new notifications or
        // a changed top activity.
        var toast: String? = null; var notes = setOf<String>(); var top: Any? = null
        screen()
        while (true) {
            h.step()
            ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let { toast = it; println("toast: $it") }
            val now = h.nm.activeNotifications.map { "note ${it.id}: ${it.notification.extras.getString("android.title")}" }.toSet()
            (now - notes).forEach(::println); notes = now
            h.outside.forEach { println("opens outside: ${it.action} ${it.data}") }; h.outside.clear()
            if (h.top() !== top) { top = h.top(); screen() }
            // poll returns null when no line is waiting; continue then repeats the loop, so the
            // app keeps running between commands.
            val l = lines.poll()?.trim() ?: continue
            // "type Phone = 055" gives cmd "type" and arg "Phone = 055". The type branch then
            // trims its two halves to "Phone" and "055". "wait 1.5" pumps 1500 ms.
            val (cmd, arg) = l.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // A failing command, such as type without "=", is printed as "! message" and the
            // session goes on.
            try {
                when (cmd) {
                    "tap" -> h.tap(arg)
                    "type" -> arg.split("=", limit = 2).let { h.type(it[0].trim(), it[1].trim()) }
                    "note" -> h.openNote(arg.toInt())
                    "back" -> h.top()?.onBackPressed()
                    "wait" -> h.pump((arg.toDouble() * 1000).toInt())
                    "screen", "" -> {}
                    "quit" -> { h.close(); return }
                    else -> println("? tap TEXT | type HINT = TEXT | note ID | back | wait S | screen | quit")
                }
            } catch (e: Exception) { println("! ${e.message}") }
            h.pump(); screen()
        }
    }
}
