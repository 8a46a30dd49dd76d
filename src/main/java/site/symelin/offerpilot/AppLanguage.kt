/*
 * Defines three UI languages, each with a locale and an HTTP language header value, and persists
 * the choice in private shared preferences. context builds a Context whose resources use the
 * chosen locale through appliedTo.
 */
package site.symelin.offerpilot

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

internal enum class AppLanguage(val tag: String, val displayName: String, val httpLanguage: String) {
    TraditionalChinese("zh-Hant", "繁體中文", "zh-HK, zh-Hant;q=0.9"),
    SimplifiedChinese("zh-Hans", "简体中文", "zh-Hans, zh-CN;q=0.9"),
    English("en", "English", "en-HK, en;q=0.9");

    val locale: Locale = Locale.forLanguageTag(tag)

    fun appliedTo(configuration: Configuration): Configuration =
        Configuration(configuration).apply {
            setLocales(LocaleList(this@AppLanguage.locale))
        }

    fun context(context: Context): Context =
        context.createConfigurationContext(
            appliedTo(context.resources.configuration)
        )

    companion object {
        private const val Preferences = "offerpilot_locale"
        private const val LanguageKey = "language"

        fun stored(context: Context): AppLanguage {
            val value = context
                .getSharedPreferences(Preferences, Context.MODE_PRIVATE)
                .getString(LanguageKey, null)
            // No saved value, or an unknown tag, falls back to TraditionalChinese.
            return entries.firstOrNull { it.tag == value } ?: TraditionalChinese
        }

        fun save(context: Context, language: AppLanguage) {
            context.getSharedPreferences(Preferences, Context.MODE_PRIVATE)
                .edit()
                .putString(LanguageKey, language.tag)
                .apply()
        }
    }
}
