/*
 * Stands in for Android's JavaScript sandbox (androidx.javascriptengine), whose isolates run in the
 * WebView's sandbox service, which Robolectric does not have. These Robolectric shadows of
 * JavaScriptSandbox and JavaScriptIsolate (registered for every test and the start command in
 * src/test/resources/robolectric.properties) hand each evaluation to Mozilla Rhino, one scope per
 * isolate. As the sandbox answers: a string result comes back as it is, a Promise is awaited, any
 * other value becomes "", and a thrown error fails the future with EvaluationFailedException.
 */
package site.symelin.offerpilot.stubs

import android.content.Context
import androidx.javascriptengine.EvaluationFailedException
import androidx.javascriptengine.JavaScriptIsolate
import androidx.javascriptengine.JavaScriptSandbox
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.lang.reflect.Proxy
import org.chromium.android_webview.js_sandbox.common.IJsSandboxService
import org.mozilla.javascript.LambdaFunction
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.SerializableCallable
import org.mozilla.javascript.Undefined
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.mozilla.javascript.Context as Rhino

@Implements(JavaScriptSandbox::class)
class StubJavaScriptSandbox {
    @RealObject
    private lateinit var sandbox: JavaScriptSandbox

    @Implementation
    fun createIsolate(): JavaScriptIsolate =
        ReflectionHelpers.callConstructor(JavaScriptIsolate::class.java, ClassParameter.from(JavaScriptSandbox::class.java, sandbox))

    @Implementation
    fun close() = Unit

    companion object {
        @JvmStatic
        @Implementation
        fun isSupported() = true

        /** A sandbox whose service offers what Rhino gives: no transaction limit, Promise results. */
        @JvmStatic
        @Implementation
        fun createConnectedInstanceAsync(context: Context): ListenableFuture<JavaScriptSandbox> {
            val service = Proxy.newProxyInstance(IJsSandboxService::class.java.classLoader, arrayOf(IJsSandboxService::class.java)) { _, method, _ ->
                if (method.name == "getSupportedFeatures") listOf("EVALUATE_WITHOUT_TRANSACTION_LIMIT", "WASM_FROM_ARRAY_BUFFER") else null
            }
            @Suppress("UNCHECKED_CAST")
            val setup = Class.forName("androidx.javascriptengine.JavaScriptSandbox\$ConnectionSetup") as Class<Any?>
            return Futures.immediateFuture(ReflectionHelpers.callConstructor(
                JavaScriptSandbox::class.java,
                ClassParameter.from(Context::class.java, context),
                ClassParameter(setup, null),
                ClassParameter.from(IJsSandboxService::class.java, service),
            ))
        }
    }
}

@Implements(JavaScriptIsolate::class)
class StubJavaScriptIsolate {
    private var scope: Scriptable? = null

    @Implementation
    fun evaluateJavaScriptAsync(code: String): ListenableFuture<String> {
        val cx = Rhino.enter()
        return try {
            cx.languageVersion = Rhino.VERSION_ECMASCRIPT
            cx.isInterpretedMode = true
            val scope = scope ?: cx.initStandardObjects().also { scope = it }
            var value = cx.evaluateString(scope, code, "isolate", 1, null)
            val then = (value as? Scriptable)?.let { ScriptableObject.getProperty(it, "then") }
            if (then is org.mozilla.javascript.Function) {
                var settled: Any? = null
                var failure: Any? = null
                then.call(cx, scope, value as Scriptable, arrayOf(
                    LambdaFunction(scope, 1, SerializableCallable { _, _, _, args -> settled = args[0]; Undefined.instance }),
                    LambdaFunction(scope, 1, SerializableCallable { _, _, _, args -> failure = args[0]; Undefined.instance }),
                ))
                cx.processMicrotasks()
                failure?.let { throw EvaluationFailedException(Rhino.toString(it)) }
                value = settled
            }
            Futures.immediateFuture((value as? CharSequence)?.toString().orEmpty())
        } catch (error: RhinoException) {
            Futures.immediateFailedFuture(EvaluationFailedException(error.message.orEmpty()))
        } catch (error: EvaluationFailedException) {
            Futures.immediateFailedFuture(error)
        } finally {
            Rhino.exit()
        }
    }

    @Implementation
    fun close() {
        scope = null
    }
}
