package site.symelin.offerpilot

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Content of the full-screen PDF preview button.
val reportFullScreenPreviewLabel: @Composable RowScope.() -> Unit = {
    Text("全螢幕預覽 PDF")
}

// Content of the retry button.
val reportRetryLabel: @Composable RowScope.() -> Unit = {
    Text("再試一次")
}

/**
 * Confirmation dates are epoch seconds shown in Hong Kong time, whatever the device zone.
 */
private val ReportDate = DateTimeFormatter
  .ofPattern("yyyy/MM/dd")
  .withZone(ZoneId.of("Asia/Hong_Kong"))

@Composable
internal fun NativeReportScreen(
  api: NativeApi,
  account: NativeAccount,
  snapshot: JSONObject,
  engine: NativeAnalysisEngine,
  onSessionExpired: () -> Unit,
  onPlanning: () -> Unit,
) {
  if (!snapshot.optBoolean("locked")) {
    NativeMessage(
      "尚未有升學報告",
      "確認成績及偏好後，即可預覽及下載報告。",
      "返回升學規劃",
      onPlanning,
    )
    return
  }
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  var report by remember(account, snapshot) {
    mutableStateOf<NativeAnalysisReport?>(null)
  }
  var error by remember(account, snapshot) { mutableStateOf<String?>(null) }
  // Retry counter; its value carries no other meaning.
  var retryCount by remember(account, snapshot) { mutableIntStateOf(0) }
  var saving by remember(account, snapshot) { mutableStateOf(false) }
  var saveNotice by remember(account, snapshot) { mutableStateOf<String?>(null) }
  // Saveable so an open preview survives recreation. It resets when the cycle, analysis or
  // snapshot id changes.
  var pdfVisible by rememberSaveable(
    account.cycle,
    account.analysisId,
    snapshot.nativeText("snapshot_id"),
  ) { mutableStateOf(false) }
  val query = mapOf("admission_cycle" to account.cycle)
  val activeLanguage = LocalAppLanguage.current
  val defaultFileName = "OfferPilot-升學規劃報告.pdf".localizedCopy()
  // retryCount changes only through the retry button, so it is a key here just to rerun the load.
  // Clearing report and error first brings back the progress state.
  LaunchedEffect(account, snapshot, retryCount, activeLanguage.tag) {
    report = null
    error = null
    try {
      val workspaceCourses =
        api.get("/api/workspace/courses", query, account.token)
      // A 401 hands off to onSessionExpired and leaves error unset.
      if (workspaceCourses.status == 401) return@LaunchedEffect onSessionExpired()
      if (!workspaceCourses.ok) throw IOException("Report comparison data unavailable")
      report = engine.report(
        account,
        snapshot,
        workspaceCourses.body.optJSONArray("comparison_keys")
          .nativeStrings()
          .map { it.substringAfterLast(':') }
          .filter { it.matches(Regex("JS[0-9]{4}")) }
          .distinct(),
        activeLanguage.tag,
      )
    } catch (cause: CancellationException) {
      throw cause
    } catch (cause: NativeAnalysisException) {
      if (cause.code == "login_required") onSessionExpired() else error = cause.message
    } catch (_: Exception) {
      error = "暫時未能準備升學報告。已確認的升學資料仍然保留。"
    }
  }
  val saveLauncher =
    rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { destination ->
      val generated = report
      // A null destination means the picker was dismissed. The report can also be null if a reload
      // started while the picker was open.
      if (destination == null || generated == null) return@rememberLauncherForActivityResult
      scope.launch {
        saving = true
        saveNotice = null
        try {
          val current = api.get("/api/score-lock", query, account.token, account.analysisId)
          if (current.status == 401) {
            onSessionExpired()
            return@launch
          }
          // Before writing, the lock is fetched again. If it is gone, or its snapshot id or
          // analysis release no longer matches what this report was built from, the save is
          // refused so an outdated PDF is never written.
          if (
            !current.ok ||
            !current.body.optBoolean("locked") ||
            current.body.nativeText("snapshot_id") != snapshot.nativeText("snapshot_id") ||
            current.body.nativeText("analysis_release_id") != account.analysisId
          ) {
            saveNotice = "升學分析已更新，請重新開啟報告後再儲存。"
            return@launch
          }
          withContext(Dispatchers.IO) {
            // Only content URIs are written to; any other scheme fails into the generic save
            // notice.
            if (destination.scheme != "content") throw IOException("Invalid document location")
            val stream = context.contentResolver.openOutputStream(destination, "w")
              ?: throw IOException("Document location unavailable")
            stream.use { it.write(generated.bytes) }
          }
          saveNotice = "已儲存升學規劃報告。"
        } catch (cause: CancellationException) {
          throw cause
        } catch (_: Exception) {
          saveNotice = "暫時未能儲存報告，請再試一次。"
        } finally {
          saving = false
        }
      }
    }
  NativeList {
    item {
      PageIntro(
        "我的報告",
        "${account.context.nativeText("academic_year")?.takeIf { it.isNotBlank() } ?: account.cycle.replace('_', '/')} 升學規劃",
      )
      if (snapshot.nativeText("entry_year_status") == "legacy_unknown") {
        Text(
          "這份成績紀錄的原入學年度待核對。",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }
    item { NativeReportSummary(snapshot) }
    item {
      WorkspaceCard {
        val readyReport = report
        if (readyReport != null) {
          Button(
            onClick = {
              pdfVisible = true
            },
            modifier = Modifier.fillMaxWidth(),
          ) { Text("預覽升學規劃") }
          OutlinedButton(
            onClick = { saveLauncher.launch(readyReport.filename.reportFileName(defaultFileName)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saving,
          ) { Text(if (saving) "正在儲存…" else "下載升學規劃 PDF") }
          saveNotice?.let { message ->
            Text(
              message,
              modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
          }
        } else {
          Text(
            error ?: "正在準備升學規劃報告…",
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
          )
          if (error == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
          } else {
            OutlinedButton(onClick = { retryCount += 1 }) { Text("重試") }
          }
        }
      }
    }
    // The report's pages, one at a time, under its actions.
    report?.let { ready -> item { NativePdfPages(ready) } }
  }
  if (report != null && pdfVisible) {
    NativePdfViewer(report = report!!, onClose = { pdfVisible = false })
  }
}

@Composable
private fun NativeReportSummary(snapshot: JSONObject) {
  val phase = when (snapshot.nativeText("score_phase")) {
    "estimated" -> "已確認的預計成績"
    "actual" -> "已確認的文憑試成績（學生自行填報）"
    else -> "已確認的歷史紀錄（成績階段待核對）"
  }
  // The original confirmation time wins when positive; otherwise confirmed_at is used. A result of
  // 0 hides the date line.
  val confirmedAt = snapshot.optLong("original_confirmed_at").takeIf { it > 0L }
    ?: snapshot.optLong("confirmed_at")
  val best5 = snapshot.optJSONObject("best5")
  // Non-numeric or non-finite totals hide the score line entirely.
  val total = (best5?.opt("total") as? Number)?.toDouble()
    ?.takeIf { it.isFinite() }
  val profile = snapshot.optJSONObject("effective_profile")
    ?: snapshot.optJSONObject("profile")
  val channels = profile?.optJSONArray("channels").nativeStrings()
  // With no channels the line is hidden. Any list lacking JUPAS counts as other paths, and a list
  // of only JUPAS as JUPAS alone.
  val channelSummary = when {
    channels.isEmpty() -> null
    !channels.contains("JUPAS") -> "其他升學路徑"
    channels.all { it == "JUPAS" } -> "香港八大聯招"
    else -> "香港八大聯招及其他升學路徑"
  }
  WorkspaceCard {
    Text(
      "報告摘要",
      style = MaterialTheme.typography.titleLarge,
      modifier = Modifier.semantics { heading() },
    )
    Text(phase)
    if (total != null) {
      Text(
        "一般最佳五科 ${if (total % 1.0 == 0.0) total.toInt().toString() else total.toString()} 分",
        style = MaterialTheme.typography.titleMedium,
      )
      if (best5?.optBoolean("manual_review_required") == true) {
        Text("分數只包括可核對的科目。", color = MaterialTheme.colorScheme.onSurfaceVariant)
      }
    }
    channelSummary?.let {
      Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    if (confirmedAt > 0L) {
      Text(
        "成績確認於 ${ReportDate.format(Instant.ofEpochSecond(confirmedAt))}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}

/**
 * The suggested name is kept only if it has at most 120 characters, ends in .pdf and has no
 * control characters or path separators; otherwise the fallback is used.
 */
private fun String.reportFileName(fallback: String): String =
  takeIf { it.length <= 120 && it.endsWith(".pdf") && it.none { c -> c.isISOControl() || c == '/' || c == '\\' } }
    ?: fallback
