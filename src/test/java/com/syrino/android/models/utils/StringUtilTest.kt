/*
 * Checks StringUtil's email validation, which accepts an address padded with spaces and rejects
 * one without a domain, one with an inner space, an empty string and null. It also checks
 * removeJunk and truncateTextWithEllipsis.
 */
package com.syrino.android.models.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringUtilTest
{
    @Test
    fun validatesEmailAddresses()
    {
        assertTrue(StringUtil.isValidEmailAddress("ada@example.com"))
        assertTrue(StringUtil.isValidEmailAddress(" ada@example.com "))
        assertFalse(StringUtil.isValidEmailAddress("ada@"))
        assertFalse(StringUtil.isValidEmailAddress("ada example.com"))
        assertFalse(StringUtil.isValidEmailAddress(""))
        assertFalse(StringUtil.isValidEmailAddress(null))
    }

    @Test
    fun removesBreaksAroundTheTextAndCutsLongText()
    {
        // Leading and trailing break tags, spaces and the zero-width space are stripped, while the
        // break between the two letters stays.
        assertEquals("a<br>b", StringUtil.removeJunk("<br> a<br>b<br><br>\u200B"))
        // With a limit of 5, four characters plus the ellipsis make five in all; text already
        // within the limit comes back unchanged.
        assertEquals("abcd…", StringUtil.truncateTextWithEllipsis("abcdefgh", 5))
        assertEquals("abc", StringUtil.truncateTextWithEllipsis("abc", 5))
    }
}
