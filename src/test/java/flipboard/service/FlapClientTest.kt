package flipboard.service

import flapserver.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlapClientTest {
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer.start()
        SharedPreferencesProvider.sharedPreferences.edit().putString(FlapClient.PREF_BASE_URL, server.baseUrl()).commit()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun aCallFillsTheUidSegmentAndParsesTheAnswer() {
        val api = FlipboardManager.instance.flapClient.api
        val liked = api.likeItem("i3").blockingFirst()
        assertTrue(liked.success)
        assertEquals("0", server.calls.last().uid)
        assertEquals(setOf("0"), server.likersOf("i3"))

        assertFalse(api.likeItem("no-such-item").blockingFirst().success)
    }
}
