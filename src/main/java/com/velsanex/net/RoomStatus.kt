package com.velsanex.net

/** 房间查询结果。 */
data class RoomStatus(
    val ok: Boolean,           // 服务器响应中的 ok
    val count: Int,            // 此刻该房间成员数
    val full: Boolean,         // 房间是否已满
    val roles: List<String>,   // 房间里的 role 列表
    val msg: String            // 服务器消息或失败原因
)
