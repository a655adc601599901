package dev.norlano.histoire.migrations

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A mutable copy of a [JsonObject]'s entries, in their order, for a [Migration] to rewrite.
 */
public class MutableJsonMap(obj: JsonObject) : MutableMap<String, JsonElement> by LinkedHashMap(obj) {
    /**
     * The entries as they stand now, as a [JsonObject].
     */
    public fun toJsonObject(): JsonObject = JsonObject(toMap())
}
