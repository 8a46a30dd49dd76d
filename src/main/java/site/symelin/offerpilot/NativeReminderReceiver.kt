/*
 * Runs on its own alarm action and on time, timezone, boot and package-replaced broadcasts, then
 * recomputes the reminder alarm on an IO coroutine.
 */
package site.symelin.offerpilot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NativeReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "site.symelin.offerpilot.CALENDAR_REMINDER_ALARM",
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            -> Unit
            else -> return
        }
        val application = context.applicationContext
        // goAsync keeps the broadcast alive past onReceive, and the finally block finishes it even
        // if the refresh throws.
        val result = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // ReminderLock serializes this refresh with any other code that holds it.
                synchronized(ReminderLock) { refreshNativeReminderAlarm(application) }
            } finally {
                result.finish()
            }
        }
    }
}
