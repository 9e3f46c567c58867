/*
 * Describes BackendPluginModelApi to the fleet RPC layer: its fully qualified name, a
 * serializer-based signature for each of its thirteen methods, a receiving-side dispatcher that
 * invokes a real implementation by method name, and a factory for the client stub. getSignature
 * and call switch on the same name strings that BackendPluginModelApiClientStub sends. Adding or
 * renaming a method therefore means editing the interface, the stub and both when expressions
 * together. A name that matches no branch reaches error, which throws IllegalStateException naming
 * the unknown method.
 */
package com.intellij.platform.plugins.shared.split

import com.intellij.platform.plugins.shared.split.dto.LoadedPluginDTO
import com.intellij.platform.plugins.shared.split.dto.PluginDescriptorRef
import com.intellij.platform.plugins.shared.split.dto.PluginHeaderDTO
import com.intellij.platform.plugins.shared.split.dto.PluginSyncBackendInstalledPluginsResult
import com.intellij.platform.plugins.shared.split.dto.PluginUpdateDTO
import fleet.rpc.ParameterDescriptor
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RemoteKind
import fleet.rpc.RpcSignature
import kotlinx.serialization.builtins.ByteArraySerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object BackendPluginModelApiRemoteApiDescriptorImpl : RemoteApiDescriptor<BackendPluginModelApi> {
  /**
   * The string repeats the interface's package and name, so it has to change if
   * BackendPluginModelApi is moved or renamed.
   */
  override val apiFqn: String
    get() = "com.intellij.platform.plugins.shared.split.BackendPluginModelApi"

  /**
   * Each signature lists the parameter names with kotlinx.serialization serializers wrapped in
   * RemoteKind.Data, plus a return kind. Methods whose interface type is Deferred get
   * RemoteKind.Deferred around the Data kind of the awaited value; for example,
   * getLatestCompatibleUpdates declares Deferred of a List of PluginUpdateDTO.
   */
  override fun getSignature(methodName: String): RpcSignature {
    // Branch order doesn't matter, since matching is by exact string. The nullable serializers in
    // isUIOnlyPlugins, getPluginHeaders and getIcon mirror the nullable element and return types
    // in the interface, so null entries can be carried.
    return when (methodName) {
      "isUIOnlyPlugins" -> RpcSignature(
        "isUIOnlyPlugins",
        arrayOf(ParameterDescriptor("refs", RemoteKind.Data(ListSerializer(PluginDescriptorRef.serializer())))),
        RemoteKind.Data(ListSerializer(Boolean.serializer().nullable)))
      "getPluginHeaders" -> RpcSignature(
        "getPluginHeaders",
        arrayOf(ParameterDescriptor("refs", RemoteKind.Data(ListSerializer(PluginDescriptorRef.serializer())))),
        RemoteKind.Data(ListSerializer(PluginHeaderDTO.serializer().nullable)))
      "isInstallOnBackendAllowed" -> RpcSignature(
        "isInstallOnBackendAllowed",
        arrayOf(),
        RemoteKind.Data(Boolean.serializer()))
      "getBundledUpdatePluginsRefs" -> RpcSignature(
        "getBundledUpdatePluginsRefs",
        arrayOf(),
        RemoteKind.Data(ListSerializer(PluginDescriptorRef.serializer())))
      "getLoadedPlugins" -> RpcSignature(
        "getLoadedPlugins",
        arrayOf(),
        RemoteKind.Data(ListSerializer(LoadedPluginDTO.serializer())))
      "getLatestCompatibleUpdates" -> RpcSignature(
        "getLatestCompatibleUpdates",
        arrayOf(ParameterDescriptor("pluginIds", RemoteKind.Data(ListSerializer(String.serializer())))),
        RemoteKind.Deferred(RemoteKind.Data(ListSerializer(PluginUpdateDTO.serializer())), false))
      "downloadAndPreparePluginsToInstall" -> RpcSignature(
        "downloadAndPreparePluginsToInstall",
        arrayOf(ParameterDescriptor("backendInstall", RemoteKind.Data(ListSerializer(PluginUpdateDTO.serializer())))),
        RemoteKind.Deferred(RemoteKind.Data(String.serializer()), false))
      "getIcon" -> RpcSignature(
        "getIcon",
        arrayOf(ParameterDescriptor("ref", RemoteKind.Data(PluginDescriptorRef.serializer())),
                ParameterDescriptor("disabled", RemoteKind.Data(Boolean.serializer()))),
        RemoteKind.Data(ByteArraySerializer().nullable))
      "getAllPluginsRefs" -> RpcSignature(
        "getAllPluginsRefs",
        arrayOf(),
        RemoteKind.Data(ListSerializer(PluginDescriptorRef.serializer())))
      "getBundledPluginsRefs" -> RpcSignature(
        "getBundledPluginsRefs",
        arrayOf(),
        RemoteKind.Data(ListSerializer(PluginDescriptorRef.serializer())))
      "installPlugins" -> RpcSignature(
        "installPlugins",
        arrayOf(ParameterDescriptor("backendInstall", RemoteKind.Data(ListSerializer(PluginUpdateDTO.serializer())))),
        RemoteKind.Deferred(RemoteKind.Data(Boolean.serializer()), false))
      "installPreparedPluginsAndCheckDynamicLoadability" -> RpcSignature(
        "installPreparedPluginsAndCheckDynamicLoadability",
        arrayOf(ParameterDescriptor("token", RemoteKind.Data(String.serializer()))),
        RemoteKind.Deferred(RemoteKind.Data(PluginSyncBackendInstalledPluginsResult.serializer()), false))
      "loadInstalledPlugins" -> RpcSignature(
        "loadInstalledPlugins",
        arrayOf(ParameterDescriptor("token", RemoteKind.Data(String.serializer()))),
        RemoteKind.Deferred(RemoteKind.Data(Boolean.serializer()), false))
      else -> error("com.intellij.platform.plugins.shared.split.BackendPluginModelApi does not have method " + methodName)
    }
  }

  /**
   * Runs on the receiving side: it picks the implementation method by name and casts each argument
   * from args by position, so args must follow the parameter order declared in getSignature. For
   * getIcon, args of [ref, true] becomes impl.getIcon(ref, true).
   */
  override suspend fun call(impl: BackendPluginModelApi, methodName: String, args: Array<Any?>): Any? {
    // For the methods that return Deferred, the Deferred from impl is returned without being
    // awaited here.
    return when (methodName) {
      "isUIOnlyPlugins" -> impl.isUIOnlyPlugins(args[0] as List<PluginDescriptorRef>)
      "getPluginHeaders" -> impl.getPluginHeaders(args[0] as List<PluginDescriptorRef>)
      "isInstallOnBackendAllowed" -> impl.isInstallOnBackendAllowed()
      "getBundledUpdatePluginsRefs" -> impl.getBundledUpdatePluginsRefs()
      "getLoadedPlugins" -> impl.getLoadedPlugins()
      "getLatestCompatibleUpdates" -> impl.getLatestCompatibleUpdates(args[0] as List<String>)
      "downloadAndPreparePluginsToInstall" -> impl.downloadAndPreparePluginsToInstall(args[0] as List<PluginUpdateDTO>)
      "getIcon" -> impl.getIcon(args[0] as PluginDescriptorRef, args[1] as Boolean)
      "getAllPluginsRefs" -> impl.getAllPluginsRefs()
      "getBundledPluginsRefs" -> impl.getBundledPluginsRefs()
      "installPlugins" -> impl.installPlugins(args[0] as List<PluginUpdateDTO>)
      "installPreparedPluginsAndCheckDynamicLoadability" -> impl.installPreparedPluginsAndCheckDynamicLoadability(args[0] as String)
      "loadInstalledPlugins" -> impl.loadInstalledPlugins(args[0] as String)
      else -> error("com.intellij.platform.plugins.shared.split.BackendPluginModelApi does not have method " + methodName)
    }
  }

  /**
   * Wraps the transport's proxy function as the invocationHandler of a new
   * BackendPluginModelApiClientStub, so each stub call becomes proxy(methodName, args).
   */
  override fun clientStub(proxy: suspend (String, Array<Any?>) -> Any?): BackendPluginModelApi {
    return BackendPluginModelApiClientStub(proxy)
  }
}
