package dev.norlano.histoire.migrations

import kotlinx.serialization.json.JsonObject

/**
 * Upgrades loaded JSON objects to currentVersion.
 */
public interface Migrations {
    public val currentVersion: Int

    public fun apply(obj: JsonObject): JsonObject
}

/**
 * Creates [Migrations] that store the file's version under [versionKey] and run [migrations] in
 * order, from the stored version on.
 */
public fun Migrations(versionKey: String, vararg migrations: Migration): Migrations =
    MigrationsImpl(versionKey, migrations.toList())
