/*
 * Robolectric tests that drive FlashlightService the way the screen button, notification, widget
 * and plain start commands do, and check the torch, screen colour, keep-screen-on flag,
 * notification and widget icon. setUp resets the service's static state and registers a camera
 * with a flash before each test. One ServiceController is reused for every run within a test, so
 * repeated commands reach one live service, as on a device. The last two tests force the legacy
 * Camera API by lowering SDK_INT to 22.
 */
package com.tortario.flashlight

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class FlashlightTest {
    private val context = RuntimeEnvironment.getApplication()
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Null until the first run creates the service; later runs reuse it so state and the
     * registered torch callback carry over.
     */
    private var service: ServiceController<FlashlightService>? = null

    @Before
    fun setUp() {
        // The service keeps its state in statics, which outlive a test in Robolectric's sandbox.
        FlashlightService.isOn = false
        ReflectionHelpers.setStaticField(FlashlightService::class.java, "widgetId", 0)
        // Robolectric throws for an unknown widget id where a device ignores it, and the service
        // updates widget 0 when no widget started it.
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(0, AppWidgetProviderInfo())
        // Camera "0" reports a flash unit, so the camera2 path finds a torch, and torch() reads
        // this camera's mode.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameraManager).addCamera("0", characteristics)
    }

    /** Runs the service for an intent that startService or a PendingIntent asked for, as the host does. */
    private fun run(intent: Intent): FlashlightService {
        val controller = service ?: Robolectric.buildService(FlashlightService::class.java).create()
        service = controller
        // Flags 0 and start id 1 stand in for a plain first start; the service's reply to
        // startCommand is not checked.
        controller.withIntent(intent).startCommand(0, 1)
        return controller.get()
    }

    /**
     * Takes the intent that the last startService or fired PendingIntent recorded and delivers it,
     * since Robolectric records a start without running the service.
     */
    private fun runStarted() = run(shadowOf(context).nextStartedService)

    private fun command(mode: Int?) = Intent(context, FlashlightService::class.java).apply {
        if (mode != null) putExtra(FlashlightService.modeExtra, mode)
    }

    private fun torch() = shadowOf(cameraManager).getTorchMode("0")

    private fun backgroundColor() = (FlashlightActivity.backgroundLayout!!.background as ColorDrawable).color

    /**
     * A lit state means torch on, red background, screen kept on and exactly one notification;
     * unlit means blue, not kept on and none.
     */
    private fun assertScreenLit(lit: Boolean) {
        assertEquals(lit, torch())
        assertEquals(context.getColor(if (lit) R.color.red else R.color.blue), backgroundColor())
        assertEquals(lit, FlashlightActivity.backgroundLayout!!.keepScreenOn)
        assertEquals(if (lit) 1 else 0, notificationManager.activeNotifications.size)
    }

    @Test
    fun mainScreenTapTogglesTorch() {
        val activity = Robolectric.buildActivity(FlashlightActivity::class.java).setup().get()
        val button = activity.findViewById<View>(R.id.toggleButton)!!
        assertEquals(context.getColor(R.color.blue), backgroundColor())

        button.performClick()
        runStarted()
        assertScreenLit(true)

        button.performClick()
        runStarted()
        assertScreenLit(false)
    }

    @Test
    fun notificationTapTurnsTorchOff() {
        // Turning on must post exactly one ongoing notification whose text offers to close the
        // flash.
        run(command(FlashlightService.modeOn))
        val notification = shadowOf(notificationManager).allNotifications.single()
        assertEquals(context.getString(R.string.close_flash), shadowOf(notification).contentText)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // Firing the notification's own content intent must switch the torch off and remove the
        // notification.
        run(shadowOf(notification.contentIntent).savedIntent)
        assertFalse(torch())
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }

    @Test
    fun widgetTapTogglesTorchAndImage() {
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val id = widgets.createWidget(FlashlightWidgetProvider::class.java, R.layout.widget_flashlight)
        val image = widgets.getViewFor(id).findViewById<ImageView>(R.id.widgetImg)!!

        image.performClick()
        runStarted()
        assertTrue(torch())
        // While lit, the widget shows the off icon; after the second tap it returns to the plain
        // icon.
        assertEquals(R.drawable.ic_widget_flashlight_off, shadowOf(image.drawable).createdFromResId)

        image.performClick()
        runStarted()
        assertFalse(torch())
        assertEquals(R.drawable.ic_widget_flashlight, shadowOf(image.drawable).createdFromResId)
    }

    @Test
    fun serviceModesOnNoneOff() {
        run(command(FlashlightService.modeOn))
        assertTrue(torch())
        // An intent without a mode extra leaves the torch as it was.
        run(command(null))
        assertTrue(torch())
        run(command(FlashlightService.modeOff))
        assertFalse(torch())
        // Every start registers the torch callback again; the camera manager must hold just one.
        assertEquals(1, ReflectionHelpers.getStaticField<Set<Any>>(ShadowCameraManager::class.java, "torchCallbacks").size)
    }

    @Test
    fun torchSwitchedOffElsewhereIsLitByNextToggle() {
        run(command(FlashlightService.modeToggle))
        // Switching the torch off outside the service means the next toggle must read the real
        // torch state rather than flip a stale flag: on, off elsewhere, toggle gives on.
        cameraManager.setTorchMode("0", false)
        run(command(FlashlightService.modeToggle))
        assertTrue(torch())
    }

    @Test
    fun legacyCameraUsesTorchModeAndReleases() {
        // Below API 23 the service is expected to use android.hardware.Camera, so its torch state
        // is read from the camera parameters instead of torch().
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 22)
        val parameters = Camera.open().parameters
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF)

        // The service's camera field is read to check that the preview runs while the torch mode
        // is set.
        val camera = ReflectionHelpers.getField<Camera>(run(command(FlashlightService.modeOn)), "camera")
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.flashMode)
        assertTrue(shadowOf(camera).isPreviewing)

        run(command(FlashlightService.modeOff))
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.flashMode)
        assertTrue(shadowOf(camera).isReleased)

        // Lighting again opens a new camera, and destroying the service while lit must release it.
        val relit = ReflectionHelpers.getField<Camera>(run(command(FlashlightService.modeOn)), "camera")
        service!!.destroy()
        assertTrue(shadowOf(relit).isReleased)
    }

    @Test
    fun legacyCameraWithoutFlashModesShowsNotSupported() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 22)
        // Removing the supported flash modes list from the parameters leaves no torch mode, so
        // turning on must end in the not-supported toast.
        Camera.open().parameters.remove("flash-mode-values")

        run(command(FlashlightService.modeOn))
        assertEquals(context.getString(R.string.not_support), ShadowToast.getTextOfLatestToast())
    }
}
