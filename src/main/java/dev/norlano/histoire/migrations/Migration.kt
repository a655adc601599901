package dev.norlano.histoire.migrations

/**
 * One step of [Migrations], upgrading the loaded JSON by one version.
 */
public fun interface Migration {
    /**
     * Rewrites [map], the loaded JSON object, in place.
     */
    public fun apply(map: MutableJsonMap)
}
