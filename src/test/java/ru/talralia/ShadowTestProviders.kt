package ru.talralia

import android.location.Location
import android.location.LocationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

// Test stand-in for the device's test location providers, which Robolectric's LocationManager
// lacks: a test provider's location becomes its last known location, and while refuse is set it
// refuses the app, as a device does when the app is not the chosen mock location app.
@Implements(LocationManager::class)
class ShadowTestProviders : ShadowLocationManager() {
    val testProviders = mutableSetOf<String>()
    var refuse = false

    @Implementation
    @Suppress("UNUSED_PARAMETER")
    protected fun addTestProvider(
        name: String, network: Boolean, satellite: Boolean, cell: Boolean, cost: Boolean,
        altitude: Boolean, speed: Boolean, bearing: Boolean, power: Int, accuracy: Int,
    ) {
        if (refuse) throw SecurityException("not the mock location app")
        testProviders += name
    }

    @Implementation
    protected fun setTestProviderLocation(name: String, location: Location) {
        require(location.isComplete) { "incomplete location" }
        simulateLocation(added(name), location)
    }

    @Implementation
    protected fun removeTestProvider(name: String) {
        testProviders -= added(name)
    }

    private fun added(name: String) = name.also { require(it in testProviders) { "no test provider $it" } }
}
