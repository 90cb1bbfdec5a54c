package net.renraria.smsblaster

/**
 * Everything the call overlay shows for one number.
 */
data class CallerInfo(
    val phone: String,
    val known: Boolean,
    val name: String?,
    val listName: String?,
    val disposition: String,
    val dispositionLabel: String,
    val isDnc: Boolean,
    val dncReason: String?,
    val sentCount: Int,
    val replyCount: Int,
    val lastMessage: String?,
    val lastMessageAt: Long,
    val lastMessageCampaign: String?,
    val lastReply: String?,
    val lastReplyAt: Long,
)
