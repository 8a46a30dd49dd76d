/*
 * Shows the app's text in the language the user picked. AppLanguageProvider turns that language
 * into a configuration and wraps the context so resource lookups use it. It then publishes the
 * language, its text catalog and a picker-opening callback as composition locals, which Text,
 * localizedCopy and localized read. loadAppTextCatalog builds the catalog from a JSON asset for
 * the caller to hand to the provider, and LanguagePicker lists every AppLanguage for the user to
 * choose from. Outside a provider, the locals fall back to Traditional Chinese with the empty
 * catalog, the same pairing loadAppTextCatalog returns for that language.
 */
package site.symelin.offerpilot

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import androidx.compose.material3.Text as MaterialText

internal val LocalAppLanguage = staticCompositionLocalOf { AppLanguage.TraditionalChinese }
val LocalAppCopy = staticCompositionLocalOf { AppTextCatalog.Empty }
/**
 * The default is a lambda that does nothing, so a caller outside the provider can invoke it
 * without a null check.
 */
val LocalOpenLanguagePicker = staticCompositionLocalOf<() -> Unit> { {} }

@Composable
internal fun AppLanguageProvider(
    language: AppLanguage,
    catalog: AppTextCatalog,
    onOpenLanguage: () -> Unit,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // The configuration that language.appliedTo returns keys both the remembered context and the
    // SideEffect below, so the two always apply the same language.
    val configuration = language.appliedTo(LocalConfiguration.current)
    // stringResource reads LocalContext's resources. A wrapper rather than the bare configuration
    // context keeps the activity reachable for owners that Compose finds through the context.
    val localized = remember(context, configuration) {
        val resources = context.createConfigurationContext(configuration).resources
        object : ContextWrapper(context) {
            override fun getResources(): Resources = resources
        }
    }
    // Dialogs compose in a window of their own, whose context is the activity itself rather than
    // the one provided here, so the activity's resources take the language too.
    SideEffect { context.resources.updateConfiguration(configuration, context.resources.displayMetrics) }
    // LocalConfiguration is replaced as well, so code that reads the configuration directly sees
    // the same locale as the localized resources.
    CompositionLocalProvider(
        LocalConfiguration provides configuration,
        LocalContext provides localized,
        LocalAppLanguage provides language,
        LocalAppCopy provides catalog,
        LocalOpenLanguagePicker provides onOpenLanguage,
        content = content,
    )
}

/**
 * Translates a literal outside a Text call, for example a content description, through the catalog
 * currently provided.
 */
@Composable
fun localizedCopy(text: String): String = LocalAppCopy.current.translate(text)

@Composable
@JvmName("localizedCopyOf")
fun String.localizedCopy(): String = localizedCopy(this)

/**
 * Picks one of three literals by language instead of looking one up in the catalog. As an
 * expression over the enum, the when must be exhaustive, so adding a language stops compilation
 * until a branch is added here.
 */
@Composable
fun localized(en: String, zhHant: String, zhHans: String): String =
    when (LocalAppLanguage.current) {
        AppLanguage.TraditionalChinese -> zhHant
        AppLanguage.SimplifiedChinese -> zhHans
        AppLanguage.English -> en
    }

/**
 * Traditional Chinese literals are the source text: with localize, the catalog translates them.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    style: TextStyle = LocalTextStyle.current,
    localize: Boolean = true,
) {
    // Pass localize = false for text that is already in the reader's language or was typed by the
    // user, so it is not sent through the catalog.
    MaterialText(
        text = if (localize) LocalAppCopy.current.translate(text) else text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        textAlign = textAlign,
        maxLines = maxLines,
        overflow = overflow,
        style = style,
    )
}

@Composable
internal fun LanguagePicker(
    current: AppLanguage,
    onChoose: (AppLanguage) -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm button only dismisses. A choice reaches onChoose as soon as a row is clicked,
    // and the caller decides whether the dialog then closes.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = closeButtonContent) },
        title = titleText,
        text = {
            Column(Modifier.selectableGroup()) {
                // Rows follow the declaration order of AppLanguage. Each whole row is the
                // selectable target, and the radio button's onClick is null, so a tap is handled
                // once and the target is at least 48 dp high.
                AppLanguage.entries.forEach { language ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .selectable(
                                selected = language == current,
                                role = Role.RadioButton,
                                onClick = { onChoose(language) },
                            ),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = language == current, onClick = null)
                        // Each name is written in its own language, so it stays as it is.
                        Text(language.displayName, localize = false)
                    }
                }
            }
        },
    )
}

/**
 * Traditional Chinese returns early. Other languages read their JSON asset and map every key to
 * its string value. A missing asset or malformed JSON throws from open or from the JSONObject
 * constructor, and nothing here catches it.
 */
internal fun loadAppTextCatalog(context: Context, language: AppLanguage): AppTextCatalog {
    val path = when (language) {
        // The source text needs no catalog.
        AppLanguage.TraditionalChinese -> return AppTextCatalog.Empty
        AppLanguage.SimplifiedChinese -> "localization/zh-hans.json"
        AppLanguage.English -> "localization/en.json"
    }
    val entries = JSONObject(context.assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() })
    return AppTextCatalog(
        entries.keys().asSequence().associateWith(entries::getString),
        english = language == AppLanguage.English,
    )
}
