/*
 * Holds two kotlinx-serializable lists: plain strings under plugins and PluginModuleIdDTO values
 * under modules.
 */
package com.intellij.platform.plugins.shared.split.dto

import kotlinx.serialization.Serializable

@Serializable
data class ModuleDependenciesDTO(
  val plugins: List<String>,
  val modules: List<PluginModuleIdDTO>,
)
