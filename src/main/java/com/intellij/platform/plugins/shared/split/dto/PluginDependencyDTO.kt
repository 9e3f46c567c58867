/*
 * A kotlinx-serializable pair of a plugin ID string and a flag marking the dependency optional.
 */
package com.intellij.platform.plugins.shared.split.dto

import kotlinx.serialization.Serializable

@Serializable
data class PluginDependencyDTO(
  val pluginId: String,
  val isOptional: Boolean,
)
