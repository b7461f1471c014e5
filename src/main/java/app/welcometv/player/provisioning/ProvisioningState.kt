/*
 * Lists the provisioning states, each with a string form equal to its constant name in lowercase.
 */
package app.welcometv.player.provisioning

enum class ProvisioningState(val wireValue: String) {
    INITIALIZING("initializing"),
    CONNECTING("connecting"),
    WAITING_FOR_ASSIGNMENT("waiting_for_assignment"),
    WAITING_FOR_NETWORK("waiting_for_network"),
    ACTIVATED("activated"),
    LOADING_CONFIG("loading_config"),
    SYNCING_CONTENT("syncing_content"),
    READY("ready"),
    READY_OFFLINE("ready_offline"),
    ERROR("error")
}
