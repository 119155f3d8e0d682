package com.obtetix.iptvplayer

// ═══════════════════════════════════════════════════════════════
// 👤 معلومات المستخدم
// ═══════════════════════════════════════════════════════════════
data class UserInfo(
    val username          : String = "",
    val status            : String = "",
    val expDate           : String = "",
    val maxConnections    : String = "",
    val activeConnections : String = "",
    val isTrial           : String = "",
    val createdAt         : String = ""
)
