/*
 * Binds one mutable property of a given instance to JSON. save reads the value through the getter
 * and encodes it with the serializer. load decodes an element and writes the value through the
 * setter. The secondary constructor chooses the serializer, either from a @Serializable(with =
 * ...) annotation on the property or from the property's return type.
 */
package dev.norlano.histoire.entries

import dev.norlano.histoire.entries.ConfigEntry.Companion.serialName
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KParameter
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.isAccessible

class PropertyEntry<T>(
    private val prop: KMutableProperty<T>,
    private val serializer: KSerializer<T>,
    private val instance: Any
) : ConfigEntry {

    init {
        // Needed so that callBy can also read and write properties that are not public.
        prop.isAccessible = true
    }

    override val name: String = prop.serialName

    /**
     * Null when the getter has no instance parameter; the instance is then left out of the
     * argument map passed to callBy.
     */
    private val getterInstanceParam: KParameter? by lazy { prop.getter.instanceParameter }
    private val setterInstanceParam: KParameter? by lazy { prop.setter.instanceParameter }
    private val setterValueParam: KParameter by lazy { prop.setter.valueParameters.first() }

    override fun save(json: Json): JsonElement =
        json.encodeToJsonElement(serializer, buildMap {
            getterInstanceParam?.let { put(it, instance) }
        }.let(prop.getter::callBy))

    override fun load(json: Json, element: JsonElement) {
        buildMap {
            setterInstanceParam?.let { put(it, instance) }
            // The element is decoded before the setter runs, so if decoding throws, the property
            // keeps its old value.
            put(setterValueParam, json.decodeFromJsonElement(serializer, element))
        }.let(prop.setter::callBy)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        private fun <T> KSerializer<*>.cast() = this as KSerializer<T>

        private fun <T> getSerializer(prop: KMutableProperty<T>): KSerializer<T> =
            // note: this does *not* respect @Nullable/@NotNull properly
            prop.findAnnotation<Serializable>()?.with?.let {
                (it.objectInstance ?: it.primaryConstructor!!.call()).cast<T>().let { s ->
                    // wrap the serializer as nullable if the property is nullable but the serializer doesn't handle null
                    if (prop.returnType.isMarkedNullable && !s::deserialize.returnType.isMarkedNullable) {
                        // For example, a String? property with a serializer whose deserialize
                        // returns a non-null String gets a nullable wrapper around that
                        // serializer.
                        s.cast<Any>().nullable.cast<T>()
                    } else {
                        s
                    }
                }
            } ?: serializer(prop.returnType).cast<T>()
    }

    constructor(prop: KMutableProperty<T>, instance: Any) : this(prop, getSerializer(prop), instance)
}
