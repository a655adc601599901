package dev.norlano.histoire.example

import dev.norlano.histoire.Histoire
import java.io.File

private lateinit var configPath: String

/**
 * An example configuration, read from the path given on the command line
 */
object ExampleConfig : Histoire(File(configPath)) {
    var greeting = "Hello"
    var launches = 0

    object Window {
        var width = 800
        var height = 600
    }
}

/**
 * Loads the configuration, prints it, counts one more launch and saves it
 */
fun main(args: Array<String>) {
    // This must run before ExampleConfig is first touched, because its initializer reads
    // configPath.
    configPath = args.firstOrNull() ?: "example.json"
    ExampleConfig.load()
    println(ExampleConfig.dump())
    ExampleConfig.launches++
    ExampleConfig.save()
}
