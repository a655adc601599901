package dev.norlano.histoire.migrations

import kotlinx.serialization.json.JsonObject

/**
 * Upgrades loaded JSON objects to currentVersion.
 */
public interface Migrations {
    public val currentVersion: Int

    public fun apply(obj: JsonObject): JsonObject
}
