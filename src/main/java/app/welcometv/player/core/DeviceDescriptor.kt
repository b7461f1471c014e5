/*
 * Immutable description of a device: maker, model, vendor ID, OS name and version, firmware, and
 * display width and height as integers.
 */
package app.welcometv.player.core

data class DeviceDescriptor(
    val platform: String,
    val manufacturer: String,
    val model: String,
    val vendorDeviceId: String,
    val osName: String,
    val osVersion: String,
    val displayWidth: Int,
    val displayHeight: Int,
    val modelCode: String,
    val firmware: String,
)
