/*
 * Implements BackendPluginModelApi on the calling side by turning each method into one call of
 * invocationHandler. Each call passes the method's name and its arguments packed into an array in
 * parameter order, then casts whatever comes back to the declared return type. The names and
 * argument positions must match the when branches of BackendPluginModelApiRemoteApiDescriptorImpl,
 * which builds this stub in clientStub and reads the arguments back by index.
 */
package com.intellij.platform.plugins.shared.split

import com.intellij.platform.plugins.shared.split.dto.LoadedPluginDTO
import com.intellij.platform.plugins.shared.split.dto.PluginDescriptorRef
import com.intellij.platform.plugins.shared.split.dto.PluginHeaderDTO
import com.intellij.platform.plugins.shared.split.dto.PluginSyncBackendInstalledPluginsResult
import com.intellij.platform.plugins.shared.split.dto.PluginUpdateDTO
import kotlinx.coroutines.Deferred
import org.jetbrains.annotations.ApiStatus

/**
 * The handler is a suspend function, so every forwarded call may suspend while its result is
 * fetched; it receives only the bare method name, not a signature.
 */
@ApiStatus.Internal
class BackendPluginModelApiClientStub(
  val invocationHandler: suspend (method: String, arguments: Array<Any?>) -> Any?
) : BackendPluginModelApi {
  override suspend fun getAllPluginsRefs(): List<PluginDescriptorRef> {
    // Because of erasure, a cast to List is checked only against the raw List type, so an element
    // of an unexpected type fails later where it is read, not here.
    return invocationHandler.invoke("getAllPluginsRefs", arrayOf()) as List<PluginDescriptorRef>
  }
  override suspend fun getPluginHeaders(refs: List<PluginDescriptorRef>): List<PluginHeaderDTO?> {
    return invocationHandler.invoke("getPluginHeaders", arrayOf(refs)) as List<PluginHeaderDTO?>
  }
  override suspend fun getLoadedPlugins(): List<LoadedPluginDTO> {
    return invocationHandler.invoke("getLoadedPlugins", arrayOf()) as List<LoadedPluginDTO>
  }
  override suspend fun getBundledPluginsRefs(): List<PluginDescriptorRef> {
    return invocationHandler.invoke("getBundledPluginsRefs", arrayOf()) as List<PluginDescriptorRef>
  }
  override suspend fun getBundledUpdatePluginsRefs(): List<PluginDescriptorRef> {
    return invocationHandler.invoke("getBundledUpdatePluginsRefs", arrayOf()) as List<PluginDescriptorRef>
  }
  override suspend fun isInstallOnBackendAllowed(): Boolean {
    // A null result from the handler makes this non-null cast throw, while the nullable casts,
    // such as the one in getIcon, let null through.
    return invocationHandler.invoke("isInstallOnBackendAllowed", arrayOf()) as Boolean
  }
  override suspend fun getIcon(ref: PluginDescriptorRef, disabled: Boolean): ByteArray? {
    // The array order, ref then disabled, is the order in which call reads the values back as
    // args[0] and args[1].
    return invocationHandler.invoke("getIcon", arrayOf(ref, disabled)) as ByteArray?
  }
  override suspend fun getLatestCompatibleUpdates(pluginIds: List<String>): Deferred<List<PluginUpdateDTO>> {
    // The handler must return the Deferred object itself; the cast happens at once, and the list
    // inside is read only when the caller awaits it.
    return invocationHandler.invoke("getLatestCompatibleUpdates", arrayOf(pluginIds)) as Deferred<List<PluginUpdateDTO>>
  }
  override suspend fun installPlugins(backendInstall: List<PluginUpdateDTO>): Deferred<Boolean> {
    return invocationHandler.invoke("installPlugins", arrayOf(backendInstall)) as Deferred<Boolean>
  }
  override suspend fun downloadAndPreparePluginsToInstall(backendInstall: List<PluginUpdateDTO>): Deferred<String> {
    return invocationHandler.invoke("downloadAndPreparePluginsToInstall", arrayOf(backendInstall)) as Deferred<String>
  }
  override suspend fun installPreparedPluginsAndCheckDynamicLoadability(token: String): Deferred<PluginSyncBackendInstalledPluginsResult> {
    return invocationHandler.invoke("installPreparedPluginsAndCheckDynamicLoadability", arrayOf(token)) as Deferred<PluginSyncBackendInstalledPluginsResult>
  }
  override suspend fun loadInstalledPlugins(token: String): Deferred<Boolean> {
    return invocationHandler.invoke("loadInstalledPlugins", arrayOf(token)) as Deferred<Boolean>
  }
  override suspend fun isUIOnlyPlugins(refs: List<PluginDescriptorRef>): List<Boolean?> {
    return invocationHandler.invoke("isUIOnlyPlugins", arrayOf(refs)) as List<Boolean?>
  }
}
