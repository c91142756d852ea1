/*
 * Holds one setup check's result; required defaults to true.
 */
package com.ralsavel.guardian

data class SetupCheck(
    val id: String,
    val title: String,
    val ok: Boolean,
    val detail: String,
    val required: Boolean = true
)
