/*
 * Lists the recovery health states, each paired with a fixed lowercase string value.
 */
package app.welcometv.player.recovery

enum class RecoveryHealth(val wireValue: String) {
    HEALTHY("healthy"),
    DEGRADED("degraded"),
    RECOVERING("recovering"),
    SAFE_MODE("safe_mode"),
}
