package com.intellij.platform.plugins.shared.split.dto

import kotlinx.serialization.Serializable

/**
 * Serializable header of a plugin: its id, name, version and what it depends on.
 */
@Serializable
data class PluginHeaderDTO(
  val pluginId: String,
  val name: String,
  val version: String,
  val dependencies: List<PluginDependencyDTO>,
  val moduleDependencies: ModuleDependenciesDTO,
)
