package dev.norlano.histoire

import dev.norlano.histoire.entries.ObjectEntry
import dev.norlano.histoire.migrations.Migrations
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.bufferedWriter
import kotlin.io.path.deleteIfExists
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Dead-simple Kotlin configuration file management
 *
 * @param file The file to read/write to
 * @param migrations A [Migrations] instance representing changes to be applied, if any
 * @param json The [Json] instance to parse the JSON config file with
 * @param atomicWrite Whether to write configuration changes atomically (recommended)
 * @param createBackup Whether to create a backup of the configuration file before saving changes
 */
abstract class Histoire @JvmOverloads protected constructor(
	@Exclude internal val file: File,
	private val migrations: Migrations? = null,
	private val json: Json = Json { prettyPrint = true },
	private val atomicWrite: Boolean = false,
	private val createBackup: Boolean = false,
) {
	@JvmOverloads
	protected constructor(
		path: Path,
		migrations: Migrations? = null,
		json: Json = Json { prettyPrint = true },
		atomicWrite: Boolean = false,
		createBackup: Boolean = false,
	) : this(path.toFile(), migrations, json, atomicWrite, createBackup)

	/**
	 * This lives in a backing property in order to initialize it as late as possible
	 *
	 * This shouldn't be accessed outside [dev.norlano.histoire]
	 */
	@Exclude
	internal val tree by lazy {
		ObjectEntry(this, "<root>")
	}

	/**
	 * Load the given [JsonObject]
	 */
	fun load(obj: JsonObject) {
		// Migrations rewrite the raw object before any entry reads it, so entries only ever see
		// the current layout. Without migrations the object is loaded as given.
		tree.load(json, migrations?.apply(obj) ?: obj)
	}

	/**
	 * Dump the currently loaded configuration as a [JsonObject]
	 */
	fun dump(): JsonObject {
		return tree.save(json)
	}

	/**
	 * Load this [Histoire]'s [file]
	 *
	 * If the configuration [file] exists, it should be valid JSON, and that JSON should
	 * be a [JsonObject] (Not any other type of [JsonElement]), otherwise nothing is loaded.
	 *
	 * Otherwise, [save] is called to create the configuration file.
	 */
	open fun load() {
		// A missing file is created from the tree's current values, so the first run writes the
		// defaults, stamped with the current version so that no migration runs on them later.
		if (!file.exists()) {
			migrations?.let { tree.load(json, JsonObject(mapOf(it.versionKey to JsonPrimitive(it.currentVersion)))) }
			save()
		} else {
			// Malformed JSON throws here. Valid JSON whose root is not an object is ignored
			// without error.
			val parsed = json.parseToJsonElement(file.readText())
			if (parsed !is JsonObject)
				return
			load(parsed)
		}
	}

	/**
	 * Save this [Histoire]'s [file]
	 */
	open fun save() {
		if (atomicWrite)
			saveAtomic()
		else saveDirect()
	}

	private fun saveAtomic() {
		// The tree is fully encoded into a separate temporary file first, so an encoding failure
		// never touches the existing config or its backup.
		val path = Files.createTempFile("histoire_${file.nameWithoutExtension}", ".json")
		try {
			path.bufferedWriter().use {
				it.write(json.encodeToString(tree.save(json)))
			}
		} catch(ex: Exception) {
			path.deleteIfExists()
			throw ex
		}
		// The backup is taken only once the new content has been written, and it overwrites any
		// earlier backup.
		if(file.exists() && createBackup)
			file.toPath().resolveSibling("${file.name}.bak")
				.toFile().let { file.copyTo(it, overwrite = true) }
		Files.move(path, file.toPath(), StandardCopyOption.REPLACE_EXISTING)
	}

	private fun saveDirect() {
		// The backup has to be copied before the writer opens, because opening it truncates the
		// file.
		if(file.exists() && createBackup)
			file.toPath().resolveSibling("${file.name}.bak")
				.toFile().let { file.copyTo(it, overwrite = true) }
		file.bufferedWriter().use {
			it.write(json.encodeToString(tree.save(json)))
		}
	}

	// Inside this getter, `this.file` resolves to the internal member rather than the extension,
	// so it doesn't recurse.
	companion object {
		/**
		 * The file this [Histoire] is read from and written to
		 */
		val Histoire.file: File
			get() = this.file
	}
}
