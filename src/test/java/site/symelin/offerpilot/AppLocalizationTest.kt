/*
 * Renders a catalog-translated literal and an Android string resource inside AppLanguageProvider,
 * then changes the language held in Compose state and expects both to follow. The catalog is
 * loaded inside the content lambda from that same state, so the change recomposes the provider
 * with a new catalog as well as a new language.
 */
package site.symelin.offerpilot

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLocalizationTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun catalogAndStringResourcesFollowTheChosenLanguage() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        var language by mutableStateOf(AppLanguage.English)
        compose.setContent {
            AppLanguageProvider(language, loadAppTextCatalog(context, language), onOpenLanguage = {}) {
                Column {
                    // The Traditional Chinese literal is the catalog key; the English and
                    // Simplified Chinese texts asserted below are what it should become.
                    Text("接續你的升學規劃")
                    Text(stringResource(R.string.language_title))
                }
            }
        }
        compose.onNodeWithText("Continue your admission plan").assertExists()
        compose.onNodeWithText("Language").assertExists()

        compose.runOnIdle { language = AppLanguage.SimplifiedChinese }
        compose.onNodeWithText("接续你的升学规划").assertExists()
        compose.onNodeWithText("语言").assertExists()
    }
}
