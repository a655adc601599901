/*
 * Checks a versioned Histoire. Each migration records its number in steps, so the tests can see
 * which steps ran and in what order. A file with no version key runs both steps and is saved with
 * version 2. A file already at version 2 runs none, and version 3 is rejected.
 */
package dev.norlano.histoire.migrations

import dev.norlano.histoire.Histoire
import dev.norlano.histoire.dir
import dev.norlano.histoire.json
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int

val steps = mutableListOf<Int>()

/**
 * Step 1 renames "user" to "name", and !! throws if "user" is missing. Step 2 multiplies count by
 * ten, so 2 becomes 20.
 */
object Migrated : Histoire(File(dir, "migrated.json"), Migrations(
    "version",
    { steps += 1; it["name"] = it.remove("user")!! },
    { steps += 2; it["count"] = JsonPrimitive((it["count"] as JsonPrimitive).int * 10) },
)) {
    var name = ""
    var count = 0
}

class MigrationsTest {
    @Test
    fun migrations() {
        // steps is still empty after this load, as the later listOf(1, 2) shows: a missing file
        // runs no migrations.
        Migrated.load()
        assertEquals(json("""{"name":"","count":0,"version":2}"""), Migrated.file.json())

        Migrated.file.writeText("""{"user":"ann","count":2}""")
        Migrated.load()
        assertEquals(listOf(1, 2), steps)
        assertEquals("ann", Migrated.name)
        assertEquals(20, Migrated.count)
        Migrated.save()
        assertEquals(json("""{"name":"ann","count":20,"version":2}"""), Migrated.file.json())

        steps.clear()
        Migrated.file.writeText("""{"name":"bob","count":3,"version":2}""")
        Migrated.load()
        assertEquals(listOf(), steps)
        assertEquals(3, Migrated.count)

        // Only two migrations exist, so version 3 is expected to fail.
        Migrated.file.writeText("""{"version":3}""")
        assertFailsWith<IllegalArgumentException> { Migrated.load() }
    }
}
