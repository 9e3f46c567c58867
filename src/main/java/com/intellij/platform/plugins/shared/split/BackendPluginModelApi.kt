/*
 * Declares the remote contract for querying and installing plugins over fleet RPC: thirteen
 * suspend methods reached through getInstance. BackendPluginModelApiRemoteApiDescriptorImpl
 * supplies the serializers and the dispatch for each method, and BackendPluginModelApiClientStub
 * forwards each call as a method name plus an argument array. Methods that return Deferred hand
 * back a handle whose value is awaited apart from the suspend call itself.
 */
package com.intellij.platform.plugins.shared.split

import com.intellij.platform.plugins.shared.split.dto.LoadedPluginDTO
import com.intellij.platform.plugins.shared.split.dto.PluginDescriptorRef
import com.intellij.platform.plugins.shared.split.dto.PluginHeaderDTO
import com.intellij.platform.plugins.shared.split.dto.PluginSyncBackendInstalledPluginsResult
import com.intellij.platform.plugins.shared.split.dto.PluginUpdateDTO
import com.intellij.platform.rpc.RemoteApiProviderService
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc
import fleet.rpc.remoteApiDescriptor
import kotlinx.coroutines.Deferred
import org.jetbrains.annotations.ApiStatus
import kotlin.jvm.JvmStatic

@Rpc
@ApiStatus.Internal
interface BackendPluginModelApi : RemoteApi<Unit> {
  suspend fun getAllPluginsRefs(): List<PluginDescriptorRef>

  /**
   * Each element of the result is nullable, so callers must handle an entry that has no header.
   */
  suspend fun getPluginHeaders(refs: List<PluginDescriptorRef>): List<PluginHeaderDTO?>

  suspend fun getLoadedPlugins(): List<LoadedPluginDTO>

  suspend fun getBundledPluginsRefs(): List<PluginDescriptorRef>

  suspend fun getBundledUpdatePluginsRefs(): List<PluginDescriptorRef>

  suspend fun isInstallOnBackendAllowed(): Boolean

  suspend fun getIcon(ref: PluginDescriptorRef, disabled: Boolean): ByteArray?

  suspend fun getLatestCompatibleUpdates(pluginIds: List<String>): Deferred<List<PluginUpdateDTO>>

  suspend fun installPlugins(backendInstall: List<PluginUpdateDTO>): Deferred<Boolean>

  suspend fun downloadAndPreparePluginsToInstall(backendInstall: List<PluginUpdateDTO>): Deferred<String>

  suspend fun installPreparedPluginsAndCheckDynamicLoadability(token: String): Deferred<PluginSyncBackendInstalledPluginsResult>

  suspend fun loadInstalledPlugins(token: String): Deferred<Boolean>

  suspend fun isUIOnlyPlugins(refs: List<PluginDescriptorRef>): List<Boolean?>

  companion object {
    // Resolves a proxy for this interface through RemoteApiProviderService, using the descriptor
    // that remoteApiDescriptor yields; being suspend, it can only be called from a coroutine.
    @JvmStatic
    suspend fun getInstance(): BackendPluginModelApi {
      return RemoteApiProviderService.resolve(remoteApiDescriptor<BackendPluginModelApi>())
    }

  }
}
