/*
 * Base for console commands: a subclass implements execute, and the protected helpers write into
 * the console output it was given, with errorln going through that output's error path so the text
 * is marked as a failure.
 */
package com.syrino.android.managers.console

/** A console command: runs a parsed line and prints to the console's output. */
abstract class DebugConsoleCommand(private val output: DebugConsoleOutput)
{
    abstract fun execute(input: DebugConsoleInput)

    protected fun write(text: String) = output.write(text)
    protected fun writeln(text: String) = output.write(text + "\n")
    protected fun newLine() = output.write("\n")
    protected fun successln(text: String) = writeln(text)
    protected fun errorln(text: String) = output.error(text + "\n")

    protected fun helpUsage(usage: String) = writeln("Usage: $usage")
    protected fun helpSection(title: String) = writeln("\n$title:")
    protected fun helpFlags(shortFlag: Char, longFlag: String, description: String) = helpLine("-$shortFlag, --$longFlag", description)
    protected fun helpFlags(shortFlag: String, longFlag: String, description: String) = helpLine("-$shortFlag, --$longFlag", description)
    protected fun helpShortFlag(shortFlag: String, description: String) = helpLine("-$shortFlag", description)
    protected fun helpLongFlag(longFlag: String, description: String) = helpLine("--$longFlag", description)

    /**
     * Pads the flag text to 16 characters so descriptions line up; for example "-a, --all" (9
     * characters) gets 7 spaces, and longer flag text is not cut, so it pushes its description to
     * the right.
     */
    private fun helpLine(flags: String, description: String) = writeln("  ${flags.padEnd(16)}$description")
}
