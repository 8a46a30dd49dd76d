/*
 * Reports, as an IOException, that an Android update APK failed validation.
 */
package site.symelin.offerpilot

import java.io.IOException

class InvalidUpdateApk : IOException("Android update APK did not pass validation")
