/*
 * Searches from the home screen for a prefix and taps the section result, then checks that a
 * SectionActivity opens showing that section.
 */
package com.flipboard.networking.flap.response

import flipboard.activities.SectionActivity
import flipboard.launch.AppTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Search answers' section links, decoded as [SectionLink]s, open their sections. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SectionLinkTest : AppTest() {
    @Test
    fun aSearchResultOpensItsSection() {
        start()
        assertTrue(waitFor { "For You" in screen.texts() })
        // Search is opened from the home screen's menu item by its id.
        screen.menu("menu_search")
        screen.type("wat")
        assertTrue(waitFor { "Watch" in screen.texts() })
        screen.tap("Watch")
        // The activity switch and the title can arrive at different times, so both are waited for
        // together.
        assertTrue(waitFor { screen.activity is SectionActivity && "Watch" in screen.texts() })
    }
}
