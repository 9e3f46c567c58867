// Stand-in for the RPC framework's fleet.rpc package, which can't be had here: only the members that
// the project's code calls, written from those callers.
package fleet.rpc

import kotlinx.serialization.KSerializer

/**
 * Marks an interface whose calls are carried over RPC.
 */
annotation class Rpc

/**
 * Base of every RPC interface.
 */
interface RemoteApi<T>

/**
 * How a parameter or a result crosses the wire: as data encoded with a serializer, or as a Deferred
 * whose value crosses later in its own kind.
 */
sealed class RemoteKind {
  class Data(val serializer: KSerializer<*>) : RemoteKind()
  class Deferred(val kind: RemoteKind, val nullable: Boolean) : RemoteKind()
}

/**
 * Name and wire kind of one parameter.
 */
class ParameterDescriptor(val name: String, val kind: RemoteKind)

/**
 * Wire signature of one method: its parameters in declaration order and its result.
 */
class RpcSignature(val methodName: String, val parameters: Array<ParameterDescriptor>, val returnType: RemoteKind)

/**
 * Describes an RPC interface: its routing name, each method's signature, dispatch of a call to an
 * implementation, and the client stub that forwards calls to a proxy.
 */
interface RemoteApiDescriptor<T : RemoteApi<*>> {
  val apiFqn: String
  fun getSignature(methodName: String): RpcSignature
  suspend fun call(impl: T, methodName: String, args: Array<Any?>): Any?
  fun clientStub(proxy: suspend (String, Array<Any?>) -> Any?): T
}

/**
 * Finds the descriptor of T by type: the object named after T's fully qualified name with
 * RemoteApiDescriptorImpl appended.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified T : RemoteApi<*>> remoteApiDescriptor(): RemoteApiDescriptor<T> =
  Class.forName(T::class.java.name + "RemoteApiDescriptorImpl").getField("INSTANCE").get(null) as RemoteApiDescriptor<T>
