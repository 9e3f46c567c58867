package com.intellij.platform.plugins.shared.split.dto

import kotlinx.serialization.Serializable

/**
 * Serializable id of a plugin module, as listed in ModuleDependenciesDTO.
 */
@Serializable
data class PluginModuleIdDTO(val id: String)
