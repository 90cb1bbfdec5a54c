package net.renraria.smsblaster

/** Device status and network metadata with sent/failed/received counters. */
data class Heartbeat(
    val name: String,
    val status: String,
    val ip: String?,
    val rdns: String?,
    val isp: String?,
    val asn: String?,
    val sent: Int,
    val failed: Int,
    val received: Int,
)
