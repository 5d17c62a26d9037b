/*
 * Collects a latitude and longitude, guides the user through the permissions and developer
 * settings a mock location provider needs, and starts or stops MockLocationService. continueSetup
 * is the single step machine. It is re-entered from the permission callback, from the step
 * dialogs' buttons, and from onResume, which uses waitingFor to know which settings screen the
 * user was sent to. waitingFor and startAtEnd survive activity recreation through the
 * saved-instance bundle. refresh redraws the buttons, status and checklist from live permission
 * checks and the service's static fields. It runs on every resume and on each service state change
 * reported between onStart and onStop.
 */
package ru.talralia

import android.Manifest
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class MainActivity : AppCompatActivity() {

    private lateinit var tilLat: TextInputLayout
    private lateinit var tilLng: TextInputLayout
    private lateinit var etLat: TextInputEditText
    private lateinit var etLng: TextInputEditText
    private lateinit var btnStart: MaterialButton
    private lateinit var btnStop: MaterialButton
    private lateinit var swAuto: MaterialSwitch
    private lateinit var tvStatus: TextView
    private lateinit var layoutSetup: LinearLayout
    private lateinit var tvChecklist: TextView

    /**
     * Which settings screen the user was last sent to, one of the WAIT_ constants; onResume reads
     * it once and resets it to WAIT_NONE.
     */
    private var waitingFor = WAIT_NONE
    /**
     * Whether continueSetup should start the service once every step passes; when false, setup
     * only checks the steps and refreshes the screen.
     */
    private var startAtEnd = false
    /**
     * Mock permission state seen at the previous resume, so onResume can spot the
     * missing-to-granted change when the app is picked outside the setup flow.
     */
    private var mockWasMissing = false
    /**
     * The open step dialog, kept so that a new step replaces it and onDestroy can dismiss it.
     */
    private var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tilLat = findViewById(R.id.tilLat)
        tilLng = findViewById(R.id.tilLng)
        etLat = findViewById(R.id.etLat)
        etLng = findViewById(R.id.etLng)
        btnStart = findViewById(R.id.btnStart)
        btnStop = findViewById(R.id.btnStop)
        swAuto = findViewById(R.id.swAuto)
        tvStatus = findViewById(R.id.tvStatus)
        layoutSetup = findViewById(R.id.layoutSetup)
        tvChecklist = findViewById(R.id.tvChecklist)

        // Restores the last saved coordinates, formatted through Prefs.plain.
        etLat.setText(Prefs.plain(Prefs.lat(this)))
        etLng.setText(Prefs.plain(Prefs.lng(this)))
        // Both fields accept "lat, lng" too: paste a whole pair into either field
        etLat.addTextChangedListener(pairSplitter)
        etLng.addTextChangedListener(pairSplitter)

        btnStart.setOnClickListener {
            // readCoords marks invalid fields and returns null, so nothing starts until both
            // values parse and are in range.
            if (readCoords() != null) {
                startAtEnd = true
                continueSetup()
            }
        }
        btnStop.setOnClickListener { MockLocationService.stop(this) }

        swAuto.isChecked = Prefs.autoStart(this)
        swAuto.setOnCheckedChangeListener { _, checked -> Prefs.setAutoStart(this, checked) }

        when {
            // On recreation the pending flow is restored instead of starting setup again; onResume
            // then continues from the restored waitingFor.
            savedInstanceState != null -> {
                waitingFor = savedInstanceState.getInt(STATE_WAITING_FOR, WAIT_NONE)
                startAtEnd = savedInstanceState.getBoolean(STATE_START_AT_END, false)
            }
            // With the service already running there is nothing to set up, so only the refresh in
            // onResume runs.
            !MockLocationService.isRunning -> {
                // Auto-start on launch when enabled; otherwise just take the user
                // through whatever setup is missing.
                startAtEnd = Prefs.autoStart(this)
                if (startAtEnd || !isReady()) continueSetup()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The service exposes a single static callback, so it is installed only while the activity
        // is visible and cleared in onStop.
        MockLocationService.onStateChanged = {
            refresh()
            if (MockLocationService.isRunning) askBatteryOnce()
        }
    }

    override fun onResume() {
        super.onResume()
        val mockOk = hasMockPermission()
        // The value is copied and cleared before acting, so one return from settings continues at
        // most once; if the user came back without enabling anything, the pending step is dropped.
        val waiting = waitingFor
        waitingFor = WAIT_NONE
        when {
            // came back from the developer-options switch
            waiting == WAIT_DEV_MODE && (mockOk || developerModeOn()) -> continueSetup(true)
            // came back from the "Mock location app" picker
            waiting == WAIT_MOCK_APP && mockOk -> continueSetup(true)
            // mock app was picked outside the setup flow: start at once when auto-start is on
            waiting == WAIT_NONE && mockOk && mockWasMissing && Prefs.autoStart(this)
                    && !MockLocationService.isRunning -> {
                startAtEnd = true
                continueSetup()
            }
        }
        // Recorded after the checks so the next resume compares against this resume's state.
        mockWasMissing = !mockOk
        refresh()
    }

    override fun onStop() {
        MockLocationService.onStateChanged = null
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_WAITING_FOR, waitingFor)
        outState.putBoolean(STATE_START_AT_END, startAtEnd)
    }

    override fun onDestroy() {
        dialog?.dismiss()
        super.onDestroy()
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, as the result
     * API requires. The result itself is ignored: continueSetup(true) re-checks live state and
     * does not ask again, so a denial stops at the canRunService check.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { continueSetup(permissionsAsked = true) }

    // Walks the steps in order and stops at the first one that is missing (or
    // re-prompts for it when the user taps Start). Permissions and developer
    // mode can be enabled between steps, hence the re-checks.
    private fun continueSetup(permissionsAsked: Boolean = false) {
        // Fine and coarse are requested together; an empty list means nothing to ask and the flow
        // moves on.
        val runtimeMissing = missingRuntimePermissions()
        if (runtimeMissing.isNotEmpty() && !permissionsAsked) {
            permissionLauncher.launch(runtimeMissing.toTypedArray())
            return
        }
        // Below Android 14 this passes even without location permission, so a denied location
        // request only blocks the flow on 14 and newer.
        if (!canRunService()) {
            Toast.makeText(this, R.string.err_no_location_perm, Toast.LENGTH_LONG).show()
            refresh()
            return
        }
        if (!hasMockPermission()) {
            // The mock app picker lives in developer options, so developer mode is requested first
            // when it is off.
            if (developerModeOn()) askToPickMockApp() else askToEnableDeveloperMode()
            return
        }
        if (startAtEnd) startMock()
        refresh()
    }

    private fun startMock() {
        // readCoords also saves the pair; invalid input leaves the service untouched.
        val (lat, lng) = readCoords() ?: return
        MockLocationService.start(this, lat, lng)
    }

    // Step 1 — developer mode, via the Build number entry
    private fun askToEnableDeveloperMode() = showStepDialog(
        title = R.string.dlg_dev_title,
        text = R.string.dlg_dev_text,
        onOpen = {
            waitingFor = WAIT_DEV_MODE
            Toast.makeText(this, R.string.toast_dev, Toast.LENGTH_LONG).show()
            openSettings(Settings.ACTION_DEVICE_INFO_SETTINGS, "build_number")
        },
        alreadyDone = { askToPickMockApp() },
    )

    // Step 2 — pick this app as the mock location app
    private fun askToPickMockApp() = showStepDialog(
        title = R.string.dlg_mock_title,
        text = R.string.dlg_mock_text,
        onOpen = {
            waitingFor = WAIT_MOCK_APP
            Toast.makeText(this, R.string.toast_mock, Toast.LENGTH_LONG).show()
            openSettings(
                Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                "mock_location_app",
            )
        },
        alreadyDone = null,
    )

    /**
     * Shows one setup step. The positive button runs onOpen, which sets waitingFor and leaves for
     * settings. Later just closes the dialog, and the neutral button appears only when alreadyDone
     * is given.
     */
    private fun showStepDialog(
        title: Int,
        text: Int,
        onOpen: () -> Unit,
        alreadyDone: (() -> Unit)?,
    ) {
        dialog?.dismiss()
        val builder = MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(R.string.dlg_open) { _, _ -> onOpen() }
            .setNegativeButton(R.string.dlg_later, null)
        alreadyDone?.let { builder.setNeutralButton(R.string.dlg_already) { _, _ -> it() } }
        dialog = builder.show()
    }

    // Opens a settings screen with the given entry highlighted; falls back to
    // the main settings screen.
    private fun openSettings(action: String, highlightKey: String) {
        // The highlight key goes both in a direct extra and inside the fragment-args bundle, the
        // two places Settings screens read it from.
        val target = Intent(action)
            .putExtra(EXTRA_HIGHLIGHT_KEY, highlightKey)
            .putExtra(EXTRA_FRAGMENT_ARGS, Bundle().apply {
                putString(EXTRA_HIGHLIGHT_KEY, highlightKey)
            })
        // If the specific screen cannot be opened, the general settings screen is tried; if that
        // fails too, nothing happens and waitingFor stays set.
        try {
            startActivity(target)
        } catch (e: Exception) {
            try {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            } catch (ignored: Exception) {
            }
        }
    }

    // Asks once to exempt the app from battery optimizations
    private fun askBatteryOnce() {
        // The flag is stored before launching, so a request that is cancelled or fails is not
        // shown again.
        if (Prefs.batteryAsked(this)) return
        val pm = getSystemService(PowerManager::class.java) ?: return
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        Prefs.setBatteryAsked(this)
        try {
            startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:$packageName"))
            )
        } catch (e: Exception) {
        }
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Either fine or coarse location counts as granted.
     */
    private fun hasLocationPermission() =
        granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Below Android 13 notifications need no runtime permission, so they count as granted.
     */
    private fun hasNotificationPermission() =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS)

    private fun missingRuntimePermissions(): List<String> = buildList {
        if (!hasLocationPermission()) {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (!hasNotificationPermission()) add(Manifest.permission.POST_NOTIFICATIONS)
    }

    // On Android 14+ the service needs a location permission to run
    private fun canRunService() = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || hasLocationPermission()

    // The grant arrives as an AppOp, not via a runtime permission dialog;
    // if it's missing the user has not picked this app in the picker yet.
    @Suppress("DEPRECATION")
    private fun hasMockPermission(): Boolean {
        // Any failure, including a missing AppOpsManager, counts as not granted. From Android 10
        // the unsafe variant replaces the deprecated check.
        val appOps = getSystemService(AppOpsManager::class.java) ?: return false
        return try {
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOps.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), packageName
                )
            } else {
                appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), packageName
                )
            }
            mode == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            false
        }
    }

    private fun developerModeOn() =
        try {
            // An absent setting reads as 0, so it counts as off.
            Settings.Global.getInt(contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
        } catch (e: Exception) {
            false
        }

    /**
     * Notification permission is not part of readiness; only running the service and the mock
     * grant are.
     */
    private fun isReady() = canRunService() && hasMockPermission()

    // Splits a pasted "lat lng" pair across both fields.
    private val pairSplitter = object : TextWatcher {
        // setText on either field fires this same watcher again; the flag keeps those nested calls
        // from splitting a second time.
        private var busy = false
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            if (busy) return
            // splitPair returns null for anything that is not a pair, so ordinary typing passes
            // through untouched.
            val (lat, lng) = Prefs.splitPair(s?.toString()) ?: return
            busy = true
            etLat.setText(lat)
            etLng.setText(lng)
            etLng.requestFocus()
            // Leaves the cursor at the end of the longitude so typing can continue there.
            etLng.setSelection(etLng.text?.length ?: 0)
            busy = false
        }
    }

    private fun readCoords(): Pair<Double, Double>? {
        // Out-of-range values are rejected like unparsable ones. Bounds are inclusive, so 90.0 is
        // accepted and 90.5 is not.
        val lat = Prefs.parse(etLat.text?.toString())?.takeIf { it in -90.0..90.0 }
        val lng = Prefs.parse(etLng.text?.toString())?.takeIf { it in -180.0..180.0 }
        // Each field's error is set or cleared separately, so both can show at once.
        tilLat.error = if (lat == null) getString(R.string.err_lat) else null
        tilLng.error = if (lng == null) getString(R.string.err_lng) else null
        if (lat == null || lng == null) return null
        Prefs.saveCoords(this, lat, lng)
        return lat to lng
    }

    private fun refresh() {
        val running = MockLocationService.isRunning
        val mockOk = hasMockPermission()
        val ready = mockOk && canRunService()

        // Running shows Update, which restarts with the new coordinates. Ready but stopped shows
        // Start, and anything else shows Setup, whose click still runs the same
        // readCoords-then-setup path.
        btnStart.setText(
            when {
                running -> R.string.btn_update
                ready -> R.string.btn_start
                else -> R.string.btn_setup
            }
        )
        btnStop.isEnabled = running

        // lastError: 1 = no mock permission, 2 = foreground start denied
        tvStatus.text = when {
            // Priority matters: a running service hides any stale lastError, and missing setup is
            // reported before the error codes.
            running -> getString(
                R.string.status_running,
                Prefs.plain(MockLocationService.currentLat),
                Prefs.plain(MockLocationService.currentLng),
            )
            !ready -> getString(R.string.status_need_setup)
            MockLocationService.lastError == 1 ->
                getString(R.string.status_err_mock)
            MockLocationService.lastError == 2 ->
                getString(R.string.status_err_foreground)
            else -> getString(R.string.status_stopped)
        }

        // The checklist is rebuilt only while it is visible.
        layoutSetup.visibility = if (ready) View.GONE else View.VISIBLE
        if (!ready) {
            tvChecklist.text = listOfNotNull(
                checkLine(hasLocationPermission(), R.string.check_location),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    checkLine(hasNotificationPermission(), R.string.check_notifications)
                } else null,
                checkLine(mockOk || developerModeOn(), R.string.check_dev_mode),
                checkLine(mockOk, R.string.check_mock_app),
            ).joinToString("\n")
        }
    }

    /**
     * Prefixes a check mark or an open circle to the label.
     */
    private fun checkLine(done: Boolean, label: Int) =
        (if (done) "✓  " else "○  ") + getString(label)

    private companion object {
        // Bundle keys for the two fields that must survive recreation.
        const val STATE_WAITING_FOR = "waiting_for"
        const val STATE_START_AT_END = "start_at_end"

        // Values of waitingFor; WAIT_NONE means onResume has no step to continue.
        const val WAIT_NONE = 0
        const val WAIT_DEV_MODE = 1
        const val WAIT_MOCK_APP = 2

        // Standard fragment-args pair understood by the Settings app
        const val EXTRA_FRAGMENT_ARGS = ":settings:show_fragment_args"
        const val EXTRA_HIGHLIGHT_KEY = ":settings:fragment_args_key"
    }
}
