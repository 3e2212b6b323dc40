/*
 * Connection phases tracked by E2ERTCManager, each with an integer code.
 */
package com.allerix.moor.rtc

/** RTC 连接状态 */
enum class E2ERTCState(val value: Int) {
    Disconnected(0),
    Connecting(1),
    Connected(2),
    Failed(3)
}
