/*
 * Drives several Histoire objects through load, save, dump and file round trips, and compares the
 * results as parsed JSON objects. Most objects keep their file in one shared temp directory.
 * Backed and Atomic write to the working directory instead, and save() deletes their files
 * afterwards. The tests change these objects' fields, so each object is used by one test, and
 * tree() dumps Tree before it loads into it.
 */
package dev.norlano.histoire

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Created once per test run and imported by MigrationsTest too, so every file name used here must
 * be distinct.
 */
val dir: File = Files.createTempDirectory("histoire").toFile()

/**
 * JsonObject equality compares entries, so the assertions ignore whitespace and key order.
 */
fun json(text: String) = Json.parseToJsonElement(text).jsonObject

fun File.json() = json(readText())

object Loaded : Histoire(File(dir, "loaded.json")) {
    var count = 1
}

object Kept : Histoire(File(dir, "kept.json")) {
    var count = 1
}

object InMemory : Histoire(File(dir, "memory.json")) {
    var count = 1
}

/**
 * The backup asserted for this object is the file path plus ".bak".
 */
object Backed : Histoire(File("backed.json"), createBackup = true) {
    var count = 1
}

object Atomic : Histoire(File("atomic.json"), atomicWrite = true, createBackup = true) {
    var count = 1
}

class Window {
    var width = 800
}

object Tree : Histoire(File(dir, "tree.json")) {
    @SerialName("user_name")
    var userName = "me"
    @Exclude
    var excluded = 1
    @Transient
    var transient = 2
    @Object
    val window = Window()

    object Nested {
        var depth = 3
    }

    @Exclude
    object Hidden {
        var secret = 4
    }
}

object ReadOnly : Histoire(File(dir, "readonly.json")) {
    val fixed = 1
}

object MutableSection : Histoire(File(dir, "section.json")) {
    @Object
    var window = Window()
}

/**
 * Writes an Int as a base-16 string: 255 becomes "ff", and "10" reads back as 16.
 */
object Hex : KSerializer<Int> {
    override val descriptor = PrimitiveSerialDescriptor("Hex", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeString(value.toString(16))
    override fun deserialize(decoder: Decoder) = decoder.decodeString().toInt(16)
}

object Custom : Histoire(File(dir, "custom.json")) {
    @Serializable(with = Hex::class)
    var color = 255
    @Serializable(with = Hex::class)
    var accent: Int? = null
}

class HistoireTest {
    @Test
    fun load() {
        // The file does not exist yet, and load() is expected to write the defaults to it.
        Loaded.load()
        assertEquals(json("""{"count":1}"""), Loaded.file.json())

        Loaded.file.writeText("""{"count":5}""")
        Loaded.load()
        assertEquals(5, Loaded.count)

        // A top-level array is not an object, so this load leaves count at 5 without throwing.
        Loaded.file.writeText("[7]")
        Loaded.load()
        assertEquals(5, Loaded.count)

        Loaded.file.writeText("{")
        assertFailsWith<SerializationException> { Loaded.load() }
    }

    /**
     * Deleting the file first means the first save has nothing to back up. The second save must
     * move the count 1 version into ".bak". This only holds while count starts at 1, so each
     * object goes through here once.
     */
    private fun saveTwice(config: Histoire, change: () -> Unit) {
        config.file.delete()
        config.save()
        change()
        config.save()
        assertEquals(json("""{"count":2}"""), config.file.json())
        assertEquals(json("""{"count":1}"""), File(config.file.path + ".bak").json())
    }

    @Test
    fun save() {
        saveTwice(Backed) { Backed.count = 2 }
        saveTwice(Atomic) { Atomic.count = 2 }
        listOf("backed.json", "backed.json.bak", "atomic.json", "atomic.json.bak").forEach { File(it).delete() }
    }

    @Test
    fun loadAndDumpInMemory() {
        InMemory.load(json("""{"count":9}"""))
        assertEquals(9, InMemory.count)
        assertEquals(json("""{"count":9}"""), InMemory.dump())
    }

    @Test
    fun tree() {
        assertEquals(json("""{"user_name":"me","window":{"width":800},"nested":{"depth":3}}"""), Tree.dump())
        // "user_name" is missing here, and window is a val whose width is updated on the same
        // Window instance.
        Tree.load(json("""{"window":{"width":10},"nested":{"depth":4}}"""))
        assertEquals(10, Tree.window.width)
        assertEquals(4, Tree.Nested.depth)

        assertFailsWith<ImmutablePropertyException> { ReadOnly.dump() }
        assertFailsWith<IllegalStateException> { MutableSection.dump() }
    }

    @Test
    fun unknownKeysSurvive() {
        // "extra" matches no property but is expected to come back unchanged after load and save.
        Kept.file.writeText("""{"count":3,"extra":{"a":[1]}}""")
        Kept.load()
        Kept.save()
        assertEquals(json("""{"count":3,"extra":{"a":[1]}}"""), Kept.file.json())
    }

    @Test
    fun customSerializer() {
        assertEquals(json("""{"color":"ff","accent":null}"""), Custom.dump())
        Custom.load(json("""{"color":"10","accent":"20"}"""))
        assertEquals(16, Custom.color)
        assertEquals(32, Custom.accent)
        Custom.load(json("""{"accent":null}"""))
        assertNull(Custom.accent)
    }
}
