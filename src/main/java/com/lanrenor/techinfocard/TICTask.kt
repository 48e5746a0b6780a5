/*
 * Writes a plain-text card summarising the module's defaultConfig settings and manifest
 * permissions into the build directory. action checks the techinfocard extension's enabled flag,
 * then buildTechInfoCard empties the output file and calls processBuildGradle and then
 * processPermissions, each appending a section framed by rule lines. Build info therefore comes
 * before permissions. The annotated file properties let Gradle cache the task and skip it when
 * both source files are unchanged. Both readers work on trimmed lines by prefix matching instead
 * of parsing Groovy or XML.
 */
package com.lanrenor.techinfocard

import java.io.File
import javax.naming.ConfigurationException
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction

/**
 * The output path is relative to buildDir, and the two source paths below are relative to
 * projectDir.
 */
private val outputFile = "techinfocard/techinfocard.txt"
private val manifestPath = "src/main/AndroidManifest.xml"
private val buildGradlePath = "build.gradle"

private val LINE_TERMINATE_SIGN = "}"

/**
 * Prefixes of trimmed defaultConfig lines that never reach the card; the closing brace is matched
 * by its first character during brace counting.
 */
internal val EXCLUDED_DEFAULTCONFIG_LINES =
    listOf(
        "buildConfigField",
        "resValue",
        "testInstrumentationRunner",
        "buildConfigField",
        "manifestPlaceholders", LINE_TERMINATE_SIGN
    )

@CacheableTask
open class TICTask : DefaultTask() {

    @OutputFile
    var output = project.file(project.buildDir.toString() + "/" + outputFile)

    @InputFile
    var manifest = project.file(project.projectDir.toString() + "/" + manifestPath)

    @InputFile
    var buildGradle = project.file(project.projectDir.toString() + "/" + buildGradlePath)

    @TaskAction
    fun action() {
        val extension = project.extensions.findByName("techinfocard")

        // If no extension named techinfocard is registered, the cast throws instead of skipping
        // the task.
        if ((extension as TICExtension).enabled) {
            println("Building TechInfoCard...")
            println("Searching for manifest in $manifest...")
            println("Searching for build.gradle in $buildGradle...")

            buildTechInfoCard()
            // This check only reports the outcome; an exception thrown while building propagates
            // before this point.
            if (output.exists() && output.readText().isNotEmpty()) {
                println("TechInfoCard built and ready in ${output.absolutePath}!")
            } else {
                println("Something went wrong.")
            }

        }
    }

    private fun buildTechInfoCard() {
        output.createNewFile()
        // Truncates any card from an earlier run so the appends below start from an empty file.
        output.writeText("")
        output.appendText("Build info:\n")
        output.appendText("===============================\n")
        processBuildGradle()

        processPermissions()
    }

    fun processBuildGradle() {
        val gradleLines = buildGradle.readLines().map { it.trim() }
        // Trace for lines after "defaultConfig {": "ndk {" raises depth from 0 to 1 and is
        // skipped, "abiFilters 'x86'" stays at 1 and is written, "}" returns to 0 and is dropped
        // by the brace check, and the final "}" reaches -1 and stops the loop.
        var index = gradleLines.indexOfFirst { it.startsWith("defaultConfig") }
        if (index == -1) throw ConfigurationException("deafultConfig not found in build.gradle!")
        var line = ""
        var depth = 0
        index = index + 1
        // Braces are counted, so nested blocks and "${...}" values don't end the scan; a line that
        // opens a nested block is left out. The line closing defaultConfig is still read before the
        // loop ends. If no later line closes it, indexing runs past the end and throws.
        while (depth >= 0) {
            line = gradleLines[index]
            val lineDepth = depth
            depth += line.count { it == '{' } - line.count { it == LINE_TERMINATE_SIGN[0] }
            if (depth <= lineDepth && EXCLUDED_DEFAULTCONFIG_LINES.none { line.startsWith(it) } && !line.startsWith(LINE_TERMINATE_SIGN) && line.isNotEmpty()) {
                output.appendText(processLine(line) + "\n")
            }
            index++
        }
        output.appendText("===============================\n")
        output.appendText("\n")
    }

    fun processPermissions() {
        output.appendText("Permissions used:\n")
        output.appendText("===============================\n")
        // Set while reading a <uses-permission element whose attributes span several lines
        var permissionHeaderFound = false
        // Covers both one-line elements and elements whose tag stands alone on its line with
        // attributes on the following lines.
        manifest.readLines().map { it.trim() }.forEach { line ->
            if (line.equals("<uses-permission")) {
                permissionHeaderFound = true
            } else if (line.startsWith("<uses-permission")) {
                // Example: `<uses-permission android:name="android.permission.INTERNET" />`
                // becomes `"INTERNET"`, with the quotes kept.
                val permission = line.substringAfter("<uses-permission android:name=").replace(" />", "").replace("android.permission.", "")
                output.appendText(permission.trim() + "\n")
            } else if (permissionHeaderFound) {
                // A line without "android:name=" is kept whole. For example,
                // `android:maxSdkVersion="18" />` is appended after " - " as
                // `android:maxSdkVersion="18"`.
                val processedLine = line.substringAfter("android:name=").replace(" />", "").replace("android.permission.", "")
                output.appendText(processedLine.trim())
                if (line.endsWith("/>")) {
                    permissionHeaderFound = false
                    output.appendText("\n")
                } else {
                    output.appendText(" - ")
                }
            }
        }
        output.appendText("===============================\n")
    }

    // Lines that are not SDK or vector settings are split at spaces, and only the first two tokens
    // are used. For example, "versionCode 1" becomes "version code : 1" by splitting before
    // capitals and lowercasing.
    private fun processLine(line: String) : String {
        if (line.startsWith("minSdkVersion")) {
            val version = line.replace("minSdkVersion", "");
            // toInt throws NumberFormatException when the value is not a plain integer literal.
            return "minimum supported OS version is " + processSDKVersion(version.trim().toInt())
        }
        if (line.startsWith("targetSdkVersion")) {
            val version = line.replace("targetSdkVersion", "");
            return "maximum supported OS version is " + processSDKVersion(version.trim().toInt())
        }
        if (line.startsWith("vectorDrawables.useSupportLibrary")) {
            // Reports the last space-separated token, e.g. "true".
            return "vector graphics for OS versions lower than Android 5.0 (API level 21) are enabled: " + line.split(" ").last()
        }
        val lineParts = line.split(" ")
        var output = Regex("(?=[A-Z])").split(lineParts[0]).joinToString(" ") { it.toLowerCase() }
        if (lineParts.size > 1) {
            output += " : " + lineParts[1]
        }
        return output
    }
}
