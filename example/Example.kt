/*
 * Runs a whole frontend session against an in-memory backend: it lists refs and headers, asks for
 * loaded and bundled plugins and for updates, then installs those updates in two steps. The
 * prepare step returns a token, and the install and load steps must both be called with that
 * token, in that order. With the data below, git is already loaded, so the install result asks for
 * a restart and the load step prints false.
 */
package example

import backend.InMemoryBackendPluginModel
import com.intellij.platform.plugins.shared.split.BackendPluginModelApi
import com.intellij.platform.plugins.shared.split.BackendPluginModelApiRemoteApiDescriptorImpl
import com.intellij.platform.plugins.shared.split.dto.ModuleDependenciesDTO
import com.intellij.platform.plugins.shared.split.dto.PluginDependencyDTO
import com.intellij.platform.plugins.shared.split.dto.PluginHeaderDTO
import com.intellij.platform.plugins.shared.split.dto.PluginModuleIdDTO
import com.intellij.platform.plugins.shared.split.dto.PluginUpdateDTO
import com.intellij.platform.rpc.RemoteApiProviderService
import kotlinx.coroutines.runBlocking

/**
 * Registers an in-memory backend, then browses and installs plugins through the API as a frontend does.
 */
fun main() = runBlocking {
  val noModules = ModuleDependenciesDTO(emptyList(), emptyList())
  // The backend is registered under the API's descriptor before any call is made, so every call
  // below has an implementation to reach.
  RemoteApiProviderService.register(BackendPluginModelApiRemoteApiDescriptorImpl, InMemoryBackendPluginModel(
    plugins = listOf(
      PluginHeaderDTO("org.example.git", "Git", "1.0", emptyList(), noModules),
      PluginHeaderDTO("org.example.review", "Review", "2.1", listOf(PluginDependencyDTO("org.example.git", false)),
                      ModuleDependenciesDTO(listOf("org.example.git"), listOf(PluginModuleIdDTO("review.core"))))),
    available = listOf(PluginUpdateDTO("org.example.git", "1.1"), PluginUpdateDTO("org.example.lint", "0.3")),
    bundledIds = setOf("org.example.git"),
  ))

  val api = BackendPluginModelApi.getInstance()
  // With two plugins given at the start, the refs are positions 0 and 1.
  val refs = api.getAllPluginsRefs()
  api.getPluginHeaders(refs).forEach { println("header: $it") }
  println("loaded: ${api.getLoadedPlugins()}")
  // Both lists hold only the ref of git: it is the one bundled plugin, and its 1.1 differs from
  // the installed 1.0.
  println("bundled: ${api.getBundledPluginsRefs()}, with updates: ${api.getBundledUpdatePluginsRefs()}")
  // Both entries come back: git 1.1 differs from 1.0, and lint is not installed, so its version
  // differs from none.
  val updates = api.getLatestCompatibleUpdates(listOf("org.example.git", "org.example.lint")).await()
  println("updates: $updates")

  // Nothing is installed yet; the backend only stores the list under a new random token.
  val token = api.downloadAndPreparePluginsToInstall(updates).await()
  println("prepared: $token")
  // Installs git 1.1 and adds lint, giving ids git and lint with requiresRestart true, because git
  // was loaded.
  println("installed: ${api.installPreparedPluginsAndCheckDynamicLoadability(token).await()}")
  // Prints false, because that install needs a restart, so no id is added to the loaded set.
  println("loaded without restart: ${api.loadInstalledPlugins(token).await()}")
}
