/*
 * Exercises the plugin end to end by starting a real gradle process and checking its exit status,
 * console output and the card file. gradle() prepares the directory, points the buildscript at
 * these classes and returns the merged output. The cases cover overwriting a stale card, switching
 * the card off, and a script without defaultConfig.
 */
package com.lanrenor.techinfocard

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Builds a quoted, comma-separated Groovy list of the locations holding TICTask and the Kotlin
 * standard library, to go inside files(...).
 */
private val pluginClasspath = listOf(TICTask::class.java, KotlinVersion::class.java)
    .joinToString(", ") { "'" + File(it.protectionDomain.codeSource.location.toURI()).path + "'" }

/**
 * Each test runs Gradle on a copy of example/ whose buildscript takes the plugin from this build's classes.
 */
class TICPluginTest {

    /**
     * JUnit Jupiter creates one instance per test by default, so each test gets its own empty
     * directory.
     */
    private val module = Files.createTempDirectory("techinfocard").toFile()
    private val card = File(module, "build/techinfocard/techinfocard.txt")

    /**
     * copyTo throws if the target exists, so call this once per test; example/ must sit under the
     * working directory.
     */
    private fun gradle(buildGradle: String, expectSuccess: Boolean): String {
        File("example/src/main/AndroidManifest.xml").copyTo(File(module, "src/main/AndroidManifest.xml"))
        File(module, "build.gradle").writeText(
            buildGradle.replace("classpath 'com.lanrenor:techinfocard:1.0'", "classpath files($pluginClasspath)"))
        // Merging stderr into stdout lets failure messages be asserted.
        val process = ProcessBuilder("gradle", "--no-daemon", "techInfoCard")
            .directory(module).redirectErrorStream(true).start()
        // Reading all output before waitFor keeps a full pipe from stalling the child.
        val output = process.inputStream.bufferedReader().readText()
        assertEquals(expectSuccess, process.waitFor() == 0, output)
        return output
    }

    private val example = File("example/build.gradle").readText()

    @Test
    fun writesCardOverStaleOne() {
        // A pre-existing card shows the task replaces it rather than skipping or appending.
        card.parentFile.mkdirs()
        card.writeText("stale card\n")
        // The escaped dollar passes a literal ${host} into the script.
        val output = gradle(example.replace("versionCode 12", "versionCode 12\n        ndk {\n            abiFilters \"x86\"\n        }\n        buildConfigField \"String\", \"KEY\", \"\${host}\"\n        targetSdkVersion 30"), true)
        assertTrue(output.contains("TechInfoCard built and ready in ${card.canonicalPath}!"), output)
        // trimIndent drops the blank first and last lines, so the card must end with one newline;
        // the tab is matched too.
        assertEquals("""
            Build info:
            ===============================
            application id : "com.example.app"
            minimum supported OS version is 21, Android Lollipop	5.0
            maximum supported OS version is 29, Android Q 10
            version code : 12
            abi filters : "x86"
            maximum supported OS version is Unknown
            version name : "1.2"
            vector graphics for OS versions lower than Android 5.0 (API level 21) are enabled: true
            ===============================

            Permissions used:
            ===============================
            "CAMERA"
            "WRITE_EXTERNAL_STORAGE" - android:maxSdkVersion="28"
            ===============================

        """.trimIndent(), card.readText())
    }

    @Test
    fun disabledWritesNoCard() {
        // Appending the block sets enabled after the android configuration.
        gradle(example + "\ntechinfocard { enabled = false }\n", true)
        assertFalse(card.exists())
    }

    @Test
    fun missingDefaultConfigFails() {
        val output = gradle(example.replace("defaultConfig", "buildTypes"), false)
        // Matched verbatim as the task prints it.
        assertTrue(output.contains("deafultConfig not found in build.gradle!"), output)
    }
}
