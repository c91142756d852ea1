/*
 * Plain JUnit tests of LocalScamDetector, with no Android runtime. They cover the score, tier and
 * alert flag for a list of caller lines, keyword matching, and the vibration pattern chosen per
 * tier.
 */
package com.ralsavel.guardian

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalScamDetectorTest {

    @Test
    fun wholeDemoScriptIsANearCertainScam() {
        // This is the same list DemoCallService scores on its last line, so the demo ends at 98.
        val verdict = LocalScamDetector.evaluate(LocalScamDetector.DEMO_SCRIPT)
        assertEquals(98, verdict.riskScore)
        assertEquals(3, verdict.tier)
        assertTrue(verdict.alertTriggered)
        assertEquals(5, verdict.detectedTactics.size)
        assertEquals(5, verdict.evidencePhrases.size)
    }

    @Test
    fun authorityPlusUrgencyAloneIsTierTwoWithoutAlert() {
        // Two tactics score 65 and tier 2, still short of an alert.
        val verdict = LocalScamDetector.evaluate(listOf("This is the police, come immediately."))
        assertEquals(65, verdict.riskScore)
        assertEquals(2, verdict.tier)
        assertFalse(verdict.alertTriggered)
    }

    @Test
    fun nothingSaidIsTheBaseline() {
        // Even no speech scores 15, at tier 0.
        val verdict = LocalScamDetector.evaluate(emptyList())
        assertEquals(15, verdict.riskScore)
        assertEquals(0, verdict.tier)
        assertTrue(verdict.detectedTactics.isEmpty())
    }

    @Test
    fun asciiKeywordsMatchWholeWordsOnlyAndUrduKeywordsCount() {
        // A keyword found only inside a longer word gives no tactic.
        assertTrue(LocalScamDetector.evaluate(listOf("The wheel kept spinning")).detectedTactics.isEmpty())
        // Non-ASCII text is matched as well and maps to the credential tactic.
        assertEquals(listOf("Credential & OTP Extraction"), LocalScamDetector.evaluate(listOf("مجھے او ٹی پی بتائیں")).detectedTactics)
    }

    @Test
    fun hapticPatternPerTier() {
        // Waveform timings alternate off and on, starting with a 0 ms wait. Tier 3 gives pulses of
        // 500, 500 and 800 ms with 150 ms gaps, tier 2 gives two 250 ms pulses, and tier 1 a
        // single zero, so no pulse at all.
        assertArrayEquals(longArrayOf(0, 500, 150, 500, 150, 800), LocalScamDetector.hapticFor(3))
        assertArrayEquals(longArrayOf(0, 250, 150, 250), LocalScamDetector.hapticFor(2))
        assertArrayEquals(longArrayOf(0), LocalScamDetector.hapticFor(1))
    }
}
