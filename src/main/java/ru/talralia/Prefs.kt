package ru.talralia

import android.content.Context
import java.math.BigDecimal

// The saved coordinates and flags (in the app's SharedPreferences), and the rules for the
// coordinate text in the two fields.
object Prefs {
    private const val DEFAULT_LAT = 55.7558
    private const val DEFAULT_LNG = 37.6173
    private const val NUMBER = """[-+]?(?:\d+\.?\d*|\.\d+)"""
    private val number = Regex(NUMBER)
    // Two numbers parted by a comma or by white space, as pasted from a map
    private val pair = Regex("""\s*($NUMBER)(?:\s*,\s*|\s+)($NUMBER)\s*""")

    private fun prefs(context: Context) =
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    fun lat(context: Context) = Double.fromBits(prefs(context).getLong("lat", DEFAULT_LAT.toRawBits()))

    fun lng(context: Context) = Double.fromBits(prefs(context).getLong("lng", DEFAULT_LNG.toRawBits()))

    fun saveCoords(context: Context, lat: Double, lng: Double) = prefs(context).edit()
        .putLong("lat", lat.toRawBits()).putLong("lng", lng.toRawBits()).apply()

    fun autoStart(context: Context) = prefs(context).getBoolean("auto_start", false)

    fun setAutoStart(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("auto_start", on).apply()

    fun batteryAsked(context: Context) = prefs(context).getBoolean("battery_asked", false)

    fun setBatteryAsked(context: Context) =
        prefs(context).edit().putBoolean("battery_asked", true).apply()

    fun parse(text: String?): Double? = text?.trim()?.takeIf { number.matches(it) }?.toDouble()

    fun plain(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

    fun splitPair(text: String?): Pair<String, String>? =
        text?.let { pair.matchEntire(it) }?.destructured?.let { (lat, lng) -> lat to lng }
}
