/*
 * Shows a bottom sheet with a search card and a talk card. The layout is inflated at construction,
 * and onCreate fills the texts from StringResolver and tints both icons with BeaconColors, which
 * are injected through Koin. Callers use show with one handler per card: a click runs that handler
 * and then dismisses the sheet, and any dismissal or cancel runs the optional listener.
 */
package com.melvinia.beacon.internal.presentation.common.widget.rating

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.internal.presentation.common.BeaconColors
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconColorToImage
import com.melvinia.beacon.ui.R
import org.koin.core.Koin
import org.koin.core.inject

internal class RatingNegativeBottomDialog(
    context: Context
) : BottomSheetDialog(context, R.style.hs_beacon_BottomSheetDialog), BaseContract {

    /**
     * Koin container that the inject delegates below resolve from, supplied by Helpers.beaconKoin
     * for this dialog.
     */
    override fun getKoin(): Koin = com.bravirio.de.utils.Helpers.beaconKoin(this)

    private val stringResolver: StringResolver by inject()
    private val colors: BeaconColors by inject()

    init {
        // Inflating here rather than in onCreate lets show find the cards and attach their click
        // listeners before the dialog is first displayed.
        setContentView(View.inflate(context, R.layout.hs_beacon_view_rating_bar_negative, null))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        applyStrings()
        applyColors()
    }

    private fun applyColors() {
        findViewById<ImageView>(R.id.escalationSearchIcon)!!.applyBeaconColorToImage(colors, isBackground = false)
        findViewById<ImageView>(R.id.escalationTalkIcon)!!.applyBeaconColorToImage(colors, isBackground = false)
    }

    private fun applyStrings() {
        // Every lookup uses !!, so a layout missing any of these ids throws a NullPointerException
        // during onCreate.
        findViewById<TextView>(R.id.escalationTitle)!!.setText(stringResolver.escalationTitle())

        findViewById<TextView>(R.id.escalationCardSearchTitle)!!.setText(stringResolver.escalationSearchTitle())
        findViewById<TextView>(R.id.escalationCardSearchMessage)!!.setText(stringResolver.escalationSearchMessage())

        findViewById<TextView>(R.id.escalationCardTalkTitle)!!.setText(stringResolver.escalationTalkTitle())
        findViewById<TextView>(R.id.escalationCardTalkMessage)!!.setText(stringResolver.escalationTalkMessage())

        findViewById<Button>(R.id.hs_beacon_feedbackText)!!.setText(stringResolver.escalationFeedbackText())
    }

    fun show(
        onSearchClick: (View) -> Unit,
        onTalkClick: (View) -> Unit,
        onCancelListener: (() -> Unit)? = null
    ) {
        // Dismiss also happens after a card click, so the listener runs then as well, not only
        // when the user closes the sheet.
        setOnDismissListener { onCancelListener?.invoke() }
        setOnCancelListener { onCancelListener?.invoke() }

        findViewById<CardView>(R.id.escalationCardSearch)!!.setOnClickListener {
            onSectionClicked(it, onSearchClick)
        }
        findViewById<CardView>(R.id.escalationCardTalk)!!.setOnClickListener {
            onSectionClicked(it, onTalkClick)
        }
        show()
    }

    /**
     * The handler runs before dismiss, so it still sees the dialog showing; dismiss then fires the
     * dismiss listener set in show.
     */
    private fun onSectionClicked(view: View, onSectionClick: ((View) -> Unit)?) {
        onSectionClick?.invoke(view)
        dismiss()
    }
}
