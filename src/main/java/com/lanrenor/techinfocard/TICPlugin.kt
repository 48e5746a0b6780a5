/*
 * Applying the plugin registers the techinfocard settings extension and the techInfoCard task on
 * the project.
 */
package com.lanrenor.techinfocard

import org.gradle.api.Plugin
import org.gradle.api.Project

private val extensionName = "techinfocard"
/**
 * The test invokes this name on the command line.
 */
private val taskName = "techInfoCard"

open class TICPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        project.extensions.create(extensionName, TICExtension::class.java)
        project.tasks.create(taskName, TICTask::class.java)
    }
}
