package dev.norlano.histoire

import kotlin.reflect.KProperty

/**
 * Thrown when a property that would be saved to the configuration file is not mutable
 */
class ImmutablePropertyException(property: KProperty<*>) :
	RuntimeException("Property '${property.name}' must be a var to be saved; mark it @Exclude or @Transient otherwise")
