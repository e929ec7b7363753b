package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.ui.R

/**
 * The beacon's colour from its config (SDK default when it has none) and a text colour that
 * stays readable on it.
 */
class BeaconColors(private val context: Context, private val datastore: BeaconDatastore) {

    fun primaryColor(): Int {
        val color = datastore.config.display.color
        return try {
            if (color.isNotEmpty()) Color.parseColor(color) else defaultColor()
        } catch (e: IllegalArgumentException) {
            defaultColor()
        }
    }

    /**
     * White on dark colours, black on light ones.
     */
    fun textColor(): Int = if (ColorUtils.calculateLuminance(primaryColor()) < 0.5) Color.WHITE else Color.BLACK

    val iconColor: Int
        get() = textColor()

    fun getColor(): Int = primaryColor()

    private fun defaultColor() = ContextCompat.getColor(context, R.color.hs_beacon_default_color)
}
