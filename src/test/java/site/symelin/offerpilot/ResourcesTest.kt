/*
 * Checks under Robolectric that the app's compiled resources resolve through R. String and
 * drawable ids must map back to their entry names, and the app name must not be the literal "App
 * name". The app theme's window background must resolve to the brand window background colour.
 */
package site.symelin.offerpilot

import android.content.res.Resources
import android.util.TypedValue
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val resources: Resources = ApplicationProvider.getApplicationContext<android.content.Context>().resources

    @Test
    fun linkedResourcesLoadByTheirRIds() {
        assertEquals("app_name", resources.getResourceEntryName(R.string.app_name))
        assertNotEquals("App name", resources.getString(R.string.app_name))
        assertEquals("ic_close", resources.getResourceEntryName(R.drawable.ic_close))
        val theme = resources.newTheme().apply { applyStyle(R.style.Theme_OfferPilot, true) }
        val background = TypedValue()
        assertTrue(theme.resolveAttribute(android.R.attr.windowBackground, background, true))
        // Because resolveAttribute is called with resolveRefs true, it follows the colour
        // reference, so data holds the colour value itself.
        assertEquals(resources.getColor(R.color.brand_window_background, theme), background.data)
    }
}
