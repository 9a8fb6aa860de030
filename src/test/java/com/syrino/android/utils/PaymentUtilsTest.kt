/*
 * Checks PaymentUtils' card rules: the number, the CVC, and an expiry judged against the current
 * month.
 */
package com.syrino.android.utils

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.YearMonth

class PaymentUtilsTest
{
    @Test
    fun checksCardNumberCvcAndExpiration()
    {
        assertTrue(PaymentUtils.isValidCardNumber("4242 4242 4242 4242"))
        assertFalse(PaymentUtils.isValidCardNumber("4242 4242 4242 4241"))
        assertFalse(PaymentUtils.isValidCardNumber("4242"))
        assertTrue(PaymentUtils.isValidCvc("123"))
        assertFalse(PaymentUtils.isValidCvc("12a"))

        val now = YearMonth.now()
        // The MM/YY text comes from today's YearMonth, e.g. March 2031 gives "03/31", so the
        // current month must count as unexpired and the previous one as expired on any day the
        // test runs.
        assertTrue(PaymentUtils.isValidExpirationDate(String.format("%02d/%02d", now.monthValue, now.year % 100)))
        val past = now.minusMonths(1)
        assertFalse(PaymentUtils.isValidExpirationDate(String.format("%02d/%02d", past.monthValue, past.year % 100)))
        assertFalse(PaymentUtils.isValidExpirationDate("13/40"))
    }
}
