package com.intellij.platform.plugins.shared.split.dto

import kotlinx.serialization.Serializable

/**
 * Serializable plugin id and the version that an update or install brings.
 */
@Serializable
data class PluginUpdateDTO(
  val pluginId: String,
  val version: String,
)
