package com.velsanex

/** 本机角色：A 主控、B 被控、C 拨号机。B 与 C 都执行收到的电话指令。 */
enum class Role(val label: String, val code: String) {
    CONTROLLER("A 主控端", "A"),
    HOST("B 被控端", "B"),
    C("C 拨号机", "C");

    val isHost: Boolean get() = this != CONTROLLER

    companion object {
        fun of(code: String?): Role = entries.firstOrNull { it.code == code } ?: CONTROLLER
    }
}
