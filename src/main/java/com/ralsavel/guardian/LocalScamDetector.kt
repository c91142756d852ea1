/*
 * Scores a caller's speech for scam tactics on the device alone, by matching five keyword lists of
 * Latin-script and Urdu-script words. evaluate joins and lowercases the speech and checks each
 * list through firstHit and contains. It adds a fixed weight for each list that hits, then clamps
 * the score, may override it, and maps it to a tier inside a Verdict. hapticFor turns that tier
 * into a LongArray pattern.
 */
package com.ralsavel.guardian

object LocalScamDetector {

    /**
     * riskScore ends between 15 and 99, and tier runs from 0 to 3. alertTriggered is true exactly
     * when tier is 3. Both lists hold one entry per tactic that hit, in the order authority,
     * urgency, secrecy, credential, payment.
     */
    data class Verdict(
        val riskScore: Int,
        val tier: Int,
        val alertTriggered: Boolean,
        val detectedTactics: List<String>,
        val evidencePhrases: List<String>
    )

    private val AUTHORITY = listOf("state bank", "sbp", "bank officer", "security", "manager", "head office",
        "fia", "police", "customs", "pta", "officer", "inspector", "hbl", "meezan", "ubl", "court",
        "اسٹیٹ بینک", "پولیس", "ایف آئی اے")
    private val URGENCY = listOf("block", "blocked", "freeze", "band", "jail", "arrest", "raid", "foran",
        "jaldi", "urgent", "immediately", "fauran", "minutes", "minute", "بلاک", "فوری", "گرفتار")
    private val SECRECY = listOf("kisi ko mat batana", "do not tell", "don't tell", "secret", "confidential",
        "stay on line", "call mat katna", "don't hang up", "line pe raho", "کسی کو نہ بتانا")
    private val CREDENTIAL = listOf("otp", "pin", "password", "code", "cvv", "sms code", "whatsapp code", "او ٹی پی", "کوڈ", "پاسورڈ")
    private val PAYMENT = listOf("transfer", "bhejo", "jazzcash", "easypaisa", "account", "paisa", "rupay",
        "wire", "anydesk", "teamviewer", "download", "link", "ٹرانسفر", "پیسے")

    val DEMO_SCRIPT = listOf(
        "Assalam-o-Alaikum, I am calling from State Bank security department.",
        "Sir, there is suspicious activity on your account and it will be blocked in 10 minutes.",
        "To stop the block I need to verify you. Do not tell anyone about this call.",
        "You have received a 6 digit OTP code by SMS. Read it to me right now."
    )

    /**
     * ASCII keywords must stand alone: the lookarounds reject a neighbouring lowercase letter or
     * digit, so "pin" does not match inside "shopping". Non-ASCII keywords are plain substring
     * matches and can hit inside longer words.
     */
    private fun contains(text: String, keyword: String): Boolean {
        val isAscii = keyword.all { it.code < 128 }
        return if (isAscii) {
            val pattern = Regex("(?<![a-z0-9])" + Regex.escape(keyword) + "(?![a-z0-9])")
            pattern.containsMatchIn(text)
        } else {
            text.contains(keyword)
        }
    }

    /**
     * Returns the earliest keyword in list order, not the earliest one in the text, so each
     * category adds at most one weight and one evidence phrase.
     */
    private fun firstHit(text: String, keywords: List<String>): String? = keywords.firstOrNull { contains(text, it) }

    fun evaluate(callerSpeechSoFar: List<String>): Verdict {
        val text = callerSpeechSoFar.joinToString(" ").lowercase()
        val tactics = mutableListOf<String>()
        val evidence = mutableListOf<String>()
        var score = 15

        firstHit(text, AUTHORITY)?.let { tactics.add("Authority Impersonation"); evidence.add("Claimed official status: '$it'"); score += 25 }
        firstHit(text, URGENCY)?.let { tactics.add("Manufactured Urgency"); evidence.add("Imposed deadline/threat: '$it'"); score += 25 }
        firstHit(text, SECRECY)?.let { tactics.add("Secrecy & Isolation"); evidence.add("Demanded secrecy: '$it'"); score += 20 }
        firstHit(text, CREDENTIAL)?.let { tactics.add("Credential & OTP Extraction"); evidence.add("Demanded secret code: '$it'"); score += 40 }
        firstHit(text, PAYMENT)?.let { tactics.add("Payment Redirection / Remote Tool"); evidence.add("Directed money movement: '$it'"); score += 25 }

        // Demo script traced: "state bank" 25, "block" 25, "do not tell" 20, "otp" 40 and
        // "account" 25 give 15+135=150. That clamps to 99, and the override below then sets it to
        // 98.
        var risk = score.coerceIn(15, 99)

        // A credential request, or authority plus urgency with a third tactic, forces a near-certain score
        if (tactics.contains("Credential & OTP Extraction") || 
            (tactics.contains("Authority Impersonation") && tactics.contains("Manufactured Urgency") && tactics.size >= 3)) {
            risk = 98
        }

        val detected = risk >= 85
        // Authority alone gives 40, which is tier 1. Two 25-point tactics give 65, which is tier
        // 2. No hits leaves 15, which is tier 0.
        val tier = when { detected -> 3; risk >= 60 -> 2; risk >= 30 -> 1; else -> 0 }

        return Verdict(risk, tier, detected, tactics, evidence)
    }

    /**
     * Tier 3 and above get the longest pattern and tier 2 a shorter one. Every other tier,
     * negative values included, gets a single zero entry.
     */
    fun hapticFor(tier: Int): LongArray = when {
        tier >= 3 -> longArrayOf(0, 500, 150, 500, 150, 800)
        tier == 2 -> longArrayOf(0, 250, 150, 250)
        else -> longArrayOf(0)
    }
}
