/*
 * Maps an object's properties to and from a JSON object by reflection, building a name-keyed tree
 * of child entries once at construction. save writes each child's output, then any keys kept from
 * the last load. load hands each key to its matching child and keeps unmatched keys so they
 * survive the next save. Properties marked @Object become nested ObjectEntry children; other
 * included properties must be mutable and become PropertyEntry children.
 */
package dev.norlano.histoire.entries

import dev.norlano.histoire.Exclude
import dev.norlano.histoire.ImmutablePropertyException
import dev.norlano.histoire.Object
import dev.norlano.histoire.entries.ConfigEntry.Companion.serialName
import java.util.Locale
import kotlin.reflect.KMutableProperty
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.hasAnnotation
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberProperties
import kotlinx.serialization.SerialName
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

class ObjectEntry(instance: Any, name: String? = null) : ConfigEntry {
    /**
     * If two children share a name, associateBy keeps the last one.
     */
    internal val tree = buildTree(instance).associateBy { it.name }

    /**
     * Without an explicit name, the SerialName value is used, else the simple class name with its
     * first letter lowercased: class Display gives "display".
     */
    override val name: String = name ?: run {
        instance::class.findAnnotation<SerialName>()?.value
            ?: instance::class.simpleName?.replaceFirstChar { it.lowercase(Locale.ROOT) }
            ?: "<unknown>"
    }

    /**
     * A map containing any unrecognized entries; these are persisted as-is without being loaded anywhere.
     */
    private var unrecognized: Map<String, JsonElement> = mapOf()

    override fun save(json: Json): JsonObject {
        return buildJsonObject {
            tree.forEach { (name, entry) ->
                put(name, entry.save(json))
            }
            // These never clash with tree keys, because load stores only keys missing from tree.
            unrecognized.forEach { (k, v) ->
                put(k, v)
            }
        }
    }

    override fun load(json: Json, element: JsonElement) {
        // Non-object input is ignored and leaves unrecognized as it was.
        if(element !is JsonObject) return
        val noProp = mutableMapOf<String, JsonElement>()
        element.forEach { (k, v) ->
            val property = tree[k]
            if(property == null) {
                noProp[k] = v
                return@forEach
            }
            property.load(json, v)
        }
        // Replaced as a whole, so keys absent from a later load are no longer saved.
        unrecognized = noProp
    }

    private fun buildTree(instance: Any): List<ConfigEntry> {
        val entries = mutableListOf<ConfigEntry>()

        for(property in instance::class.memberProperties) {
            if(property.findAnnotation<Transient>() != null) continue
            if(property.findAnnotation<Exclude>() != null) continue
            if(property.hasAnnotation<Object>()) {
                // The child instance is read only once here, so a reassigned property would leave
                // the tree holding the old object.
                if(property is KMutableProperty<*>)
                    error("@Object annotated property cannot be mutable")

                val args = buildMap {
                    property.getter.instanceParameter?.let { put(it, instance) }
                }
                // The receiver is bound only when the getter has an instance parameter; a null
                // result makes the !! below throw.
                val o = property.getter.callBy(args)
                entries.add(ObjectEntry(o!!, property.serialName))
                continue
            }

            // Every remaining property must be writable so load can assign it.
            if(property !is KMutableProperty<*>)
                throw ImmutablePropertyException(property)

            entries.add(PropertyEntry(property, instance))
        }

        // nested objects of a singleton become child entries
        if(instance::class.objectInstance != null) {
            for(nested in instance::class.nestedClasses) {
                if(nested.findAnnotation<Exclude>() != null) continue
                // Nested classes that are not object declarations are skipped.
                entries.add(ObjectEntry(nested.objectInstance ?: continue))
            }
        }

        return entries
    }
}
