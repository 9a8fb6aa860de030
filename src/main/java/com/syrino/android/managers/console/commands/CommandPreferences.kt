/*
 * Debug console command that lists, inspects, deletes and writes shared-preference entries through
 * SharedPrefUtil. execute picks one action by testing flags in a fixed priority order and prints
 * usage when none matches. Actions that need a key or a value go through withKeyArgument and
 * withValueArgument. These take positional arguments and print an error instead of running the
 * action when an argument is missing. Each write stores the value through the put method for its
 * type and echoes the stored value back.
 */
package com.syrino.android.managers.console.commands

import com.syrino.android.managers.console.DebugConsoleCommand
import com.syrino.android.managers.console.DebugConsoleInput
import com.syrino.android.managers.console.DebugConsoleOutput
import com.syrino.android.models.utils.SharedPrefUtil

class CommandPreferences(output: DebugConsoleOutput) : DebugConsoleCommand(output)
{
    companion object
    {
        const val COMMAND = "pref"
    }

    override fun execute(input: DebugConsoleInput)
    {
        // Branches are tested in order, so "-l -r" lists keys with their values rather than
        // reading one key, and "--int" is ignored when "--delete" is also given.
        if (input.hasFlag('l', "list"))
        {
            // Inside list mode, -r only adds values to the listing and never reaches the
            // single-key read branch below.
            val showValues = input.hasFlag('r', "read")
            for (key in SharedPrefUtil.allKeys)
            {
                this.writeln(key)

                if (showValues)
                {
                    // String concatenation turns a null value into the text "null", so a missing
                    // value prints " =null" instead of failing.
                    this.successln(" =" + SharedPrefUtil.getValue(key))
                    this.newLine()
                }
            }
        }
        else if (input.hasFlag('t', "type"))
        {
            this.withKeyArgument(input) { key ->
                val data = SharedPrefUtil.getValue(key)
                // A null value prints the fallback text; otherwise the runtime class name of the
                // stored object is printed, such as String for a string value.
                val label = data?.let { it.javaClass.simpleName } ?: "Simple class name not found!"

                this.writeln(label)
            }
        }
        else if (input.hasFlag('r', "read"))
        {
            this.withKeyArgument(input) { key ->
                this.writeln(SharedPrefUtil.getValue(key).toString())
            }
        }
        else if (input.hasLongFlag("delete"))
        {
            this.withKeyArgument(input) { key ->
                SharedPrefUtil.removeValue(key)
                this.successln("Deleted $key")
            }
        }
        else if (input.hasLongFlag("string"))
        {
            this.withKeyArgument(input) { key ->
                this.withValueArgument(input) { value ->
                    SharedPrefUtil.putString(key, value)
                    this.successln("$key = \"$value\"")
                }
            }
        }
        else if (input.hasLongFlag("int"))
        {
            this.withKeyArgument(input) { key ->
                this.withValueArgument(input) { value ->
                    val intValue = value.toInt()
                    SharedPrefUtil.putInteger(key, intValue)
                    this.successln("$key = $intValue (Int32)")
                }
            }
        }
        else if (input.hasLongFlag("long"))
        {
            this.withKeyArgument(input) { key ->
                this.withValueArgument(input) { value ->
                    val longValue = value.toLong()
                    SharedPrefUtil.putLong(key, longValue)
                    this.successln("$key = $longValue (Int64)")
                }
            }
        }
        else if (input.hasLongFlag("bool"))
        {
            this.withKeyArgument(input) { key ->
                this.withValueArgument(input) { value ->
                    val boolValue = value.toBoolean()
                    SharedPrefUtil.putBoolean(key, boolValue)
                    this.successln("$key = $boolValue (Boolean)")
                }
            }
        }
        else
        {
            // Any flag combination not matched above ends here and prints usage.
            this.helpUsage("pref [FLAGS] [Pref Key] ([Pref Value])")
            this.helpFlags('l', "list", "List Preferences")
            this.helpFlags('t', "type", "Print preference data type")
            this.helpFlags('r', "read", "Print preference value")
            this.helpLongFlag("delete", "Delete preference")
            this.helpLongFlag("string", "Write string value")
            this.helpLongFlag("int", "Write int32 value")
            this.helpLongFlag("long", "Write int64 value")
            this.helpLongFlag("bool", "Write boolean value")
        }
    }

    // Runs the function with the first argument as the preference key
    private fun withKeyArgument(input: DebugConsoleInput, function: (String) -> Unit)
    {
        // The key is always the first positional argument, and any further arguments are left for
        // withValueArgument.
        if (input.hasArguments)
        {
            function(input.arguments.first())
        }
        else
        {
            this.errorln("Missing shared preference key name")
        }
    }

    // Runs the function with the second argument as the new preference value
    private fun withValueArgument(input: DebugConsoleInput, function: (String) -> Unit)
    {
        // At least two arguments are needed: index 0 is the key and index 1 the value, as in "pref
        // --int count 5". A third argument is ignored.
        if (input.argumentsCount > 1)
        {
            function(input.arguments[1])
        }
        else
        {
            this.errorln("Missing shared preference new value")
        }
    }
}
