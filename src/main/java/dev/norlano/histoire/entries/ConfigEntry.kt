package dev.norlano.histoire.entries

import kotlin.reflect.KProperty
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Represents one type of holder for configuration-related data
 *
 * @see ObjectEntry
 * @see PropertyEntry
 */
sealed interface ConfigEntry {
	/**
	 * The name of this entry.
	 */
	val name: String

	/**
	 * Save this [ConfigEntry] into a [JsonElement]
	 */
	fun save(json: Json): JsonElement

	/**
	 * Load a [JsonElement] into this [ConfigEntry]
	 */
	fun load(json: Json, element: JsonElement)

	/**
	 * The first `SerialName` annotation sets the JSON key. Without one, the key is the declared
	 * property name, so renaming an unannotated property changes its key.
	 */
	companion object {
		/**
		 * Get the [SerialName] of this property if present, or the name of the property as
		 * declared in code otherwise
		 */
		@OptIn(ExperimentalSerializationApi::class)
		internal val KProperty<*>.serialName
			get() = annotations.filterIsInstance<SerialName>().firstOrNull()?.value ?: name
	}
}
