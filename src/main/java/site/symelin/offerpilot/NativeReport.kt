package site.symelin.offerpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Content of the full-screen PDF preview button.
val buttonLambda: @Composable RowScope.() -> Unit = {
    Text("全螢幕預覽 PDF")
}

// Content of the retry button.
val outlinedButtonLambda: @Composable RowScope.() -> Unit = {
    Text("再試一次")
}
