/*
 * Pairs each player lifecycle state with a fixed string, e.g. PAUSED as "standby".
 */
package app.welcometv.player.player

enum class PlayerLifecycleState(val wireValue: String) {
    INITIALIZING("initializing"),
    ACTIVE("active"),
    PAUSED("standby"),
    DESTROYED("offline")
}
