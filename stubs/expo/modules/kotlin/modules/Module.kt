// Stand-in for Expo modules core's Module and ModuleDefinition DSL, in the forms the modules use.
package expo.modules.kotlin.modules

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  /** Set by the host before definition() is read. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /** Events reach JS through the device event emitter, as on the legacy bridge. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    val ctx = appContext.reactContext as? ReactContext ?: return
    ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(name, body?.let { Arguments.makeNativeMap(it) })
  }
}

class CodedException(val code: String, message: String?) : Exception(message)

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  private val functions: Map<String, (List<Any?>, Promise) -> Unit>,
) {
  /** Calls [function] with JS values (Boolean, Number, String, List, Map or null); a throw rejects. */
  fun call(function: String, args: List<Any?>, promise: Promise) {
    try {
      val body = functions[function]
        ?: throw CodedException("ERR_FUNCTION_NOT_FOUND", "$name.$function is not a function")
      body(args, promise)
    } catch (e: CodedException) {
      promise.reject(e.code, e.message, e)
    } catch (e: Exception) {
      promise.reject("ERR_UNEXPECTED", e.message, e)
    }
  }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  // Not generic, so that a lambda without parameters picks this one over the one-argument form.
  fun AsyncFunction(name: String, body: () -> Any?) = register(name, emptyList()) { body() }

  inline fun <R, reified P0> AsyncFunction(name: String, noinline body: (P0) -> R) =
    register(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    register(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  /**
   * A Function is registered here as an async function, so JS gets its result through a promise;
   * in Expo modules core a Function is called synchronously and returns its value directly.
   */
  fun <R> Function(name: String, body: () -> R) = AsyncFunction(name) { body() }

  inline fun <R, reified P0> Function(name: String, noinline body: (P0) -> R) = AsyncFunction(name, body)

  /** A trailing Promise parameter is handed the caller's promise; otherwise the return value resolves it. */
  @PublishedApi
  internal fun register(name: String, types: List<KType>, body: (List<Any?>) -> Any?) {
    val withPromise = types.lastOrNull()?.classifier == Promise::class
    val jsTypes = if (withPromise) types.dropLast(1) else types
    functions[name] = { args, promise ->
      if (args.size != jsTypes.size) {
        throw CodedException("ERR_ARGUMENTS", "$name takes ${jsTypes.size} arguments, got ${args.size}")
      }
      val values = args.zip(jsTypes) { value, type -> convert(value, type) }
      val result = body(if (withPromise) values + promise else values)
      if (!withPromise) promise.resolve(if (result == Unit) null else result)
    }
  }

  fun build() = ModuleDefinitionData(name, events, onCreate, onDestroy, functions)
}

private fun convert(value: Any?, type: KType): Any? {
  if (value == null) {
    if (type.isMarkedNullable) return null
    throw CodedException("ERR_ARGUMENT_CAST", "null given for $type")
  }
  return try {
    // Only Boolean, Int, Double, String and List are converted. Any other parameter type gets the
    // JS value as it came, whereas Expo modules core also converts Records, enums and the other
    // types it supports.
    when (type.classifier) {
      Boolean::class -> value as Boolean
      Int::class -> (value as Number).toInt()
      Double::class -> (value as Number).toDouble()
      String::class -> value as String
      List::class -> (value as List<*>).map { convert(it, type.arguments[0].type!!) }
      else -> value
    }
  } catch (e: ClassCastException) {
    throw CodedException("ERR_ARGUMENT_CAST", "$value is not a $type")
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
