/*
 * Device admin component with default behavior, named when allowing lock-task packages.
 */
package app.welcometv.player.kiosk

import android.app.admin.DeviceAdminReceiver

class WtvDeviceAdminReceiver : DeviceAdminReceiver()
