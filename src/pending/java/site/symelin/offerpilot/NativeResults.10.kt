package site.symelin.offerpilot

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.net.URI

// Accepts only https links with a host, no user info and the default port.
internal fun isNativeExternalLink(target: String): Boolean = runCatching {
    // parseServerAuthority throws unless the authority parses as host and port, so the checks
    // below see real values; runCatching turns any parse error into false.
    val uri = URI(target).parseServerAuthority()
    uri.scheme.equals("https", ignoreCase = true) &&
        !uri.host.isNullOrBlank() &&
        uri.rawUserInfo == null &&
        (uri.port == -1 || uri.port == 443)
}.getOrDefault(false)

internal fun openNativeExternalLink(context: Context, target: String): Boolean {
    if (!isNativeExternalLink(target)) {
        return false
    }
    // Returns false when no app can handle the link.
    return try {
        // The browsable category limits matches to activities that accept links opened from a
        // browser.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}

private fun setSectionValue(
    selectedState: MutableState<ResultsSection>,
    section: ResultsSection
) {
    selectedState.value = section
}

private fun setQueryValue(
    queryState: MutableState<String>,
    query: String
) {
    queryState.value = query
}

private fun setFilterValue(
    filterState: MutableState<String>,
    value: String
) {
    filterState.value = value
}

private fun setSortValue(sortState: MutableState<String>, value: String) {
    sortState.value = value
}

private fun setRegionValue(regionState: MutableState<String>, value: String) {
    regionState.value = value
}
