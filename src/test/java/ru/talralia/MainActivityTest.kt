/*
 * Drives MainActivity under Robolectric through setup, field checks, saving, and the start, update
 * and stop of MockLocationService. Each test sets the device state the activity depends on:
 * permissions, the mock-location app-op and the developer settings flag. It then launches or
 * resumes the activity and reads its fields, dialogs and started intents. Robolectric only records
 * started and stopped services, so runServices replays them onto one ServiceController kept in
 * service. The ShadowTestProviders of the LocationManager shows which providers exist and what
 * position they hold.
 */
package ru.talralia

import android.Manifest.permission.*
import android.app.AppOpsManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locations = app.getSystemService(android.location.LocationManager::class.java)!!
    /**
     * The LocationManager's shadow, read for the added providers and set to refuse them.
     */
    private val providers = Shadow.extract<ShadowTestProviders>(locations)
    /**
     * The one running service, so later start commands reach the same instance, as repeated
     * startService calls do on a device.
     */
    private var service: ServiceController<MockLocationService>? = null

    // As on a device, no app is the mock location app until the user picks one
    @Before
    fun noMockApp() = setMock(AppOpsManager.MODE_ERRORED)

    @After
    fun stopService() {
        // Destroying runs onDestroy, which sets isRunning false and removes the providers before
        // the next test.
        service?.destroy()
    }

    /**
     * MODE_ERRORED means no app has been picked; MODE_ALLOWED means this app is the mock location
     * app.
     */
    private fun setMock(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.packageName, mode)

    private fun grantPermissions() =
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS)

    private fun developerMode() =
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)

    /**
     * Enough for the activity to show the stopped status with no setup dialog, even with developer
     * options off, as launchOffersSetupUntilReady checks.
     */
    private fun ready() {
        grantPermissions()
        setMock(AppOpsManager.MODE_ALLOWED)
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun string(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Runs the main-looper tasks that are due now; delayed ones, such as the service tick, wait
     * for idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun MainActivity.click(id: Int) {
        findViewById<View>(id)!!.performClick()
        idle()
    }

    // Types the coordinates, if given, and taps Start
    private fun MainActivity.start(lat: String? = null, lng: String? = null) {
        lat?.let { findViewById<TextView>(R.id.etLat)!!.text = it }
        lng?.let { findViewById<TextView>(R.id.etLng)!!.text = it }
        click(R.id.btnStart)
    }

    private fun MainActivity.autoStart() = findViewById<CompoundButton>(R.id.swAuto)!!.isChecked
    // What the screen shows, as the README's start command prints it
    private fun MainActivity.screen() = "Latitude ${text(R.id.etLat)}, longitude ${text(R.id.etLng)}\n" +
        "[${text(R.id.btnStart)}]  ${text(R.id.swAuto)}: ${autoStart()}\n${text(R.id.tvStatus)}\n${text(R.id.tvChecklist)}"

    /**
     * Null once the latest dialog has been dismissed, so a test can assert that no dialog is up.
     */
    private fun dialog() = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    private fun dialogTitle() = dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun press(button: Int) {
        dialog()!!.getButton(button).performClick()
        idle()
    }

    // Robolectric records started and stopped services without running them: run them as Android does
    private fun runServices(beforeStart: (MockLocationService) -> Unit = {}) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // A service is built only when none runs; beforeStart sees it before its first start
            // command, so a test can make startForeground throw.
            val controller = service ?: Robolectric.buildService(MockLocationService::class.java).create()
                .also { beforeStart(it.get()) }
            service = controller.withIntent(intent).startCommand(0, 1)
        }
        // nextStoppedService takes a recorded stopService call, and isStoppedBySelf is set by
        // stopSelf in fail. Either way the service is destroyed and forgotten, so the next start
        // builds a new one.
        if (shadowOf(app).nextStoppedService != null || service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
            service!!.destroy()
            service = null
        }
        // Delivers what the service posted, such as onStateChanged updates to the screen.
        idle()
    }

    @Test
    fun launchOffersSetupUntilReady() {
        val activity = launch().get()
        println(activity.screen())
        assertEquals(string(R.string.btn_setup), activity.text(R.id.btnStart))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutSetup)!!.visibility)
        // The open circle marks a checklist step that is not done yet.
        assertTrue(activity.text(R.id.tvChecklist).contains("○  " + string(R.string.check_mock_app)))
        // The location permission is requested at launch, before any tap.
        assertTrue(ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)

        ready()
        val next = launch().get()
        assertNull(dialog())
        assertNull(shadowOf(next).lastRequestedPermission)
        assertEquals(string(R.string.status_stopped), next.text(R.id.tvStatus))
    }

    @Test
    fun startWithBadCoordinatesShowsFieldErrorsAndStartsNothing() {
        ready()
        val activity = launch().get()
        // The empty latitude does not parse, while 180.5 does parse as a number, so its error must
        // come from a range check.
        activity.start("", "180.5")
        assertEquals(string(R.string.err_lat), activity.findViewById<TextInputLayout>(R.id.tilLat)!!.error)
        assertEquals(string(R.string.err_lng), activity.findViewById<TextInputLayout>(R.id.tilLng)!!.error)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun setupFlowWalksThroughTheStepsAndStartsTheService() {
        val controller = launch()
        val activity = controller.get()
        activity.start("10.5", "-20.25")
        val request = shadowOf(activity).lastRequestedPermission
        grantPermissions()
        // Zeros mean PERMISSION_GRANTED, and the permissions were granted just before, so the
        // activity sees them as held either way.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3))
        idle()
        assertEquals(string(R.string.dlg_dev_title), dialogTitle())
        // The neutral button moves the flow on to the mock-app dialog.
        press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(string(R.string.dlg_mock_title), dialogTitle())

        activity.start()
        // The positive button of the dialog shown on this Start opens device info with
        // build_number as the fragment key, set both as an extra and inside the show_fragment_args
        // bundle.
        press(AlertDialog.BUTTON_POSITIVE)
        val deviceInfo = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, deviceInfo.action)
        assertEquals("build_number", deviceInfo.getStringExtra(":settings:fragment_args_key"))
        assertEquals("build_number", deviceInfo.getBundleExtra(":settings:show_fragment_args")!!.getString(":settings:fragment_args_key"))

        developerMode()
        // Returning rechecks the state; with developer options on, the next dialog's positive
        // button opens the developer settings.
        controller.pause().resume()
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        setMock(AppOpsManager.MODE_ALLOWED)
        controller.pause().resume()
        // Once the mock app is allowed, resuming starts the service by itself with the coordinates
        // typed at the first Start.
        runServices()
        assertTrue(MockLocationService.isRunning)
        // Compared as text, so 10.5 and -20.25 must come back exactly.
        assertEquals("10.5, -20.25", "${MockLocationService.currentLat}, ${MockLocationService.currentLng}")
    }

    @Test
    fun recreationRestoresThePendingStepWithoutShowingTheDialogAgain() {
        grantPermissions()
        developerMode()
        val controller = launch()
        assertEquals(string(R.string.dlg_mock_title), dialogTitle())
        // The pending step must survive recreation without the dialog being shown again.
        controller.recreate()
        assertNull(dialog())

        controller.get().start("1.5", "2.5")
        press(AlertDialog.BUTTON_POSITIVE)
        setMock(AppOpsManager.MODE_ALLOWED)
        // The pending start also survives this recreation, and the service then starts with the
        // typed latitude 1.5.
        controller.recreate()
        runServices()
        assertTrue(MockLocationService.isRunning)
        assertEquals(1.5, MockLocationService.currentLat, 0.0)
    }

    @Test
    fun validStartIsShownInTheFieldsAtNextLaunch() {
        ready()
        // Start saves the coordinates even though the recorded service is never run here.
        launch().get().start("-33.5", "151.25")
        assertEquals("-33.5, 151.25", launch().get().run { text(R.id.etLat) + ", " + text(R.id.etLng) })
    }

    @Test
    fun pastingAPairIntoAFieldFillsBoth() {
        val activity = launch().get()
        val field = activity.findViewById<TextView>(R.id.etLng)!!
        // Replacing the whole text acts as a paste, and the pair is split across the latitude and
        // longitude fields.
        field.editableText.replace(0, field.length(), "55.75, -37.6")
        assertEquals("55.75, -37.6", activity.text(R.id.etLat) + ", " + activity.text(R.id.etLng))
    }

    @Test
    fun autoStartSwitchSurvivesANewActivity() {
        launch().get().click(R.id.swAuto)
        // The switch state comes from the saved flag, not from the old activity's views.
        assertTrue(launch().get().autoStart())
    }

    @Test
    fun batteryScreenIsOfferedOnce() {
        ready()
        val activity = launch().get()
        activity.start()
        runServices()
        val battery = shadowOf(activity).nextStartedActivity
        // After the first successful start, the battery-optimization screen opens for this
        // package.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:ru.talralia", battery.dataString)
        activity.start()
        runServices()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun startFeedsThePositionUpdateMovesItAndStopRemovesTheProviders() {
        ready()
        val activity = launch().get()
        activity.start("48.5", "2.25")
        runServices()
        val first = locations.getLastKnownLocation(GPS_PROVIDER)!!
        assertEquals("48.5, 2.25", "${first.latitude}, ${first.longitude}")
        // Expects the plain strings 48.5 and 2.25, with no exponent and no trailing zeros.
        assertEquals(string(R.string.status_running, "48.5", "2.25"), activity.text(R.id.tvStatus))
        assertEquals(string(R.string.btn_update), activity.text(R.id.btnStart))
        assertTrue(activity.findViewById<View>(R.id.btnStop)!!.isEnabled)
        // fresh fixes keep coming while it runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // One second of looper time runs the tick once, and its fix carries a later
        // elapsed-realtime stamp.
        assertTrue(locations.getLastKnownLocation(GPS_PROVIDER)!!.elapsedRealtimeNanos > first.elapsedRealtimeNanos)

        activity.start("48.75", "2.5")
        runServices()
        // The update reaches the same instance and both providers; this line reads the network
        // one.
        assertEquals(48.75, locations.getLastKnownLocation(NETWORK_PROVIDER)!!.latitude, 0.0)

        activity.click(R.id.btnStop)
        runServices()
        // Stop records stopService, runServices destroys the service, and onDestroy removes both
        // providers.
        assertTrue(providers.testProviders.isEmpty())
        assertEquals(string(R.string.status_stopped), activity.text(R.id.tvStatus))
    }

    @Test
    fun refusalsShowTheirStatusAndAGoodStartClearsThem() {
        ready()
        val activity = launch().get()
        providers.refuse = true
        activity.start()
        // With refuse set, addTestProvider throws SecurityException, so feed calls fail(1) and the
        // service stops itself.
        runServices()
        assertEquals(string(R.string.status_err_mock), activity.text(R.id.tvStatus))

        providers.refuse = false
        activity.start()
        // The refused service was destroyed, so this start builds a new one. beforeStart makes its
        // startForeground throw, which ends in fail(2).
        runServices { shadowOf(it).setThrowInStartForeground(SecurityException()) }
        assertEquals(string(R.string.status_err_foreground), activity.text(R.id.tvStatus))
        // startForeground fails before feed runs, so no provider was added.
        assertTrue(providers.testProviders.isEmpty())

        activity.start()
        runServices()
        // A good start clears the error; with nothing typed, the status shows the coordinates the
        // fields held at launch.
        assertEquals(string(R.string.status_running, "55.7558", "37.6173"), activity.text(R.id.tvStatus))
    }
}
