package dev.norlano.histoire

/**
 * Leaves the annotated property or nested object out of the configuration file
 */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.CLASS)
annotation class Exclude

/**
 * Saves the object held by the annotated (read-only) property as a nested section of the
 * configuration file
 */
@Target(AnnotationTarget.PROPERTY)
annotation class Object
