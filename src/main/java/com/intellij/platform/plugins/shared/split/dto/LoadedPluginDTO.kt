package com.intellij.platform.plugins.shared.split.dto

import kotlinx.serialization.Serializable

/**
 * Serializable ref and id of a plugin that the backend has loaded.
 */
@Serializable
data class LoadedPluginDTO(
  val ref: PluginDescriptorRef,
  val pluginId: String,
)
