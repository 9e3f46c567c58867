// Stand-in for the platform's RPC provider, which can't be had here: an in-process connection that
// still carries every argument and result through its JSON wire encoding.
package com.intellij.platform.rpc

import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap

/**
 * The backend registers its implementation of an API under the descriptor's apiFqn; resolve gives
 * the frontend a client stub whose calls are encoded, dispatched to that implementation, and whose
 * results come back encoded the same way.
 */
object RemoteApiProviderService {
  private val implementations = ConcurrentHashMap<String, Any>()
  private val scope = CoroutineScope(SupervisorJob())

  fun <T : RemoteApi<Unit>> register(descriptor: RemoteApiDescriptor<T>, impl: T) {
    implementations[descriptor.apiFqn] = impl
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : RemoteApi<Unit>> resolve(descriptor: RemoteApiDescriptor<T>): T = descriptor.clientStub { method, args ->
    val impl = implementations[descriptor.apiFqn] as T? ?: error("No implementation is registered for " + descriptor.apiFqn)
    val signature = descriptor.getSignature(method)
    val received = Array(args.size) { transfer(signature.parameters[it].kind, args[it]) }
    transfer(signature.returnType, descriptor.call(impl, method, received))
  }

  /**
   * Carries a value across the wire: data is encoded to a JSON string and decoded back, and a
   * Deferred is answered by one that completes, through the same encoding, when it does.
   */
  @Suppress("UNCHECKED_CAST")
  private fun transfer(kind: RemoteKind, value: Any?): Any? = when (kind) {
    is RemoteKind.Data -> {
      val serializer = kind.serializer as KSerializer<Any?>
      Json.decodeFromString(serializer, Json.encodeToString(serializer, value))
    }
    is RemoteKind.Deferred -> (value as Deferred<Any?>).let { remote -> scope.async { transfer(kind.kind, remote.await()) } }
  }
}
