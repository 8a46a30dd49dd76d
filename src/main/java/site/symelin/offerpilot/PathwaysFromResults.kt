package site.symelin.offerpilot

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

// These members belong to NativeResults.9.kt and NativeResults.10.kt (the results issue), still
// pending on this branch; the pathway pages call them. Copied as they stand so the pathways
// compile alone: this file goes once NativeResults.kt joins.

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

fun courseEvidenceLines(value:Any?,copy:AppTextCatalog=AppTextCatalog.Empty):List<String> =
when(value){
    is JSONArray->(0 until value.length()).flatMap{courseEvidenceLines(value.opt(it),copy)}
    is JSONObject->{
        val label=nativeText(value,"label")
        // "text" is read only when "detail" is missing or empty.
        val detail=nativeText(value,"detail").ifEmpty{nativeText(value,"text")}
        // Label and detail are joined into one line only when both are present and differ;
        // otherwise the object is flattened like any other value.
        if(label.isNotBlank()&&detail.isNotBlank()&&label!=detail)
            listOf(copy.translate(label)+" · "+copy.translate(detail))
        else nativeReadable(value)
    }
    else->nativeReadable(value)
}

fun nativeReadable(value:Any?):List<String> =
when(value){
null->emptyList()
is String->value.trim().takeIf{it.isNotBlank()}?.let(::listOf).orEmpty()
is JSONArray->(0 until value.length()).flatMap{nativeReadable(value.opt(it))}
is JSONObject->{
// When any of these keys yields text, only those values are used, in this key order with
// duplicates removed; other keys are read only when none yield text.
val directValues=listOf("label","display","text","title","summary","description","notes","note","value")
    .flatMap{nativeReadable(value.opt(it))}
    .distinct()
// The fallback skips URL, hash and id keys and bookkeeping keys such as "kind" or "status", so
// only descriptive values are listed.
if(directValues.isNotEmpty()) directValues else value.keys().asSequence()
    .filterNot{it.endsWith("_url")||it.endsWith("_sha256")||it.endsWith("_id")||it in setOf("en","id","status","type","key","kind")}
    .flatMap{nativeReadable(value.opt(it)).asSequence()}.distinct().toList()
}
else->emptyList()
}

/**
 * Tries name, programme_name, title, then code; returns empty if all are missing.
 */
fun JSONObject.nativeCourseName():String=
nativeText(this,"name").ifEmpty{nativeText(this,"programme_name").ifEmpty{nativeText(this,"title")}}.ifEmpty{
nativeText(this,"code")}
