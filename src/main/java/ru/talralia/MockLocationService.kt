/*
 * Keeps a chosen position flowing to the system's GPS and network location providers while running
 * as a foreground service. A start intent carries the coordinates into the companion's shared
 * fields. onStartCommand goes foreground and calls feed, and a main-thread runnable calls feed
 * again every UPDATE_MS for as long as it succeeds. Any refusal ends in fail, which stops the
 * service, and onDestroy removes the test providers this instance added.
 */
package ru.talralia

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

// Foreground service that feeds the chosen position to the system through test providers for
// GPS and network, and sets it again every second so that readers keep getting fresh fixes.
class MockLocationService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Providers added by this instance, so each is added only once and only these are removed in
     * onDestroy.
     */
    private val added = mutableListOf<String>()
    private val tick = object : Runnable {
        override fun run() {
            // Reschedules only after a successful feed; after a refusal, fail has already stopped
            // the service and the chain ends.
            if (feed()) handler.postDelayed(this, UPDATE_MS)
        }
    }

    private val locationManager by lazy { getSystemService(LocationManager::class.java) }

    /**
     * Not bound; it is driven only through the start and stop intents of the companion.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Low importance, so the ongoing notification appears without sound.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.channel_name)).build()
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra or a null intent keeps the previous position, so a start without
        // coordinates resends the last ones.
        currentLat = intent?.getDoubleExtra(EXTRA_LAT, currentLat) ?: currentLat
        currentLng = intent?.getDoubleExtra(EXTRA_LNG, currentLng) ?: currentLng
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(Prefs.plain(currentLat) + ", " + Prefs.plain(currentLng))
            .setOngoing(true)
            .build()
        try {
            // A service begun by startForegroundService has to call this soon after starting, so
            // it comes before any provider work.
            startForeground(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            // Refused: started from the background, or no location permission on Android 14+
            fail(2)
            return START_NOT_STICKY
        }
        // Drops a pending tick so that a repeated start command does not run two update chains
        // side by side.
        handler.removeCallbacks(tick)
        if (feed()) {
            // Only a successful feed clears an earlier error code and marks the service running.
            lastError = 0
            isRunning = true
            changed()
            handler.postDelayed(tick, UPDATE_MS)
        }
        return START_NOT_STICKY
    }

    // Adds the missing test providers and sets their location; false when the system refuses.
    @Suppress("DEPRECATION")
    private fun feed(): Boolean {
        val lm = locationManager
        try {
            for (provider in PROVIDERS) {
                if (provider !in added) {
                    // No network, satellite or cell requirement, no monetary cost, and support for
                    // altitude, speed and bearing.
                    lm.addTestProvider(provider, false, false, false, false, true, true, true,
                        Criteria.POWER_LOW, Criteria.ACCURACY_FINE)
                    // Recorded before enabling, so a provider whose enabling throws is still
                    // removed in onDestroy.
                    added += provider
                    lm.setTestProviderEnabled(provider, true)
                }
                lm.setTestProviderLocation(provider, Location(provider).apply {
                    latitude = currentLat
                    longitude = currentLng
                    // Accuracy and both timestamps make the Location complete, which
                    // setTestProviderLocation requires; a new elapsed-realtime stamp each second
                    // makes every fix newer than the last.
                    accuracy = 3f
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
            }
        } catch (e: SecurityException) {
            // This app is not the chosen mock location app
            fail(1)
            return false
        }
        return true
    }

    private fun fail(error: Int) {
        lastError = error
        isRunning = false
        // stopSelf leads to onDestroy, which removes the providers; changed reports the error code
        // at once.
        stopSelf()
        changed()
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        // runCatching keeps one failed removal from stopping the loop or the rest of onDestroy.
        for (provider in added) runCatching { locationManager.removeTestProvider(provider) }
        isRunning = false
        changed()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_LAT = "lat"
        private const val EXTRA_LNG = "lng"
        private const val CHANNEL_ID = "mock_location"
        private const val NOTIFICATION_ID = 1
        private const val UPDATE_MS = 1000L
        private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

        /**
         * Shared with the UI; only the service writes these.
         */
        var isRunning = false
            private set
        var currentLat = 0.0
            private set
        var currentLng = 0.0
            private set
        // 1 = no mock permission, 2 = foreground start denied
        var lastError = 0
            private set

        // Called on the main thread after each change of running state, position or error
        var onStateChanged: (() -> Unit)? = null

        private fun changed() = onStateChanged?.invoke()

        fun start(context: Context, lat: Double, lng: Double) = ContextCompat.startForegroundService(
            context,
            Intent(context, MockLocationService::class.java).putExtra(EXTRA_LAT, lat).putExtra(EXTRA_LNG, lng),
        )

        /**
         * stopService leads to onDestroy, which removes the providers and reports the stop.
         */
        fun stop(context: Context) = context.stopService(Intent(context, MockLocationService::class.java))
    }
}
