/*
 * Sends command lines to DebugConsoleManager.run and compares the text it returns: def prints
 * build definitions one per line, and pref writes a shared preference, then reads back its type
 * and value.
 */
package com.syrino.android.managers.console

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugConsoleManagerTest
{
    private val console = DebugConsoleManager()

    @Test
    fun defPrintsTheBuildDefinitions()
    {
        // With --all, the first five lines must match in order, one definition per line.
        val lines = console.run("def --all").lines()
        assertEquals(listOf("com.syrino.android", "Syrino", "com.syrino.android", "1.0", "1"), lines.take(5))
        assertTrue(console.run("def --version -t").startsWith("Version: 1.0"))
    }

    @Test
    fun prefWritesAValueThenReadsItsTypeAndValue()
    {
        // The double-quoted value keeps its inner space, so the quoted run is parsed as one
        // argument, and the echo ends in a newline.
        assertEquals("greeting = \"hello world\"\n", console.run("pref --string greeting \"hello world\""))
        assertEquals("String\n", console.run("pref -t greeting"))
        assertEquals("hello world\n", console.run("pref -r greeting"))
        // A missing key yields an error line in the output, not an exception.
        assertEquals("Error: Missing shared preference key name\n", console.run("pref -t"))
    }
}
