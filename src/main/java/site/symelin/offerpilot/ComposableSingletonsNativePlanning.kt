/*
 * Holds composable lambdas as vals on one object. Kotlin creates that object on first access, so
 * each lambda is built once, and callers share that same instance rather than making a new lambda.
 * The ColumnScope values are page bodies built from PageIntro, or from PlanningSectionTitle and
 * PlanningHint, with an optional progress bar. Every other value emits a single Text call. No
 * mutable state is held, so the values can be read in any order.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Shared, state-free composable lambdas used by the planning screens.
internal object NativePlanningSingletons {
    /**
     * PageIntro comes first, then a full-width LinearProgressIndicator. No progress value is
     * passed, so the bar runs indeterminately.
     */
    val preparingOptionsPage: @Composable ColumnScope.() -> Unit = {
        PageIntro(
            "\u6587\u6191\u8a66\u5347\u5b78\u898f\u5283",
            "\u6b63\u5728\u6e96\u5099\u6210\u7e3e\u53ca\u504f\u597d\u9078\u9805\u3002",
        )
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    /**
     * Has the same PageIntro layout but no progress indicator, unlike preparingOptionsPage and
     * readingDraftPage.
     */
    val accessUncheckedPage: @Composable ColumnScope.() -> Unit = {
        PageIntro(
            "\u66ab\u6642\u672a\u80fd\u78ba\u8a8d\u4f7f\u7528\u6b0a\u9650",
            "\u8acb\u91cd\u65b0\u8f09\u5165\u5de5\u4f5c\u5340\uff0c\u4ee5\u6838\u5c0d\u898f\u5283\u5e74\u5ea6\u53ca\u6210\u7e3e\u72c0\u614b\u3002",
        )
    }

    /**
     * Same first PageIntro string as preparingOptionsPage; change both together to keep the
     * headings in step.
     */
    val readingDraftPage: @Composable ColumnScope.() -> Unit = {
        PageIntro(
            "\u6587\u6191\u8a66\u5347\u5b78\u898f\u5283",
            "\u6b63\u5728\u8b80\u53d6\u9019\u90e8\u88dd\u7f6e\u4e0a\u7684\u8349\u7a3f\u3002",
        )
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    /**
     * Stacks a section title above a hint inside the caller's column. It uses neither PageIntro
     * nor a progress bar.
     */
    val officialScoresIntro: @Composable ColumnScope.() -> Unit = {
        PlanningSectionTitle("\u73fe\u5728\u53ef\u4ee5\u586b\u5beb\u6b63\u5f0f\u6210\u7e3e")
        PlanningHint("\u4f60\u4e4b\u524d\u78ba\u8a8d\u7684\u9810\u8a08\u6210\u7e3e\u6703\u4fdd\u7559\u3002\u8acb\u6309\u6b63\u5f0f\u6210\u7e3e\u55ae\u586b\u5beb\u9019\u4e00\u4efd\u8cc7\u6599\u3002")
    }

    /**
     * The RowScope receiver lets this value fill slots typed RowScope.() -> Unit, such as button
     * content. The body never uses the receiver.
     */
    val confirmBindingLabel: @Composable RowScope.() -> Unit = {
        Text("\u78ba\u8a8d\u7d81\u5b9a")
    }

    val backToReviewLabel: @Composable RowScope.() -> Unit = {
        Text("\u8fd4\u56de\u6838\u5c0d")
    }

    /**
     * Has no receiver, so it fits slots typed () -> Unit. Giving it a RowScope receiver would no
     * longer match such parameters.
     */
    val bindingWarningText: @Composable () -> Unit = {
        Text("\u78ba\u8a8d\u5f8c\uff0c\u9019\u4efd\u6210\u7e3e\u53ca\u504f\u597d\u4fbf\u6703\u7d81\u5b9a\u767b\u5165\u78bc\uff0c\u4e0d\u80fd\u81ea\u884c\u6539\u52d5\u3002")
    }

    val backLabel: @Composable RowScope.() -> Unit = {
        Text("\u8fd4\u56de")
    }

    /**
     * Same text as saveSupplementsLabel, but a separate instance; editing one leaves the other
     * unchanged.
     */
    val closeElectivesLabel: @Composable RowScope.() -> Unit = {
        Text("\u5b8c\u6210")
    }

    /**
     * Plain () -> Unit like bindingWarningText, so it can fill a slot that takes no receiver.
     */
    val electivesDialogTitle: @Composable () -> Unit = {
        Text("\u9078\u64c7\u5df2\u5831\u8003\u7684\u9078\u4fee\u79d1\u76ee")
    }

    /**
     * Its text matches closeElectivesLabel, but it is a separate lambda, so each can change on its
     * own.
     */
    val saveSupplementsLabel: @Composable RowScope.() -> Unit = {
        Text("\u5b8c\u6210")
    }

    /**
     * Has no receiver, so it fits a () -> Unit slot.
     */
    val schoolSearchLabel: @Composable () -> Unit = {
        Text("\u641c\u5c0b\u9662\u6821")
    }

    /**
     * Like the other RowScope labels here, it is a single Text for a row slot.
     */
    val viewPlanningResultsLabel: @Composable RowScope.() -> Unit = {
        Text("\u67e5\u770b\u898f\u5283\u7d50\u679c")
    }

    val supplementUnansweredLabel: @Composable RowScope.() -> Unit = {
        Text("\u88dc\u5145\u672a\u586b\u9805\u76ee")
    }

    val editScoresLabel: @Composable RowScope.() -> Unit = {
        Text("\u4fee\u6539\u6210\u7e3e")
    }

    val startSelfCheckLabel: @Composable RowScope.() -> Unit = {
        Text("\u958b\u59cb\u81ea\u67e5\uff08\u9078\u586b\uff09")
    }

    val clearSelfCheckLabel: @Composable RowScope.() -> Unit = {
        Text("\u6e05\u9664\u81ea\u67e5\u7b54\u6848")
    }

    val jupasRequirementsLabel: @Composable RowScope.() -> Unit = {
        Text("\u67e5\u770b\u806f\u62db\u5b98\u65b9\u8cc7\u683c\u53ca\u6587\u4ef6")
    }

    /**
     * Has the same RowScope shape as jupasRequirementsLabel, so either one can fill the same kind
     * of slot.
     */
    val financialAssistanceLabel: @Composable RowScope.() -> Unit = {
        Text("\u67e5\u770b\u5c08\u4e0a\u6559\u80b2\u8cc7\u52a9\u8a08\u5283")
    }
}
