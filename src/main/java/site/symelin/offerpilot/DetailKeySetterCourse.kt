/*
 * Builds a callback that overwrites detailKey with each string it receives.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState

internal fun DetailKeySetterCourse(detailKey: MutableState<String>): (String) -> Unit =
    { jsonKey -> detailKey.value = jsonKey }
