package com.velsanex

/** 连接状态。 */
enum class LinkState { DISCONNECTED, LISTENING, CONNECTING, READY }
