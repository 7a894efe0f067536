/*
 * Tests the missed-offer counter, notification channel setup and the no-internet message under
 * Robolectric. They share one Host and the app's own settings store. The tests write deadlines and
 * server settings straight into that store to force each case without waiting or a live server.
 */
package az.yolt.driver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Its app context is what Missed, Notif and Api are all given, so they read and write the same
     * state.
     */
    private val h = Host()
    private val prefs = Api.prefs(h.app)

    @Test fun missedOfferCountsOnlyAfterTheMarginAndOnlyUnanswered() {
        Missed.offered(h.app, JSONObject().put("oid", 7).put("left", 0).put("code", "1007"))
        Missed.sweep(h.app)
        assertEquals(0, Missed.count(h.app))          // inside the 1.5 s margin
        Missed.answered(h.app, 8)                      // another offer's answer leaves it pending
        // Setting the pending deadline 1600 ms back puts it past the 1.5 s margin, so the next
        // sweep counts the offer.
        prefs.edit().putLong("m_pend_until", System.currentTimeMillis() - 1600).commit()
        Missed.sweep(h.app); Missed.sweep(h.app)
        assertEquals(1, Missed.count(h.app))          // counted once
        assertEquals("⚠️ Son sifariş qaçırıldı", Missed.lines(h.app).first)
        // Offer 9 is answered before its deadline is cleared to 0, and the count stays at 1: an
        // answered offer is not counted even after its time runs out.
        Missed.offered(h.app, JSONObject().put("oid", 9).put("left", 0))
        Missed.answered(h.app, 9)
        prefs.edit().putLong("m_pend_until", 0).commit()
        Missed.sweep(h.app)
        assertEquals(1, Missed.count(h.app))
    }

    @Test fun channelsAreMadeAndOldOnesRemoved() {
        val nm = h.app.getSystemService(NotificationManager::class.java)!!
        // A channel with the id "offer2" is made beforehand so the test can check that ensure
        // deletes it.
        nm.createNotificationChannel(NotificationChannel("offer2", "old", NotificationManager.IMPORTANCE_HIGH))
        Notif.ensure(h.app)
        assertNull(nm.getNotificationChannel("offer2"))
        assertNull(nm.getNotificationChannel(Notif.CH_OFFER).sound)
        assertNotNull(nm.getNotificationChannel(Notif.CH_CHAT).sound)
    }

    @Test fun unreachableServerIsToldAsNoInternet() {
        // Port 1 on loopback refuses the connection, so the history screen's request fails and
        // must show the no-internet text.
        prefs.edit().putString("api_base", "http://127.0.0.1:1").putString("token", "t").commit()
        h.launch(Intent(h.app, HistoryActivity::class.java))
        h.until { h.has("İnternet yoxdur") }
        h.close()
    }
}
