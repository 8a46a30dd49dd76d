/*
 * Suspending action that calls the flow's openMobile and supplies a callback that opens the URL it
 * receives through a browsable VIEW intent.
 */
package site.symelin.offerpilot

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class OpenMobileAction(
    private val flow: NativeCheckoutFlow,
    private val context: Context,
    private val browserUnavailable: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        flow.openMobile { destinationUrl ->
            try {
                // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, and if no
                // app handles the intent, the catch shows a long toast with browserUnavailable.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(destinationUrl))
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (error: ActivityNotFoundException) {
                Toast.makeText(context, browserUnavailable, Toast.LENGTH_LONG).show()
            }
        }
    }
}
