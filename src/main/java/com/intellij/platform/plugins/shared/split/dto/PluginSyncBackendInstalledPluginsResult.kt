package com.intellij.platform.plugins.shared.split.dto

import kotlinx.serialization.Serializable

/**
 * Serializable outcome of installing prepared plugins: their ids and whether a restart is needed.
 */
@Serializable
data class PluginSyncBackendInstalledPluginsResult(
  val installedPluginIds: List<String>,
  val requiresRestart: Boolean,
)
