/*
 * Runs the driver's jobs end to end under Robolectric against stubs/server.py. Each test gets a
 * fresh Host, signs in a new driver made through Stub, and taps through the real screens while
 * DriverService runs. The helpers build on each other: online calls signIn, offer needs an online
 * driver and waits until OfferActivity shows the pickup, and dialog waits for a dialog before
 * tapping one of its buttons. Server-side events such as offers, cancels and customer messages
 * come from Stub.admin. The tests then check screens, toasts, notifications, prefs and Alert, and
 * end closes the Host after each test so the service's loops stop.
 */
package az.yolt.driver

import android.content.Intent
import android.os.Vibrator
import android.widget.ImageView
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Each job from its start, through the app's own screens and service, against stubs/server.py. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * The default base is Stub.base, so the first Host starts the server.
     */
    private val h = Host()
    private val prefs = Api.prefs(h.app)

    @After fun end() = h.close()

    private fun signIn(phone: String = Stub.driver()): String {
        h.launch(Intent(h.app, MainActivity::class.java))
        // Reaching the text Onlayn ol means the home view is drawn, which needs the token to be
        // stored.
        h.type("Telefon", phone); h.type("Kod", "1234"); h.tap("Daxil ol")
        h.until { h.has("Onlayn ol") }
        return phone
    }

    @Test fun signInStoresTokenAndEmptyFieldIsToldNotSent() {
        h.launch(Intent(h.app, MainActivity::class.java))
        // The phone is left empty, so the toast comes before any request is made.
        h.type("Kod", "1234"); h.tap("Daxil ol")
        assertEquals("Telefon nömrəsini yazın", ShadowToast.getTextOfLatestToast())
        h.type("Telefon", Stub.driver()); h.type("Kod", "9999"); h.tap("Daxil ol")
        // The wrong-code toast is the server's msg, shown through signIn's else branch.
        h.until { ShadowToast.getTextOfLatestToast() == "Telefon və ya kod səhvdir" }
        h.type("Kod", "1234"); h.tap("Daxil ol")
        h.until { h.has("Onlayn ol") }
        assertTrue(prefs.getString("token", "")!!.length == 32)
    }

    private fun online(phone: String = signIn()): String {
        h.tap("Onlayn ol")
        h.until { h.has("🟢 Onlayn") }   // the status line, drawn once DriverService has stored it
        return phone
    }

    private fun offer(phone: String, extra: JSONObject = JSONObject()): Long {
        // Pickup and destination coordinates; the destination shows up again in the geo intent
        // checked later.
        val o = extra.put("phone", phone).put("pickup", "Nizami 5").put("plat", 40.377).put("plon", 49.84)
            .put("dest", "28 May").put("dlat", 40.38).put("dlon", 49.85).put("src", "web").put("cname", "Aysel")
        val oid = Stub.admin("/admin/offer", o).getLong("oid")
        h.until { h.top() is OfferActivity && h.has("Nizami 5") }
        return oid
    }

    /**
     * Waits for a dialog, then taps the button with that text.
     */
    private fun dialog(button: String) { h.until { h.dialog() != null }; h.tap(button) }

    @Test fun goesOnlineAndOffline() {
        val phone = online()
        assertEquals("🟢 Onlayn: 🚕 Sürücü", h.find("Onlayn:").text)
        assertNotNull(h.services["az.yolt.driver.DriverService"])
        h.tap("Oflayn ol")
        h.until { h.services.isEmpty() }
        h.pump(600)
        // The pump gives the background POST /app/online time to reach the server.
        assertFalse(Stub.admin("/admin/offer", JSONObject().put("phone", phone)).has("oid"))   // no online driver
    }

    @Test fun offerAlertsAndIsCarriedToTheEnd() {
        val oid = offer(online())
        assertTrue(Alert.active())
        assertTrue(shadowOf(h.app.getSystemService(Vibrator::class.java)).isVibrating)
        // Waits until some ImageView holds a picture, the offer's map.
        h.until { h.views().any { it is ImageView && it.drawable != null } }
        h.tap("Qəbul et")
        h.until { h.top() is OrderActivity && h.has("Çatdım") }
        assertFalse(Alert.active())
        assertEquals(oid.toString(), prefs.getString("last_oid", ""))
        h.tap("Çatdım"); dialog("Bəli, çatdım")
        h.until { h.has("Gedişə başla") }
        h.tap("Gedişə başla")
        h.until { h.has("Gedişi bitir") }
        // Starting the trip handed the destination to a maps app through outside.
        assertEquals("geo:40.38,49.85?q=40.38,49.85", h.outside.last().data.toString())
        h.tap("Gedişi bitir"); dialog("Bəli, bitir")
        h.until { h.has("Müştərini qiymətləndirin") }
        // The second star is clicked, so the rating sent is 2, as the toast confirms.
        h.views().filterIsInstance<android.widget.TextView>().filter { it.text == "★" }[1].performClick()
        h.tap("Göndər")
        dialog("Göndər")
        h.until { ShadowToast.getTextOfLatestToast() == "Təşəkkürlər! 2⭐" }
        h.until { h.top() is MainActivity }
        h.tap("Statistika")
        h.until { h.has("Hamısı: 1 sifariş") }
    }

    @Test fun rejectedOfferCloses() {
        offer(online())
        h.tap("Rədd et")
        h.until { h.top() is MainActivity }
        assertFalse(Alert.active())
        assertNull(shadowOf(h.nm).getNotification(2))
    }

    @Test fun unansweredOfferIsCountedMissedAndCleared() {
        // left 2 gives the offer a 2 s window. The offer screen then closes without an answer, and
        // the missed panel appears.
        offer(online(), JSONObject().put("left", 2))
        h.until { h.top() is MainActivity }
        h.until(10) { h.has("Son sifariş qaçırıldı") }
        h.tap("Son sifariş qaçırıldı")
        h.until { !h.has("qaçırıldı") }
        assertEquals(0, Missed.count(h.app))
    }

    @Test fun customerCancelClosesOfferAndOrder() {
        val phone = online()
        Stub.admin("/admin/cancel", JSONObject().put("oid", offer(phone)))
        h.until { h.top() is MainActivity }
        h.until { shadowOf(h.nm).getNotification(3) != null }
        // Clearing the notifications makes the check after the next cancel wait for a fresh one.
        h.nm.cancelAll()
        val oid = offer(phone)
        h.tap("Qəbul et")
        h.until { h.top() is OrderActivity && h.has("Çatdım") }
        Stub.admin("/admin/cancel", JSONObject().put("oid", oid))
        h.until { h.has("Müştəri sifarişi ləğv etdi.") }
        h.until { shadowOf(h.nm).getNotification(3) != null }
        h.tap("OK")
        h.until { h.top() is MainActivity }
    }

    @Test fun driverCancelAfterArrivalNeedsReason() {
        offer(online())
        h.tap("Qəbul et")
        h.until { h.has("Çatdım") }
        h.tap("Çatdım"); dialog("Bəli, çatdım")
        h.until { h.has("Gedişə başla") }
        h.tap("İmtina"); dialog("Bəli, imtina et")
        // Sending with the reason field empty is refused with a toast, so the cancel is started
        // again.
        dialog("Göndər")
        assertEquals("Səbəb yazın", ShadowToast.getTextOfLatestToast())
        h.tap("İmtina"); dialog("Bəli, imtina et")
        h.until { h.dialog() != null }
        h.type("Səbəbi", "Təkər partladı"); h.tap("Göndər")
        h.until { h.top() is MainActivity }
        // A completed cancel clears last_oid.
        assertEquals("", prefs.getString("last_oid", ""))
    }

    @Test fun customerChatNotifiesAndDriverAnswers() {
        val oid = offer(online())
        h.tap("Qəbul et")
        h.until { h.has("Müştəriyə yaz") }
        Stub.admin("/admin/chat", JSONObject().put("oid", oid).put("text", "Haradasınız?"))
        h.until { shadowOf(h.nm).getNotification(4) != null }
        // The order screen shows the unread count after the message arrives.
        h.until { h.has("1 yeni") }
        h.openNote(4)
        h.until { h.top() is ChatActivity && h.has("Haradasınız?") }
        // Opening the chat stored the customer's one message as seen.
        assertEquals(1, prefs.getInt("chat_seen_$oid", 0))
        h.tap("Göndər")
        assertEquals("Mesaj yazın", ShadowToast.getTextOfLatestToast())
        // The notifications are cleared, and the next customer message comes while the chat is on
        // screen.
        h.nm.cancelAll()
        Stub.admin("/admin/chat", JSONObject().put("oid", oid).put("text", "Gəlirəm?"))
        h.type("Mesaj", "2 dəqiqəyə"); h.tap("Göndər")
        h.until { h.has("2 dəqiqəyə") && h.has("Gəlirəm?") }
        // 1500 ms gives DriverService time to see the new message and to leave it without a
        // notification.
        h.pump(1500)
        assertNull(shadowOf(h.nm).getNotification(4))   // not while the chat is on screen
    }

    @Test fun expiredSessionSendsBackToSignIn() {
        val phone = signIn()
        // The same driver signs in on another phone: this token stops being valid.
        val h2 = java.net.URL(Stub.base + "/app/login").openConnection() as java.net.HttpURLConnection
        // The login comes from another client, with its own version header.
        h2.requestMethod = "POST"; h2.doOutput = true; h2.setRequestProperty("X-App-Version", "1")
        h2.outputStream.use { it.write(JSONObject().put("phone", phone).put("code", "1234").toString().toByteArray()) }
        assertEquals(200, h2.responseCode)
        // Going online makes a request with the old token, and the app falls back to the sign-in
        // page.
        h.tap("Onlayn ol")
        h.until { h.has("Sürücü girişi") }
        assertEquals("Giriş vaxtı bitib. Yenidən daxil olun.", prefs.getString("status", ""))
        assertFalse(prefs.getBoolean("want_online", true))
    }

    @Test fun oldVersionIsSentToTheStore() {
        signIn()
        @Suppress("DEPRECATION")
        shadowOf(h.app.packageManager).getInternalMutablePackageInfo(h.app.packageName).versionCode = 0
        h.tap("Onlayn ol")
        h.until { h.outside.any { it.data.toString() == "market://details?id=az.yolt.driver" } }
        h.until { h.services.isEmpty() }
        assertEquals("Tətbiqi yeniləyin", prefs.getString("status", ""))
        assertTrue(Api.updateNeeded)
        // Accepting an offer, then signing in, each answered 426: the flag stays set.
        Api.updateNeeded = false; ShadowToast.reset()
        // A bare offer with oid 1, enough for the accept request to be sent.
        h.launch(Intent(h.app, OfferActivity::class.java).putExtra("offer", "{\"oid\":1}"))
        h.tap("Qəbul et")
        h.until { ShadowToast.getTextOfLatestToast() == "Əvvəlcə tətbiqi yeniləyin" }
        assertTrue(Api.updateNeeded)
        Api.updateNeeded = false; ShadowToast.reset()
        // Removing the token fires MainActivity's listener, which shows the sign-in fields again.
        prefs.edit().remove("token").apply()
        h.type("Telefon", Stub.driver()); h.type("Kod", "1234"); h.tap("Daxil ol")
        h.until { ShadowToast.getTextOfLatestToast() == "Əvvəlcə tətbiqi yeniləyin" }
        assertTrue(Api.updateNeeded)
    }
}
