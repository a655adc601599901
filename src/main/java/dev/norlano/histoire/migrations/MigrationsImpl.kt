/*
 * Brings a JSON object up to a current version, which equals the number of migrations. Each
 * pending migration runs in list order on a mutable copy of the object, and the stored version is
 * written after each step.
 */
package dev.norlano.histoire.migrations

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

internal class MigrationsImpl(override val versionKey: String, private val migrations: List<Migration>) : Migrations {
    override val currentVersion = migrations.size

    override fun apply(obj: JsonObject): JsonObject {
        // If the version is missing or is not an integer, it counts as 0, so every migration runs.
        var version = (obj[versionKey] as? JsonPrimitive)?.intOrNull ?: 0
        if(version > currentVersion) throw IllegalArgumentException("Loaded version is newer than expected ($version > $currentVersion)")
        if(version == currentVersion) return obj
        return MutableJsonMap(obj).also { map ->
            migrations.slice(version until currentVersion).forEach {
                it.apply(map)
                map[versionKey] = JsonPrimitive(++version)
            }
        }.toJsonObject()
    }
}
