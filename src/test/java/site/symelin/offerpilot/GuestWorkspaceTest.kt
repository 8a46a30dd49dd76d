/*
 * Drives the guest workspace under Robolectric with a Compose test rule. Each UI test seeds the
 * starter preferences, composes GuestHost, clicks or drags, and then reads the stored choice ids
 * back from the same preferences. GuestHost keeps the choices in Compose state and writes them
 * only when an update returns a new DemoChoices instance. It also caches one text catalog per
 * language and turns the calendar launch into a true or false result for the screen. The last
 * three tests call DemoChoices, the drop-position helper and the calendar URI function directly,
 * without composing.
 */
package site.symelin.offerpilot

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.edit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Tall enough for three choice cards, so every row is composed in the lazy list.
@Config(qualifiers = "w411dp-h1000dp")
@RunWith(RobolectricTestRunner::class)
class GuestWorkspaceTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val activity get() = compose.activity
    private val starter get() = activity.getSharedPreferences("offerpilot_starter", Context.MODE_PRIVATE)
    /**
     * A getter, so each read goes back to the preferences and sees the latest write; null means no
     * choices are stored.
     */
    private val stored get() = starter.getString("demo_choice_ids", null)

    /** MainActivity's guest branch: the same state, storage, calendar intent and language picker. */
    @Composable
    private fun GuestHost() {
        val context = activity.applicationContext
        // Read from storage only once; every later change arrives through changeChoices.
        val demoChoices = remember { mutableStateOf(DemoChoices.fromStorage(stored)) }
        // Catalogs already loaded are kept per language, so switching back to a language does not
        // load its catalog again.
        val catalogs = remember { LinkedHashMap<AppLanguage, AppTextCatalog>() }
        val language = remember { mutableStateOf(AppLanguage.stored(context)) }
        var picker by remember { mutableStateOf(false) }
        // Keyed on the language, so a change takes the matching catalog from the cache or loads
        // it.
        val catalog = remember(language.value) {
            catalogs.getOrPut(language.value) { loadAppTextCatalog(context, language.value) }
        }
        AppLanguageProvider(language.value, catalog, onOpenLanguage = { picker = true }) {
            OfferPilotTheme {
                OfferPilotWorkspace(
                    choices = demoChoices.value,
                    changeChoices = { update ->
                        val newState = update(demoChoices.value)
                        if (newState !== demoChoices.value) {
                            // Identity, not equality, decides here. DemoChoices returns the same
                            // instance for a no-op, such as toggling an unknown id, so nothing is
                            // written. An empty list stores null, which SharedPreferences treats
                            // as removing the key.
                            demoChoices.value = newState
                            starter.edit { putString("demo_choice_ids", newState.toStorage()) }
                        }
                    },
                    openWorkspace = {},
                    openPurchase = {},
                    openOfficialCalendar = {
                        try {
                            // The Boolean tells the screen whether a browser opened. An unresolved
                            // intent throws, the lambda returns false, and the screen shows its
                            // cannot-open message, as the calendar test checks.
                            activity.startActivity(
                                Intent(Intent.ACTION_VIEW, officialCalendarUri(language.value))
                                    .addCategory(Intent.CATEGORY_BROWSABLE),
                            )
                            true
                        } catch (e: ActivityNotFoundException) {
                            false
                        }
                    },
                )
                if (picker) {
                    LanguagePicker(
                        current = language.value,
                        onChoose = { selected ->
                            picker = false
                            if (selected != language.value) {
                                // The language is saved first and then applied. Choosing the
                                // current language only closes the picker.
                                AppLanguage.save(context, selected)
                                language.value = selected
                            }
                        },
                        onDismiss = { picker = false },
                    )
                }
            }
        }
    }

    /**
     * Seeds storage before composing, because GuestHost reads it only once; the default null
     * clears any earlier choices.
     */
    private fun start(choices: String? = null) {
        starter.edit { putString("demo_choice_ids", choices) }
        compose.setContent { GuestHost() }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    // Buttons whose visible text repeats on every card name their course in the click label.
    private fun clickLabelled(label: String) =
        compose.onNode(
            SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label },
        ).performClick()

    @Test
    fun demoCourseChoicesAreAddedRemovedAndStored() {
        // Adds a course from its detail view, returns to the list, then adds and removes from the
        // list rows, checking the stored order after each step.
        start()
        click("試用示範")
        click("數據科學與分析")
        compose.onNodeWithText("以統計、編程和資料視覺化分析實際問題。").assertExists()
        click("加入志願")
        assertEquals("demo-data", stored)

        // The system back action leaves the detail view for the list, where row buttons are told
        // apart by their click labels.
        activity.onBackPressedDispatcher.onBackPressed()
        clickLabelled("將「商業管理與市場策略」加入志願")
        assertEquals("demo-data,demo-business", stored)
        clickLabelled("將「數據科學與分析」從志願移除")
        assertEquals("demo-business", stored)
        compose.onNodeWithText("查看我的志願（1）").assertExists()
    }

    @Test
    fun choicesReorderByButtonsAndDragThenEmptyLeadsToDemo() {
        start("demo-data,demo-business,demo-psychology")
        click("志願")
        // Moving the first choice down swaps it with the second.
        compose.onNodeWithContentDescription("將「數據科學與分析」下移").performClick()
        assertEquals("demo-business,demo-data,demo-psychology", stored)

        // A long press on the third card's header, then a drag onto the first card's header.
        val first = compose.onNodeWithContentDescription("第 1 志願：商業管理與市場策略，商業及管理")
            .fetchSemanticsNode().boundsInRoot
        val third = compose.onNodeWithContentDescription("第 3 志願：心理及行為科學，社會科學")
        // performTouchInput works in the touched node's own coordinates. So the target, the first
        // header's center in root coordinates, is shifted by this node's top-left corner.
        val origin = third.fetchSemanticsNode().boundsInRoot.topLeft
        third.performTouchInput {
            down(center)
            // Holding past the long-press timeout starts the drag before any movement happens.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            moveTo(first.center - origin)
            up()
        }
        // The dragged third choice lands first, and the other two each move down one place.
        assertEquals("demo-psychology,demo-business,demo-data", stored)

        clickLabelled("移除「商業管理與市場策略」")
        assertEquals("demo-psychology,demo-data", stored)
        clickLabelled("移除「心理及行為科學」")
        clickLabelled("移除「數據科學與分析」")
        // Removing the last choice stores null, so the key is gone.
        assertNull(stored)
        click("瀏覽示範課程")
        compose.onNodeWithText("示範課程配對").assertExists()
    }

    @Test
    fun calendarListsDeadlinesAndOpensTheOfficialCalendarOrSaysItCannot() {
        start()
        click("日程")
        compose.onNodeWithText("JUPAS 正常申請截止").assertExists()
        compose.onNodeWithText("正式遴選留位費截止").assertExists()
        click("查看 JUPAS 官方日程")
        // Robolectric records the started intent instead of launching it, so its action, data and
        // category can be checked.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.jupas.edu.hk/tc/calendar/", intent.dataString)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))

        // With activity checks on, an intent that nothing resolves throws ActivityNotFoundException.
        shadowOf(activity.application).checkActivities(true)
        // The same click now throws inside GuestHost, which returns false, and the screen reports
        // it cannot open a browser.
        click("查看 JUPAS 官方日程")
        compose.onNodeWithText("暫時未能開啟瀏覽器。").assertExists()
    }

    @Test
    fun clearingChoicesAsksFirst() {
        start("demo-data")
        click("個人")
        click("清除示範志願")
        // A confirmation dialog comes first; cancelling leaves the stored choice untouched.
        compose.onNodeWithText("清除所有志願？").assertExists()
        click("取消")
        assertEquals("demo-data", stored)

        click("清除示範志願")
        // Confirming clears storage, and the clear action disappears because nothing is left to
        // clear.
        click("清除")
        assertNull(stored)
        compose.onNodeWithText("清除示範志願").assertDoesNotExist()
    }

    @Test
    fun languageFromTheProfileChangesTheTextAndIsStored() {
        start()
        click("個人")
        click("語言")
        // Switching to English changes both resource and catalog texts, and the choice is
        // persisted.
        click("English")
        // The heading is a string resource, the banner title a catalog entry.
        compose.onNode(hasText("Profile") and isHeading()).assertExists()
        compose.onNodeWithText("Continue your admission plan").assertExists()
        assertEquals(AppLanguage.English, AppLanguage.stored(activity))

        click("Language")
        // A second switch shows the picker still works, and the new choice replaces the stored
        // one.
        click("简体中文")
        compose.onNode(hasText("个人") and isHeading()).assertExists()
        compose.onNodeWithText("接续你的升学规划").assertExists()
        assertEquals(AppLanguage.SimplifiedChinese, AppLanguage.stored(activity))
    }

    @Test
    fun storedChoicesKeepKnownIdsOnceAndMovesStayInRange() {
        // Unknown ids, empty entries and the second demo-business are dropped; the first
        // occurrence keeps its place.
        val choices = DemoChoices.fromStorage("demo-business,unknown,,demo-business,demo-data")
        assertEquals("demo-business,demo-data", choices.toStorage())
        assertNull(DemoChoices.fromStorage("").toStorage())
        // No-op updates return the very same instance, which GuestHost relies on to skip the
        // write. Here these are an unknown id, index 2 with only two items, and index -1.
        assertSame(choices, choices.toggle("unknown"))
        assertSame(choices, choices.moveTo("demo-data", 2))
        assertSame(choices, choices.moveTo("demo-business", -1))
        // Toggling a new id appends it, giving business, data, psychology. Moving business to
        // index 2 then gives data, psychology, business.
        val three = choices.toggle("demo-psychology")
        assertEquals("demo-data,demo-psychology,demo-business", three.moveTo("demo-business", 2).toStorage())
    }

    @Test
    fun dropFallsToTheNearestRowInAGapAndNowhereOutside() {
        // The rows cover 0 to 100 and 120 to 200, leaving a gap from 100 to 120.
        val rows = listOf(ChoiceDropRow(0, 0, 100), ChoiceDropRow(1, 120, 200))
        // 99.5 lies inside row 0. 115, in the gap, is 5 from row 1 and 15 from row 0, so it drops
        // on row 1. 110 is 10 from each, and the tie goes to row 0.
        assertEquals(0, workspaceChoiceDropPosition(rows, 99.5f))
        assertEquals(1, workspaceChoiceDropPosition(rows, 115f))
        assertEquals(0, workspaceChoiceDropPosition(rows, 110f))
        // 200 and -0.5 fall outside every row, so there is no drop; the bottom edge does not count
        // as inside a row.
        assertNull(workspaceChoiceDropPosition(rows, 200f))
        assertNull(workspaceChoiceDropPosition(rows, -0.5f))
    }

    @Test
    fun onlyEnglishOpensTheEnglishCalendar() {
        // Only English gets the English page; Simplified Chinese gets the same page the
        // default-language calendar test opens.
        assertEquals("https://www.jupas.edu.hk/en/calendar/", officialCalendarUri(AppLanguage.English).toString())
        assertEquals(
            "https://www.jupas.edu.hk/tc/calendar/",
            officialCalendarUri(AppLanguage.SimplifiedChinese).toString(),
        )
    }
}
