/*
 * Holds one card's display fields, each defaulting, mostly to empty, so JSON parsing can omit
 * keys.
 */
package com.cynelin.android

data class CardDetails (
    val color: String = "",
    val firstName: String = "",
    val middleName: String = "",
    val lastName: String = "",
    val id: String = "",
    val companyName: String = "",
    val title:String = "",
    val base64QRCode: String = "",
    val shareUrl: String = "https://cardshare.example",
    val cardName: String = ""
)
