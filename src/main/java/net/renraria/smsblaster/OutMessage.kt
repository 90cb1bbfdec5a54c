package net.renraria.smsblaster

/**
 * mediaUrl defaults to null, so callers that omit it get a message without a media URL.
 */
data class OutMessage(
    val id: String,
    val phone: String,
    val body: String,
    val mediaUrl: String? = null,
)
