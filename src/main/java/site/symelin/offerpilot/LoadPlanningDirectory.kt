/*
 * Reads the planning directory through the application context, not the given context.
 */
package site.symelin.offerpilot

import android.content.Context

internal class LoadPlanningDirectory(
    private val context: Context,
) {
    fun load(): PlanningDirectory = PlanningDirectory.read(context.applicationContext)
}
