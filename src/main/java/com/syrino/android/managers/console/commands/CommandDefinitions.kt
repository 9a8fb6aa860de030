/*
 * Prints identity and build details of the running app to the debug console, choosing lines by
 * long flags. execute handles help first and returns early. Otherwise it decides once whether to
 * prefix titles and whether to print everything, then walks a fixed sequence of sections. Each
 * section prints when its own long flag is present or when everything is selected, writing an
 * optional title and then the value.
 */
package com.syrino.android.managers.console.commands

import android.os.Build
import com.syrino.android.R
import com.syrino.android.extensions.getString
import com.syrino.android.managers.console.DebugConsoleCommand
import com.syrino.android.managers.console.DebugConsoleInput
import com.syrino.android.managers.console.DebugConsoleOutput
import com.syrino.android.presenters.utils.AppUtil

class CommandDefinitions(output: DebugConsoleOutput) : DebugConsoleCommand(output)
{
    companion object
    {
        // Command name typed in the console; it matches the name used in the printHelp usage line.
        const val COMMAND = "def"
    }

    /**
     * Holds only the single-letter flag names as companion constants, and the annotation is kept
     * in source only.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class ShortFlags
    {
        companion object
        {
            const val HELP = "h"
            const val TITLE = "t"
        }
    }

    /**
     * Long flag names; each of the names from ID to HASH selects exactly one printed section.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class LongFlags
    {
        companion object
        {
            const val HELP = "help"
            const val ALL = "all"
            const val ID = "id"
            const val NAME = "name"
            const val PACKAGE = "package"
            const val VERSION = "version"
            const val BUILD = "build"
            const val FLAVOR = "flavor"
            const val HASH = "hash"
        }
    }

    override fun execute(input: DebugConsoleInput)
    {
        if (input.hasFlag(ShortFlags.HELP, LongFlags.HELP))
        {
            this.printHelp()
            return
        }

        val useTitle = input.hasFlag(ShortFlags.TITLE)

        // Titles are shown when requested or when no flags were given at all
        val presentTitles = (useTitle || !input.hasFlags)
        // A bare "def" makes both presentTitles and shouldAll true, so every section prints with
        // its title. For example, "def --version" prints only the version string with no label,
        // while "def -t --version" prints it after "Version: ".
        val shouldAll = (input.hasLongFlag(LongFlags.ALL) || !input.hasFlags)

        // Sections always print in this order (ID, name, package, version, build, flavor,
        // fingerprint), whatever order the flags were typed in.
        if (shouldAll || input.hasLongFlag(LongFlags.ID))
        {
            if (presentTitles)
            {
                this.write("App ID: ")
            }
            this.writeln(getString(R.string.app_id))
        }

        if (shouldAll || input.hasLongFlag(LongFlags.NAME))
        {
            if (presentTitles)
            {
                this.write("Application Name: ")
            }
            this.writeln(getString(R.string.app_name))
        }

        if (shouldAll || input.hasLongFlag(LongFlags.PACKAGE))
        {
            if (presentTitles)
            {
                this.write("Package Name: ")
            }
            this.writeln(AppUtil.getPackageName())
        }

        if (shouldAll || input.hasLongFlag(LongFlags.VERSION))
        {
            if (presentTitles)
            {
                this.write("Version: ")
            }
            this.writeln(AppUtil.getVersion())
        }

        if (shouldAll || input.hasLongFlag(LongFlags.BUILD))
        {
            if (presentTitles)
            {
                this.write("Build: ")
            }
            this.writeln(AppUtil.getBuildNumber().toString())
        }

        if (shouldAll || input.hasLongFlag(LongFlags.FLAVOR))
        {
            if (presentTitles)
            {
                this.write("Flavor: ")
            }
            // The flavor section prints the value of AppUtil.getArchitectureName().
            this.writeln(AppUtil.getArchitectureName())
        }

        if (shouldAll || input.hasLongFlag(LongFlags.HASH))
        {
            if (presentTitles)
            {
                this.write("Fingerprint: ")
            }
            // Build.FINGERPRINT is the Android platform build fingerprint of the device, not a
            // value taken from the app's own resources.
            this.writeln(Build.FINGERPRINT)
        }
    }

    /**
     * Help lists the options in the same order that execute checks them, under the General, Flags
     * and Options headings.
     */
    private fun printHelp()
    {
        this.helpUsage("def [FLAGS] [OPTIONS]")
        this.helpSection("General")
        this.helpFlags(ShortFlags.HELP, LongFlags.HELP, "Command Help")
        this.helpSection("Flags")
        this.helpShortFlag(ShortFlags.TITLE, "Prefix definition title")
        this.helpSection("Options")
        this.helpLongFlag(LongFlags.ALL, "Print all definitions")
        this.helpLongFlag(LongFlags.ID, "Application ID")
        this.helpLongFlag(LongFlags.NAME, "Application name")
        this.helpLongFlag(LongFlags.PACKAGE, "Package name")
        this.helpLongFlag(LongFlags.VERSION, "Version name")
        this.helpLongFlag(LongFlags.BUILD, "Version build")
        this.helpLongFlag(LongFlags.FLAVOR, "Build flavor")
        this.helpLongFlag(LongFlags.HASH, "Build fingerprint")
    }
}
