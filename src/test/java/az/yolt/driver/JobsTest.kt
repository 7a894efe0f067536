package az.yolt.driver

import android.content.Intent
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
    private val h = Host()
    private val prefs = Api.prefs(h.app)

    @After fun end() = h.close()

    private fun signIn(phone: String = Stub.driver()): String {
        h.launch(Intent(h.app, MainActivity::class.java))
        h.type("Telefon", phone); h.type("Kod", "1234"); h.tap("Daxil ol")
        h.until { h.has("Onlayn ol") }
        return phone
    }

    @Test fun signInStoresTokenAndEmptyFieldIsToldNotSent() {
        h.launch(Intent(h.app, MainActivity::class.java))
        h.type("Kod", "1234"); h.tap("Daxil ol")
        assertEquals("Telefon nömrəsini yazın", ShadowToast.getTextOfLatestToast())
        h.type("Telefon", Stub.driver()); h.type("Kod", "9999"); h.tap("Daxil ol")
        h.until { ShadowToast.getTextOfLatestToast() == "Telefon və ya kod səhvdir" }
        h.type("Kod", "1234"); h.tap("Daxil ol")
        h.until { h.has("Onlayn ol") }
        assertTrue(prefs.getString("token", "")!!.length == 32)
    }
}
