package com.syrino.android.managers.console

import com.syrino.android.managers.console.commands.CommandDefinitions
import com.syrino.android.managers.console.commands.CommandPreferences

/** The debug console: runs a typed line through the command it names and returns what it printed. */
class DebugConsoleManager
{
    private val output = DebugConsoleOutput()

    private val commands: Map<String, DebugConsoleCommand> = mapOf(
        CommandDefinitions.COMMAND to CommandDefinitions(output),
        CommandPreferences.COMMAND to CommandPreferences(output))

    fun run(line: String): String
    {
        output.clear()
        val input = DebugConsoleInput(line)
        val command = commands[input.command]
        if (command == null) output.error("Unknown command '${input.command}'. Commands: ${commands.keys.joinToString()}\n")
        // A command that throws (a bad value, say) prints its error instead of ending the app.
        else runCatching { command.execute(input) }.onFailure { output.error("${it.javaClass.simpleName}: ${it.message}\n") }
        return output.getText()
    }
}
