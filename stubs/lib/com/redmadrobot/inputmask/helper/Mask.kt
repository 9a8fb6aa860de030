// Stand-in for the input mask library (com.redmadrobot.inputmask), which no registry serves.
// Formats and extracts text by a mask: inside brackets `0` is a digit, `9` an optional digit,
// `A`/`a` a letter (optional), `_`/`-` a letter or digit (optional); characters outside brackets
// are shown as typed-in separators and left out of the extracted value.
package com.redmadrobot.inputmask.helper

import com.redmadrobot.inputmask.model.CaretString

class Mask(format: String)
{
    data class Result(val formattedText: CaretString,
                      val extractedValue: String,
                      val affinity: Int,
                      val complete: Boolean)

    private class Slot(val literal: Char?, val accepts: (Char) -> Boolean, val optional: Boolean)

    private val slots: List<Slot> = parse(format)

    fun apply(text: CaretString, autocomplete: Boolean): Result
    {
        val input = text.string
        val formatted = StringBuilder()
        val extracted = StringBuilder()
        var index = 0
        var affinity = 0
        var complete = true

        for (slot in slots)
        {
            if (slot.literal != null)
            {
                if (index >= input.length && !autocomplete) break
                if (index < input.length && input[index] == slot.literal) index++
                formatted.append(slot.literal)
                continue
            }
            while (index < input.length && !slot.accepts(input[index]))
            {
                index++
                affinity--
            }
            if (index < input.length)
            {
                formatted.append(input[index])
                extracted.append(input[index])
                index++
                affinity++
            }
            else if (!slot.optional)
            {
                complete = false
                break
            }
        }
        affinity -= input.length - index
        // The caret always ends up at the end of the formatted text here; the library works it out
        // from the input's caret, which this stub ignores.
        return Result(CaretString(formatted.toString(), formatted.length), extracted.toString(), affinity, complete)
    }

    private fun parse(format: String): List<Slot>
    {
        val result = ArrayList<Slot>()
        var inBrackets = false
        for (char in format)
        {
            when
            {
                char == '[' -> inBrackets = true
                char == ']' -> inBrackets = false
                // Braces have no special meaning here, so `{` and `}` become shown separators; the
                // library treats characters in braces as fixed and keeps them in the extracted
                // value.
                !inBrackets -> result.add(Slot(char, { it == char }, false))
                char == '0' || char == '9' -> result.add(Slot(null, Char::isDigit, char == '9'))
                char == 'A' || char == 'a' -> result.add(Slot(null, Char::isLetter, char == 'a'))
                char == '_' || char == '-' -> result.add(Slot(null, Char::isLetterOrDigit, char == '-'))
            }
        }
        return result
    }
}
