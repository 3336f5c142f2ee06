package flipboard.service

import flipboard.launch.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlapClientTest : AppTest() {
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
