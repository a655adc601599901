package dev.norlano.histoire.migrations

import kotlinx.serialization.json.JsonObject

/**
 * Upgrades loaded JSON objects to currentVersion.
 */
public interface Migrations {
    /**
     * The key under which the file's version is stored.
     */
    public val versionKey: String

    public val currentVersion: Int

    public fun apply(obj: JsonObject): JsonObject
}

/**
 * Creates [Migrations] that store the file's version under [versionKey] and run [migrations] in
 * order, from the stored version on.
 */
public fun Migrations(versionKey: String, vararg migrations: Migration): Migrations =
    MigrationsImpl(versionKey, migrations.toList())
