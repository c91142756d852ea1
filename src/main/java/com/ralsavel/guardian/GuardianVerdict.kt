package com.ralsavel.guardian

/** What the backend returns after analysing one audio chunk. */
data class GuardianVerdict(
    val riskScore: Int,
    val tier: Int,
    val alertTriggered: Boolean,
    val hapticPattern: LongArray,
    val alertTitle: String,
    val alertUrdu: String,
    val callerTranscript: List<String>,
    val detectedTactics: List<String>
)
