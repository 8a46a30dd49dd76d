package site.symelin.offerpilot

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun writeCalendarFile(context: Context, destination: Uri, bytes: ByteArray) {
    // Mode "wt" truncates the target, so a shorter re-download leaves no stale bytes from an
    // earlier, longer file. A null stream becomes an exception that the caller reports as a save
    // failure.
    val stream =
        context.contentResolver.openOutputStream(destination, "wt") ?: error("Cannot open calendar export")
    stream.use { it.write(bytes) }
}

internal suspend fun saveCalendarFile(
    context: Context,
    destination: Uri,
    bytes: ByteArray,
    message: MutableState<String>,
    pageError: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            writeCalendarFile(context, destination, bytes)
        }
        announce(message, pageError, "已儲存日曆檔。日程更新後可重新下載。")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        announce(message, pageError, "未能儲存日曆檔，請重新下載。", error = true)
    } finally {
        // Runs on success, failure and cancellation alike, so busy never stays set.
        busy.value = false
    }
}

// Predicates that hold once the given flag is false.
internal fun downloadIdleCheck(): suspend (Boolean) -> Boolean = { value -> !value }

internal fun readLatestIdleCheck(): suspend (Boolean) -> Boolean = { value -> !value }

internal fun calendarEntryAction(
    open: (CalendarEntry) -> Unit,
    entry: CalendarEntry
): () -> Unit = {
    open(entry)
}
