/*
 * Switches the device flash on and off for a home-screen widget and an ongoing notification. From
 * Android M it uses the camera2 torch API; on older versions it uses a legacy Camera preview.
 * onStartCommand reads a mode and a widget id from the intent, calls turnOn or turnOff, and
 * redraws the widget image to match. Each of those shows or cancels the notification, calls
 * initTorch, recolours the activity background and finally calls startTorch or stopTorch. The
 * flash state is shared through the companion's isOn, which initTorch and the torch callback keep
 * current.
 */
package com.tortario.flashlight

import android.annotation.TargetApi
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.IBinder
import android.view.animation.AnimationUtils
import android.widget.RemoteViews
import android.widget.Toast
import androidx.core.app.NotificationCompat

class FlashlightService : Service() {
    /**
     * Used only on the pre-M path; null means the camera is not open yet or stopTorch or onDestroy
     * has released it.
     */
    private var camera: Camera? = null
    private var parameters: Camera.Parameters? = null
    private var cameraManager: CameraManager? = null
    /**
     * Ends up as the last id in cameraIdList that reports a flash; it stays null if none does, and
     * then the setTorchMode calls throw and the error is caught.
     */
    private var flashCameraId: String? = null
    /**
     * Kept fixed, so cancelNotification removes exactly the notification that showNotification
     * posted.
     */
    private var notificationId = 0

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        // Runs before any command arrives, so the first toggle can read an isOn that reflects the
        // real flash state.
        initTorch()
        super.onCreate()
    }

    override fun onDestroy() {
        // Frees the legacy camera, which initTorch may have opened, for other apps.
        camera?.release()
        camera = null
        super.onDestroy()
    }


    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        //get widget id
        if (intent.getIntExtra(idExtra, 0) != 0)
            widgetId = intent.getIntExtra(idExtra, 0)

        val views = RemoteViews(packageName, R.layout.widget_flashlight)
        val appWidgetManager = AppWidgetManager.getInstance(this)
        // With MODE_NONE no branch matches, and the widget is still updated with views that set no
        // image.
        val mode = intent.getIntExtra(modeExtra, MODE_NONE)
        if (mode == modeOn) {
            turnOn()
            views.setImageViewResource(R.id.widgetImg, R.drawable.ic_widget_flashlight_off)
        } else if (mode == modeOff) {
            turnOff()
            views.setImageViewResource(R.id.widgetImg, R.drawable.ic_widget_flashlight)
        } else if (mode == modeToggle) {
            // isOn comes from the last initTorch or torch callback, not from this intent.
            if (!isOn) {
                turnOn()
                views.setImageViewResource(R.id.widgetImg, R.drawable.ic_widget_flashlight_off)
            } else {
                turnOff()
                views.setImageViewResource(R.id.widgetImg, R.drawable.ic_widget_flashlight)
            }
        }
        appWidgetManager.updateAppWidget(widgetId, views)
        // The service is not recreated after the system kills it, since each command is complete
        // on its own.
        return START_NOT_STICKY
    }

    private fun turnOff() {
        cancelNotification()
        initTorch()
        // Set after initTorch because the legacy branch of initTorch overwrites isOn from the
        // camera's current flash mode.
        isOn = false

        try {
            // backgroundLayout is a static field of FlashlightActivity; when it is null, the !!
            // throws, the catch skips the recolouring and the torch still switches.
            FlashlightActivity.backgroundLayout!!.setBackgroundResource(R.color.blue)
            val animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
            FlashlightActivity.backgroundLayout!!.startAnimation(animation)
            FlashlightActivity.backgroundLayout!!.keepScreenOn = false
        } catch (e: Exception) {
            logError(e)
        }

        // Called last, after the state and UI changes, so a failure here leaves isOn already
        // updated.
        stopTorch()
    }

    /**
     * Enables the flash light.
     */
    private fun turnOn() {
        showNotification()
        initTorch()
        // Set after initTorch for the same reason as in turnOff, so the state is on before
        // startTorch runs.
        isOn = true


        try {
            FlashlightActivity.backgroundLayout!!.setBackgroundResource(R.color.red)
            val animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
            FlashlightActivity.backgroundLayout!!.startAnimation(animation)
            FlashlightActivity.backgroundLayout!!.keepScreenOn = true
        } catch (e: Exception) {
            logError(e)
        }

        startTorch()
    }

    //show a notification in the notification bar
    private fun showNotification() {
        try {
            // Ongoing, so the user cannot swipe it away; tapping it sends modeOff back to this
            // service, which switches the flash off.
            val builder = NotificationCompat.Builder(this).setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_image_flash)
                .setContentTitle(resources.getString(R.string.app_name))
                .setContentText(resources.getString(R.string.close_flash))
            val closeIntent = Intent(this, FlashlightService::class.java)
            closeIntent.putExtra(modeExtra, modeOff)
            val pendingIntent = PendingIntent.getService(this, 2, closeIntent, 0)
            builder.setContentIntent(pendingIntent)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, builder.build())
        } catch (e: Exception) {
            logError(e)
        }

    }

    private fun cancelNotification() {
        try {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(notificationId)
        } catch (e: Exception) {
            logError(e)
        }

    }

    /**
     * Gets the flash light ready to use.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Synchronized
    fun initTorch() {
        try {
            if (isTorchSupported) {
                cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
                // Every id is checked, so the last camera with a flash wins.
                val cameraIds = cameraManager!!.cameraIdList

                for (cameraId in cameraIds) {
                    val cameraCharacteristics = cameraManager!!.getCameraCharacteristics(cameraId)
                    // A null characteristic makes the !! throw; the outer catch then skips the
                    // rest of the loop and the callback registration.
                    if (cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)!!)
                        flashCameraId = cameraId
                }
                // The one shared callback is registered again, which adds no second one. It keeps
                // isOn equal to the torch state the system reports, which the toggle branch reads.
                cameraManager!!.registerTorchCallback(torchCallback, null)
            } else {
                // The camera is opened once; if opening fails, parameters stays null, the next
                // line throws and the outer catch ends the method.
                if (camera == null) {
                    try {
                        camera = Camera.open()
                        parameters = camera!!.parameters
                    } catch (e: Exception) {
                        logError(e)
                    }

                }

                // A null list means the camera has no flash modes, so the user is told the flash
                // is unsupported.
                val flashModes = parameters!!.supportedFlashModes
                if (flashModes != null) {
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        // Torch is checked before on, matching the order startTorch prefers; for
                        // example, torch is supported and the current mode is torch, so isOn
                        // becomes true.
                        isOn = parameters!!.flashMode == Camera.Parameters.FLASH_MODE_TORCH
                    } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        isOn = parameters!!.flashMode == Camera.Parameters.FLASH_MODE_ON
                    } else {
                        isOn = false
                    }
                } else {
                    showToast(resources.getString(R.string.not_support))
                }
            }
        } catch (e: Exception) {
            logError(e)
        }

    }

    /**
     * Turns off the flash light.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Synchronized
    fun stopTorch() {
        try {
            if (isTorchSupported) {
                // Turns off only the camera chosen by initTorch.
                cameraManager!!.setTorchMode(flashCameraId!!, false)
            } else {
                if (camera != null) {
                    // The parameters are re-read first so the other settings are kept. The camera
                    // is then released, so the next turnOn must reopen it through initTorch.
                    parameters = camera!!.parameters
                    parameters!!.flashMode = Camera.Parameters.FLASH_MODE_OFF
                    camera!!.parameters = parameters
                    camera!!.stopPreview()
                    camera!!.release()
                    camera = null
                }
            }
        } catch (e: Exception) {
            logError(e)
        }

    }

    /**
     * Turns on the flash light.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Synchronized
    fun startTorch() {
        try {
            if (isTorchSupported) {
                cameraManager!!.setTorchMode(flashCameraId!!, true)
            } else {
                if (camera != null) {
                    // If neither torch nor on is supported, the flash mode is left unchanged, but
                    // the preview still starts.
                    parameters = camera!!.parameters
                    val flashModes = parameters!!.supportedFlashModes
                    if (flashModes != null) {
                        if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            parameters!!.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                        } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                            parameters!!.flashMode = Camera.Parameters.FLASH_MODE_ON
                        }
                        camera!!.parameters = parameters
                        camera!!.startPreview()
                    } else {
                        showToast(resources.getString(R.string.not_support))
                    }
                }
            }
        } catch (e: Exception) {
            logError(e)
        }

    }

    /**
     * The system calls this for any camera's torch change, including changes made by other apps,
     * and it copies the state without checking cameraId.
     */
    class TorchCallback : CameraManager.TorchCallback() {

        override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
            super.onTorchModeChanged(cameraId, enabled)
            isOn = enabled
        }
    }

    companion object {

        private val MODE_NONE = 0
        // Made on first use, as CameraManager.TorchCallback exists only from API 23.
        private val torchCallback by lazy { TorchCallback() }
        /**
         * These names are readable from other classes but can only be assigned inside this class.
         */
        var modeExtra = "FLASHLIGHT_MODE"
            private set
        var idExtra = "FLASHLIGHT_ID"
            private set
        var modeOn = 1
            private set
        var modeOff = 2
            private set
        var modeToggle = 3
            private set
        /**
         * Held in the companion, so it outlives a single service instance while the process lives.
         */
        private var widgetId: Int = 0
        var isOn = false

        // errors are ignored
        fun logError(ex: Exception) {

        }

        /**
         * Android M is API 23, the first level with setTorchMode and TorchCallback.
         */
        val isTorchSupported: Boolean
            get() {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            }
    }
}
