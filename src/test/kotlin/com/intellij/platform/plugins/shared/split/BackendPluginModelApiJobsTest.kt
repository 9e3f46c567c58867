/*
 * Each test builds a fresh in-memory backend with only the data it needs, registers it, and drives
 * one job through the client API. Together they check ref numbering, null for an unknown ref,
 * update selection, installing in one step, and the prepare, install and load sequence that shares
 * one token.
 */
package com.intellij.platform.plugins.shared.split

import backend.InMemoryBackendPluginModel
import com.intellij.platform.plugins.shared.split.dto.LoadedPluginDTO
import com.intellij.platform.plugins.shared.split.dto.ModuleDependenciesDTO
import com.intellij.platform.plugins.shared.split.dto.PluginDependencyDTO
import com.intellij.platform.plugins.shared.split.dto.PluginDescriptorRef
import com.intellij.platform.plugins.shared.split.dto.PluginHeaderDTO
import com.intellij.platform.plugins.shared.split.dto.PluginModuleIdDTO
import com.intellij.platform.plugins.shared.split.dto.PluginSyncBackendInstalledPluginsResult
import com.intellij.platform.plugins.shared.split.dto.PluginUpdateDTO
import com.intellij.platform.rpc.RemoteApiProviderService
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * One test a job, each through BackendPluginModelApi.getInstance() against an in-memory backend.
 */
class BackendPluginModelApiJobsTest {
  private val git = PluginHeaderDTO("git", "Git", "1.0", emptyList(), ModuleDependenciesDTO(emptyList(), emptyList()))
  /**
   * Review depends on git, so the headers carry plugin and module dependencies through the round
   * trip.
   */
  private val review = PluginHeaderDTO("review", "Review", "2.0", listOf(PluginDependencyDTO("git", true)),
                                       ModuleDependenciesDTO(listOf("git"), listOf(PluginModuleIdDTO("review.core"))))
  /**
   * Git is installed at 1.0, so this entry counts as an update.
   */
  private val gitUpdate = PluginUpdateDTO("git", "1.1")
  /**
   * Lint is never installed at the start, so installing it appends a new plugin.
   */
  private val lint = PluginUpdateDTO("lint", "0.3")
  /**
   * No backend here holds eight plugins, so this ref never points at one.
   */
  private val unknownRef = PluginDescriptorRef(7)

  /**
   * Registering replaces whatever an earlier test registered, since the provider keeps one
   * implementation per descriptor name.
   */
  private suspend fun api(backend: InMemoryBackendPluginModel): BackendPluginModelApi {
    RemoteApiProviderService.register(BackendPluginModelApiRemoteApiDescriptorImpl, backend)
    return BackendPluginModelApi.getInstance()
  }

  /**
   * The double bang holds because every ref comes from getAllPluginsRefs.
   */
  private suspend fun BackendPluginModelApi.versions() = getPluginHeaders(getAllPluginsRefs()).map { it!!.pluginId to it.version }

  @Test
  fun `browsing plugins`() = runBlocking {
    val api = api(InMemoryBackendPluginModel(listOf(git, review), emptyList(), bundledIds = setOf("git"), uiOnlyIds = setOf("review"),
                                             installAllowed = false))
    val refs = api.getAllPluginsRefs()
    assertEquals(listOf(PluginDescriptorRef(0), PluginDescriptorRef(1)), refs)
    // The unknown ref yields null at its position instead of shortening the list.
    assertEquals(listOf(git, review, null), api.getPluginHeaders(refs + unknownRef))
    // Every plugin given at the start counts as loaded.
    assertEquals(listOf(LoadedPluginDTO(refs[0], "git"), LoadedPluginDTO(refs[1], "review")), api.getLoadedPlugins())
    assertEquals(listOf(refs[0]), api.getBundledPluginsRefs())
    // Git is false, review is true, and the unknown ref gives null.
    assertEquals(listOf(false, true, null), api.isUIOnlyPlugins(refs + unknownRef))
    assertFalse(api.isInstallOnBackendAllowed())
  }

  @Test
  fun `the icon follows the ref and its disabled flag`() = runBlocking {
    val disabledIcon = byteArrayOf(1, -2, 3)
    // Icons are keyed by plugin id and disabled flag, and only the disabled one is given.
    val api = api(InMemoryBackendPluginModel(listOf(git), emptyList(), icons = mapOf(("git" to true) to disabledIcon)))
    // ByteArray equality is by identity, so the contents are compared instead.
    assertArrayEquals(disabledIcon, api.getIcon(PluginDescriptorRef(0), disabled = true))
    assertNull(api.getIcon(PluginDescriptorRef(0), disabled = false))
  }

  @Test
  fun `updates are the available versions that differ`() = runBlocking {
    // Same version as the installed review, so it is not an update.
    val sameReview = PluginUpdateDTO("review", review.version)
    val api = api(InMemoryBackendPluginModel(listOf(git, review), listOf(gitUpdate, sameReview, lint), bundledIds = setOf("git", "review")))
    // Review drops out; git 1.0 to 1.1 and lint, which is not installed, stay in.
    assertEquals(listOf(gitUpdate, lint), api.getLatestCompatibleUpdates(listOf("git", "review", "lint")).await())
    // Both plugins are bundled, but only git has an update.
    assertEquals(listOf(PluginDescriptorRef(0)), api.getBundledUpdatePluginsRefs())
  }

  @Test
  fun `installPlugins installs what is available`() = runBlocking {
    val api = api(InMemoryBackendPluginModel(listOf(git), listOf(gitUpdate, lint)))
    // Both entries are in available, so all of them install and the result is true.
    assertTrue(api.installPlugins(listOf(gitUpdate, lint)).await())
    assertEquals(listOf("git" to "1.1", "lint" to "0.3"), api.versions())
    // Lint 9.9 is not in available, because entries match on both id and version, so nothing is
    // installed and the call gives false.
    assertFalse(api.installPlugins(listOf(PluginUpdateDTO("lint", "9.9"))).await())
    assertEquals(listOf("git" to "1.1", "lint" to "0.3"), api.versions())
  }

  @Test
  fun `the two-step install loads only what needs no restart`() = runBlocking {
    val api = api(InMemoryBackendPluginModel(listOf(git), listOf(gitUpdate, lint)))
    val newToken = api.downloadAndPreparePluginsToInstall(listOf(lint)).await()
    // Two tokens are prepared before either install, so each install only touches its own list.
    val updateToken = api.downloadAndPreparePluginsToInstall(listOf(gitUpdate)).await()
    // Lint was not loaded before, so no restart is needed.
    assertEquals(PluginSyncBackendInstalledPluginsResult(listOf("lint"), false),
                 api.installPreparedPluginsAndCheckDynamicLoadability(newToken).await())
    assertTrue(api.loadInstalledPlugins(newToken).await())
    // Git was loaded from the start, so updating it requires a restart.
    assertEquals(PluginSyncBackendInstalledPluginsResult(listOf("git"), true),
                 api.installPreparedPluginsAndCheckDynamicLoadability(updateToken).await())
    // False, because of that restart, so git's new version is not loaded again.
    assertFalse(api.loadInstalledPlugins(updateToken).await())
    // Git is loaded from the start and lint since the load step of the first token, listed by
    // position.
    assertEquals(listOf("git", "lint"), api.getLoadedPlugins().map { it.pluginId })
    // Both versions changed even though git still waits for a restart.
    assertEquals(listOf("git" to "1.1", "lint" to "0.3"), api.versions())
  }
}
