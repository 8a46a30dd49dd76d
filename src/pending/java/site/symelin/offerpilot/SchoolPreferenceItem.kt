package site.symelin.offerpilot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lazy-list row for one school. It shows a PlanningCheck whose callback reports that school's key.
 */
class SchoolPreferenceItem(
    private val items: List<*>,
    private val selected: Set<String>,
    private val catalogueKeys: HashSet<String>,
    private val onChange: (String, Boolean) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var changed = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Bits 6 hold the scope's change state: 4 means changed, 2 means unchanged.
        if ((changed and 6) == 0) {
            changed =
                changed or if (composer.changed(scope)) 4 else 2
        }
        // Bits 48 do the same for index: 32 means changed, 16 means unchanged.
        if ((changed and 48) == 0) {
            changed =
                changed or if (composer.changed(index)) 32 else 16
        }
        // Only the exact masked pattern 146 skips the row. Any other pattern, including bit 0 set,
        // runs the body.
        if (composer.shouldExecute((changed and 147) != 146, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, changed, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Every item must be a SchoolOption, or this cast throws.
            val school = this.items[index] as SchoolOption
            composer.startReplaceGroup(1682537959)
            sourceInformation(
                composer,
                "CN(option)*1038@49767L96,1038@49674L189:NativePlanning.kt#litllq",
            )
            val label = school.label
            val checked = this.selected.contains(school.key)
            val shadowed = this.catalogueKeys.contains(school.key)
            sourceInformationMarkerStart(
                composer,
                -2023931681,
                "CC(remember):NativePlanning.kt#9igjgp",
            )
            // The callback is rebuilt when onChange or the school changes, so it never reports a
            // stale key.
            val invalid = composer.changed(this.onChange) or composer.changedInstance(
                school,
            )
            var remembered: Any?
            remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = { isChecked: Boolean ->
                    this.onChange.invoke(
                        school.key,
                        isChecked,
                    )
                }
                composer.updateRememberedValue(remembered)
            }
            sourceInformationMarkerEnd(composer)
            PlanningCheck(label, checked, false, shadowed, remembered as Function1<Boolean, Unit>, composer, 0, 4)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
