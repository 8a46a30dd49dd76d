/*
 * Builds a callback that overwrites detailKey with each string it receives.
 */
package site.symelin.offerpilot

import androidx.compose.runtime.MutableState

internal fun DetailKeySetterRow(detailKey: MutableState<String>): (String) -> Unit =
    { jsonKey -> detailKey.value = jsonKey }
