/*
 * A kotlinx-serializable wrapper around one integer id; as a data class, two refs are equal when
 * their ids match.
 */
package com.intellij.platform.plugins.shared.split.dto

import kotlinx.serialization.Serializable

@Serializable
data class PluginDescriptorRef(val id: Int)
