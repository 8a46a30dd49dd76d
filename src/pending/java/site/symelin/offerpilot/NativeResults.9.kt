package site.symelin.offerpilot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun ColumnScope.nativeCourseDetailsContent(catalog:AppTextCatalog,fact:NativeCourseFact,otherFact:NativeCourseFact){
Text(
                                        "${catalog.translate(fact.label)} · ${catalog.translate(fact.value)}",
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                    if (fact.note.isNotEmpty()) Text(
                                        fact.note,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    Text(
                                        "${catalog.translate(otherFact.label)} · ${catalog.translate(otherFact.value)}",
                                        style = MaterialTheme.typography.titleSmall
                                    )
                                    if (otherFact.note.isNotEmpty()) Text(
                                        otherFact.note,
                                        style = MaterialTheme.typography.bodySmall
                                    )
}

private fun nativeCourseDetailsLaunch(scope:CoroutineScope,detail_scroll:LazyListState,i:Int){
// scrollToItem suspends, so it must run in a coroutine.
scope.launch {
                detail_scroll.scrollToItem(i)
            }
}

fun courseEvidenceLines(value:Any?,copy:AppTextCatalog=AppTextCatalog.empty):List<String> =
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

private fun resultSources(course:ResultCourse,row:JSONObject,copy:AppTextCatalog):List<Pair<String,String>>{
val quality=nativeObjects(row.optJSONArray("sources")).map{source->
val kind=nativeText(source,"kind")
val kindLabel=when(kind){
"requirements"->"入學要求"
"intake"->"取錄資料"
"programme"->"院校課程介紹"
"formula"->"計分方法"
"current_formula"->"課程公式來源"
"fee"->"學費資料"
else->"院校資料"
}
// Without a year only the translated kind label is shown; with one it becomes e.g. "2023 年 學費資料".
val year=nativeText(source,"year")
(if(year.isEmpty()) copy.translate(kindLabel) else copy.format("{0} 年 {1}",year,kindLabel)) to nativeText(source,"url")
}
val requirements=listOf("admissionFacts","institutionFacts").flatMap{
nativeObjects(row.optJSONObject(it)?.optJSONArray("requirements"))
}.map{(nativeText(it,"label").ifBlank{"入學要求"}) to nativeText(it,"source_url")}
val comparison=course.bandBCandidate?.optJSONObject("comparison")
val bandB=listOf("Band B 官方取錄參考" to (comparison?.optJSONObject("source")?.let{nativeText(it,"url")}?:""),
 "Band B 官方計分方法" to (comparison?.optJSONObject("formulaSource")?.let{nativeText(it,"url")}?:""))
val admissionPolicy=nativeObjects(course.bandBCandidate?.optJSONArray("policyClaims")).map{
"當屆組別規則" to (it.optJSONObject("source")?.let{source->nativeText(source,"url")}?:"")}
val historical=nativeObjects(course.bandBCandidate?.optJSONObject("history")?.optJSONArray("counts")).map{
copy.format("{0} 年主輪各組別取錄人數",nativeText(it,"year")) to (it.optJSONObject("source")?.let{source->nativeText(source,"url")}?:"")}

// Keep only external links, one entry per URL.
return (quality+requirements+bandB+admissionPolicy+historical)
.filter{isNativeExternalLink(it.second)}
.distinctBy{it.second}
}

@Composable
fun NativeFactsCard(title:String,lines:List<String>){
WorkspaceCard{
Text(title,
modifier=Modifier.semantics{heading()},
style=MaterialTheme.typography.titleMedium)
lines.forEach{Text(it,style=MaterialTheme.typography.bodyMedium)}
}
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
