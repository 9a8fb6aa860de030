package com.syrino.android.managers.console

/**
 * A typed console line, parsed: the command name, then short flags ("-t", "-lr"), long flags
 * ("--all") and arguments. Double quotes keep spaces inside an argument.
 */
class DebugConsoleInput(line: String)
{
    val command: String
    val arguments: List<String>
    private val shortFlags = mutableSetOf<Char>()
    private val longFlags = mutableSetOf<String>()

    init
    {
        val tokens = Regex("\"([^\"]*)\"|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()
        val args = mutableListOf<String>()
        for (token in tokens.drop(1))
        {
            when
            {
                token.startsWith("--") && token.length > 2 -> longFlags.add(token.substring(2))
                token.startsWith("-") && token.length > 1 && !token[1].isDigit() -> shortFlags.addAll(token.substring(1).toList())
                else -> args.add(token)
            }
        }
        command = tokens.firstOrNull() ?: ""
        arguments = args
    }

    val hasFlags: Boolean get() = shortFlags.isNotEmpty() || longFlags.isNotEmpty()
    val hasArguments: Boolean get() = arguments.isNotEmpty()
    val argumentsCount: Int get() = arguments.size

    fun hasShortFlag(flag: Char): Boolean = flag in shortFlags
    fun hasLongFlag(flag: String): Boolean = flag in longFlags

    fun hasFlag(shortFlag: Char, longFlag: String): Boolean = hasShortFlag(shortFlag) || hasLongFlag(longFlag)

    /** A one-letter short flag given as a String, with or without its long form. */
    fun hasFlag(shortFlag: String, longFlag: String? = null): Boolean =
        (shortFlag.length == 1 && hasShortFlag(shortFlag[0])) || (longFlag != null && hasLongFlag(longFlag))
}
