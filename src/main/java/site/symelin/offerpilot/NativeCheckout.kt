/*
 * Holds fixed composable slot contents for the native checkout screen, so callers can pass them
 * straight into Material 3 slots such as a title, navigation icon, text field label or button
 * content. Lambdas with a RowScope receiver fit button content slots, and the plain ones fit
 * title, label and icon slots. Most texts are hard-coded Traditional Chinese, while the back icon
 * takes its description from string resources.
 */
package site.symelin.offerpilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

// Shared content slots (titles, labels and button texts) of the native checkout screen.
internal val buyLoginCodeTitle: @Composable () -> Unit = { Text("購買登入碼") }

/**
 * painterResource and stringResource are composable calls, so the icon and its accessibility
 * description are resolved only when the slot runs inside composition.
 */
internal val backIcon: @Composable () -> Unit = { Icon(painter = painterResource(R.drawable.ic_arrow_back), contentDescription = stringResource(R.string.back)) }

internal val reloadButtonText: @Composable RowScope.() -> Unit = { Text("重新載入") }

internal val recheckOrderButtonText: @Composable RowScope.() -> Unit = { Text("重新核對訂單") }

internal val emailLabel: @Composable () -> Unit = { Text("接收登入碼的電郵") }

/**
 * Asks the user to check the address, because the login code is emailed after payment.
 */
internal val emailSupportingText: @Composable () -> Unit = { Text("請核對電郵地址，付款後會發送登入碼。") }

internal val viewQuoteButtonText: @Composable RowScope.() -> Unit = { Text("查看報價") }

internal val discountCodeLabel: @Composable () -> Unit = { Text("折扣碼（如有）") }

internal val removeDiscountCodeButtonText: @Composable RowScope.() -> Unit = { Text("移除折扣碼") }

internal val confirmAndPayButtonText: @Composable RowScope.() -> Unit = { Text("確認並付款") }

internal val recheckPurchaseRequestButtonText: @Composable RowScope.() -> Unit = { Text("重新核對原購買請求") }

internal val openMobilePaymentButtonText: @Composable RowScope.() -> Unit = { Text("前往手機付款") }

internal val recheckOriginalOrderButtonText: @Composable RowScope.() -> Unit = { Text("重新核對原訂單") }

internal val useLoginCodeButtonText: @Composable RowScope.() -> Unit = { Text("使用此登入碼") }

internal val copyButtonText: @Composable RowScope.() -> Unit = { Text("複製") }

/**
 * Uses a minus sign character rather than an ASCII hyphen, which gives it a width that matches the
 * plus button.
 */
internal val decrementButtonText: @Composable RowScope.() -> Unit = { Text("−") }

internal val incrementButtonText: @Composable RowScope.() -> Unit = { Text("+") }

internal val retryQrCodeButtonText: @Composable RowScope.() -> Unit = { Text("重試載入二維碼") }
