/*
 * Holds a back-arrow icon and a brand header as composable lambdas. Each lambda is created once in
 * a private field, and a public getter returns that field. Every caller therefore receives the
 * same lambda object rather than a new one per access.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Shared [Composable] lambdas used by the native shell. */
@OptIn(ExperimentalMaterial3Api::class)
internal object NativeShellSingletons {
	// Brand header placed below the top app bar insets.
	private val offerPilotShellHeaderLambda: @Composable () -> Unit = {
		AdmissionsBrandHeader(
			modifier =
				Modifier
					.windowInsetsPadding(TopAppBarDefaults.windowInsets)
					.padding(horizontal = 20.dp, vertical = 10.dp),
		)
	}

	/**
	 * The icon's drawable and its localized content description are resolved from resources each
	 * time the lambda composes, not when the object is created.
	 */
	private val backIconComposableLambda: @Composable () -> Unit = {
		Icon(
			painter = painterResource(R.drawable.ic_arrow_back),
			contentDescription = stringResource(R.string.back),
		)
	}

	/**
	 * Returns the stored instance, so repeated reads are identical.
	 */
	val backIconComposable: @Composable () -> Unit
		get() = backIconComposableLambda

	/**
	 * Same pattern as the back icon.
	 */
	val offerPilotShellHeader: @Composable () -> Unit
		get() = offerPilotShellHeaderLambda
}
