// Stand-in for the host IDE's plugin manager, which serves BackendPluginModelApi on the backend and
// can't be had here: every answer is worked out from its in-memory plugins and the call's arguments.
package backend

import com.intellij.platform.plugins.shared.split.BackendPluginModelApi
import com.intellij.platform.plugins.shared.split.dto.LoadedPluginDTO
import com.intellij.platform.plugins.shared.split.dto.ModuleDependenciesDTO
import com.intellij.platform.plugins.shared.split.dto.PluginDescriptorRef
import com.intellij.platform.plugins.shared.split.dto.PluginHeaderDTO
import com.intellij.platform.plugins.shared.split.dto.PluginSyncBackendInstalledPluginsResult
import com.intellij.platform.plugins.shared.split.dto.PluginUpdateDTO
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.util.UUID

/**
 * Holds the installed plugins in a growing list, where a ref's id is the plugin's position, and
 * installs from `available`; every plugin given at the start counts as loaded.
 */
class InMemoryBackendPluginModel(
  plugins: List<PluginHeaderDTO>,
  private val available: List<PluginUpdateDTO>,
  private val bundledIds: Set<String> = emptySet(),
  private val uiOnlyIds: Set<String> = emptySet(),
  private val icons: Map<Pair<String, Boolean>, ByteArray> = emptyMap(),
  private val installAllowed: Boolean = true,
) : BackendPluginModelApi {
  private val plugins = plugins.toMutableList()
  private val loadedIds = plugins.mapTo(mutableSetOf()) { it.pluginId }
  private val prepared = mutableMapOf<String, List<PluginUpdateDTO>>()
  private val installed = mutableMapOf<String, PluginSyncBackendInstalledPluginsResult>()

  private fun plugin(ref: PluginDescriptorRef): PluginHeaderDTO? = plugins.getOrNull(ref.id)

  private fun refsWhere(predicate: (PluginHeaderDTO) -> Boolean): List<PluginDescriptorRef> =
    plugins.indices.filter { predicate(plugins[it]) }.map(::PluginDescriptorRef)

  /**
   * The entries of `available` whose version differs from the installed one.
   */
  private fun updates(): List<PluginUpdateDTO> =
    available.filter { update -> update.version != plugins.find { it.pluginId == update.pluginId }?.version }

  /**
   * Installs those of the updates that `available` holds and returns them.
   */
  private fun install(updates: List<PluginUpdateDTO>): List<PluginUpdateDTO> = updates.filter { it in available }.onEach { update ->
    val index = plugins.indexOfFirst { it.pluginId == update.pluginId }
    if (index >= 0) plugins[index] = plugins[index].copy(version = update.version)
    else plugins += PluginHeaderDTO(update.pluginId, update.pluginId, update.version, emptyList(), ModuleDependenciesDTO(emptyList(), emptyList()))
  }

  override suspend fun getAllPluginsRefs(): List<PluginDescriptorRef> = refsWhere { true }

  override suspend fun getPluginHeaders(refs: List<PluginDescriptorRef>): List<PluginHeaderDTO?> = refs.map(::plugin)

  override suspend fun getLoadedPlugins(): List<LoadedPluginDTO> =
    refsWhere { it.pluginId in loadedIds }.map { LoadedPluginDTO(it, plugins[it.id].pluginId) }

  override suspend fun getBundledPluginsRefs(): List<PluginDescriptorRef> = refsWhere { it.pluginId in bundledIds }

  override suspend fun getBundledUpdatePluginsRefs(): List<PluginDescriptorRef> {
    val updatedIds = updates().map { it.pluginId }
    return refsWhere { it.pluginId in bundledIds && it.pluginId in updatedIds }
  }

  override suspend fun isInstallOnBackendAllowed(): Boolean = installAllowed

  override suspend fun getIcon(ref: PluginDescriptorRef, disabled: Boolean): ByteArray? =
    plugin(ref)?.let { icons[it.pluginId to disabled] }

  override suspend fun getLatestCompatibleUpdates(pluginIds: List<String>): Deferred<List<PluginUpdateDTO>> =
    CompletableDeferred(updates().filter { it.pluginId in pluginIds })

  override suspend fun installPlugins(backendInstall: List<PluginUpdateDTO>): Deferred<Boolean> =
    CompletableDeferred(install(backendInstall).size == backendInstall.size)

  override suspend fun downloadAndPreparePluginsToInstall(backendInstall: List<PluginUpdateDTO>): Deferred<String> {
    val token = UUID.randomUUID().toString()
    prepared[token] = backendInstall
    return CompletableDeferred(token)
  }

  override suspend fun installPreparedPluginsAndCheckDynamicLoadability(token: String): Deferred<PluginSyncBackendInstalledPluginsResult> {
    val ids = install(prepared.getValue(token)).map { it.pluginId }
    val result = PluginSyncBackendInstalledPluginsResult(ids, ids.any { it in loadedIds })
    installed[token] = result
    return CompletableDeferred(result)
  }

  override suspend fun loadInstalledPlugins(token: String): Deferred<Boolean> {
    val result = installed.getValue(token)
    if (!result.requiresRestart) loadedIds += result.installedPluginIds
    return CompletableDeferred(!result.requiresRestart)
  }

  override suspend fun isUIOnlyPlugins(refs: List<PluginDescriptorRef>): List<Boolean?> =
    refs.map { ref -> plugin(ref)?.let { it.pluginId in uiOnlyIds } }
}
