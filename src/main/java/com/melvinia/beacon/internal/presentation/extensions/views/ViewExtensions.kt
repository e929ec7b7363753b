/*
 * Kotlin extension functions for Android views cover several jobs: visibility toggles, fade and
 * crossfade animations, listener adapters around lambdas, color styling from BeaconColors, text
 * input error styling and dp/px conversion. The listener helpers build small adapter objects such
 * as TextWatcherCallbacks, EditorActionListener and ViewClickListener and attach them to the view.
 * The animation helpers fall back to the platform's short animation time when no duration is
 * given. They hand the work done at the end to animator listeners. showTextInputError and
 * initTextInputState share createFocusedColorStateList, and clearing an error replays
 * initTextInputState.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EdgeEffect
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.presentation.common.BeaconColors
import com.melvinia.beacon.internal.presentation.common.Throttler
import com.melvinia.beacon.ui.R

/**
 * Restores alpha as well as visibility, so a view left at zero alpha by fadeOut or crossfadeViews
 * becomes visible again.
 */
internal fun View.showView() {
    visibility = View.VISIBLE
    alpha = 1f
}

/**
 * Each call adds a new watcher without removing earlier ones. The watcher is returned so the
 * caller can later pass it to removeTextChangedListener.
 */
internal fun EditText.addTextWatcher(
    beforeTextChangedAction: ((CharSequence, Int, Int, Int) -> Unit)? = null,
    onTextChangedAction: ((CharSequence, Int, Int, Int) -> Unit)? = null,
    afterTextChangedAction: ((Editable) -> Unit)? = null
): TextWatcher {
    val textWatcherCallbacks =
        TextWatcherCallbacks(
            beforeTextChangedAction,
            onTextChangedAction,
            afterTextChangedAction
        )
    addTextChangedListener(textWatcherCallbacks)
    return textWatcherCallbacks
}

internal fun View.fadeOut(
    duration: Long? = null,
    startDelay: Long = 0,
    invisibleWhenDone: Boolean = false,
    action: (() -> Unit)? = null
): ViewPropertyAnimator? {
    // A null duration falls back to the platform's short animation time resource.
    val fadeDuration: Long = duration ?: context.resources.getInteger(
        android.R.integer.config_shortAnimTime
    ).toLong()

    // A GONE view is not animated and null is returned, so action never runs in that case.
    // Otherwise alpha is forced to 1 so the fade always starts fully opaque.
    return if (visibility != View.GONE) {
        alpha = 1f
        animate()
            .setStartDelay(startDelay)
            .alpha(0f)
            .setDuration(fadeDuration)
            .setListener(
                ActionAnimatorListener(
                    HideViewAction(
                        this,
                        action,
                        invisibleWhenDone
                    )
                )
            )
    } else
        null
}

/**
 * Each call creates its own Throttler, with a default window of 1000 ms, and replaces any earlier
 * click listener on the view.
 */
internal fun View.setThrottledClickListener(
    throttleTime: Long = 1000L,
    action: (View) -> Unit
) {
    val throttler = Throttler(throttleTime)
    setOnClickListener(ViewClickListener(this, throttler, action))
}

internal fun View.setMargin(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    // Other layout param types leave the view unchanged. Values are in dp, and a null value
    // keeps that margin as it is.
    if (layoutParams is ViewGroup.MarginLayoutParams) {
        val params = layoutParams as ViewGroup.MarginLayoutParams
        left?.let {
            // dpToPx truncates, so for example 8 dp at density 2.75 gives 22 px.
            params.leftMargin = it.dpToPx()
        }
        right?.let {
            params.rightMargin = it.dpToPx()
        }
        top?.let {
            params.topMargin = it.dpToPx()
        }
        bottom?.let {
            params.bottomMargin = it.dpToPx()
        }
    }
}

/**
 * Registers only an afterTextChanged callback and returns the watcher for later removal.
 */
internal fun EditText.addAfterTextChangedListener(
    action: ((Editable) -> Unit)
): TextWatcher {
    return addTextWatcher(
        afterTextChangedAction = action,
        beforeTextChangedAction = null,
        onTextChangedAction = null
    )
}

/**
 * Snackbar.make looks upward from this view for a suitable parent, so the view must already sit in
 * a hierarchy.
 */
internal fun View.showSnackbar(message: String, duration: Int = Snackbar.LENGTH_LONG) {
    Snackbar.make(this, message, duration).show()
}

/**
 * Hiding uses GONE, so the view stops taking layout space. Showing also restores alpha to 1.
 */
internal fun View.setShown(isShown: Boolean) {
    if (isShown) showView() else hideView()
}

internal fun View.fadeIn(
    isVisible: Boolean = true,
    duration: Long? = null,
    startDelay: Long = 0,
    translationY: Float = 0f
) {
    // With isVisible false the view becomes GONE at once, with no animation.
    if (isVisible) {
        val mediumAnimTime: Long = duration ?: context.resources.getInteger(
            android.R.integer.config_shortAnimTime
        ).toLong()
        // Alpha is zeroed before VISIBLE so the view doesn't flash at full opacity before the
        // animation starts.
        alpha = 0f
        visibility = View.VISIBLE

        // The view is first pushed down and then animated back by the same amount, so it ends
        // where it began. For example, 40f moves y down 40 px and then slides it up 40 px while it
        // fades in.
        if (translationY != 0f) {
            y += translationY
        }
        val animator = animate()
            .alpha(1f)
            .setStartDelay(startDelay)
            .translationYBy(-translationY)
            .setDuration(mediumAnimTime)
            .setListener(null)

        // animate() returns the view's shared animator, so setting this listener replaces any
        // listener left by an earlier fadeOut or crossfade.
        animator.setListener(ShowViewOnAnimationEnd(this))
    } else {
        visibility = View.GONE
    }
}

internal fun Button.applyBeaconColorToButton(beaconColors: BeaconColors) {
    // An existing background keeps its shape and is only tinted. Without one, a plain
    // ColorDrawable in the primary color is set.
    if (this.background != null) {
        this.background.setTint(beaconColors.primaryColor())
    } else {
        this.background = ColorDrawable(beaconColors.primaryColor())
    }
    applyBeaconTextColor(beaconColors)
}

/**
 * Replaces any earlier editor action listener. The defaults react to the Done action and ignore
 * Enter.
 */
internal fun EditText.setOnEditorAction(
    actionId: Int = EditorInfo.IME_ACTION_DONE,
    allowSubmitWithEnter: Boolean = false,
    runAction: () -> Unit
) = setOnEditorActionListener(EditorActionListener(actionId, allowSubmitWithEnter, runAction))

/**
 * If the resource can't be loaded, the image stays unchanged. SRC_ATOP paints the color only over
 * the drawable's opaque pixels, so the icon keeps its shape.
 */
internal fun ImageView.setTintedDrawable(drawableResId: Int, color: Int) {
    val appCompatDrawable = AppCompatResources.getDrawable(context, drawableResId)
    appCompatDrawable?.let {
        val colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
            color,
            BlendModeCompat.SRC_ATOP
        )
        it.setColorFilter(colorFilter)
        setImageDrawable(it)
    }
}

internal fun ImageView.applyBeaconColorToImage(
    beaconColors: BeaconColors,
    isBackground: Boolean
) {
    // In background mode the icon takes the text color over a background filled with the primary
    // color. Otherwise only the icon is tinted, with the primary color.
    if (isBackground) {
        androidx.core.widget.ImageViewCompat.setImageTintList(
            this,
            ColorStateList.valueOf(beaconColors.textColor())
        )
        this.background.setColorFilter(
            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                beaconColors.primaryColor(),
                BlendModeCompat.SRC_ATOP
            )
        )
    } else {
        androidx.core.widget.ImageViewCompat.setImageTintList(
            this,
            ColorStateList.valueOf(beaconColors.primaryColor())
        )
    }
}

/**
 * Only AnimatedVectorDrawableCompat drawables are stopped, and others are ignored. Clearing the
 * Drawable.Callback stops the drawable from invalidating this view.
 */
internal fun ImageView.stopVectorAnimation(goneWhenDone: Boolean = false) {
    val drawable = (this.drawable as? AnimatedVectorDrawableCompat)
    drawable?.apply {
        setCallback(null)
        stop()
    }
    if (goneWhenDone) {
        hideView()
    }
}

internal fun MaterialButton.setEnabledWithBeaconBackground(
    isEnabled: Boolean,
    beaconColors: BeaconColors
) {
    // When enabled, the button gets the full styling from applyBeaconColorToButton. When disabled,
    // its background is tinted with the transparent color and the icon gets the disabled color.
    // The icon tint is set in both cases.
    this.isEnabled = isEnabled
    val backgroundColor: Int
    val iconColor: Int
    if (isEnabled) {
        applyBeaconColorToButton(beaconColors)
        iconColor = beaconColors.textColor()
    } else {
        backgroundColor = ContextCompat.getColor(
            context,
            R.color.hs_beacon_transparent
        )
        this.background.setTint(backgroundColor)
        iconColor = ContextCompat.getColor(
            context,
            R.color.hs_beacon_button_icon_disabled
        )
    }
    this.iconTint = ColorStateList.valueOf(iconColor)
}

/**
 * A null errorRes sets end icon mode 0 (END_ICON_NONE). Otherwise it sets mode -1
 * (END_ICON_CUSTOM) with errorRes as the icon. The box becomes transparent, the stroke is the
 * primary color while focused, and both hint colors take the default hint color.
 */
internal fun TextInputLayout.initTextInputState(colors: BeaconColors, errorRes: Int?) {
    when (errorRes) {
        null -> setEndIconMode(0)
        else -> {
            setEndIconMode(-1)
            setEndIconDrawable(context.getDrawable(errorRes))
        }
    }
    setBoxBackgroundColor(
        ContextCompat.getColor(
            context,
            R.color.hs_beacon_transparent
        )
    )
    setBoxStrokeColorStateList(
        createFocusedColorStateList(
            colors.primaryColor(),
            ContextCompat.getColor(
                context,
                R.color.hs_beacon_input_field_activation_not_focused
            )
        )
    )
    val hintTextColor =
        ColorStateList.valueOf(
            ContextCompat.getColor(
                context,
                R.color.hs_beacon_default_hint_text
            )
        )
    setHintTextColor(hintTextColor)
    setDefaultHintTextColor(hintTextColor)
}

/**
 * colors and errorRes are used only when the error is cleared, through initTextInputState. In
 * error mode the end icon is the fixed error drawable and the box takes the error background. The
 * stroke and the floating hint switch with focus between the two error colors, while the resting
 * hint keeps the focused error color.
 */
internal fun TextInputLayout.showTextInputError(
    showError: Boolean,
    colors: BeaconColors,
    errorRes: Int?
) {
    if (showError) {
        setEndIconMode(-1)
        setEndIconDrawable(context.getDrawable(R.drawable.hs_beacon_ic_text_input_error))
        setBoxBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.hs_beacon_input_field_error_bg
            )
        )
        val boxStrokeErrorColor =
            ContextCompat.getColor(
                context,
                R.color.hs_beacon_input_field_error_activation
            )
        setBoxStrokeColor(boxStrokeErrorColor)
        val strokeColor =
            createFocusedColorStateList(
                boxStrokeErrorColor,
                ContextCompat.getColor(
                    context,
                    R.color.hs_beacon_input_field_error_activation_not_focused
                )
            )
        setBoxStrokeColorStateList(strokeColor)
        setHintTextColor(strokeColor)
        setDefaultHintTextColor(ColorStateList.valueOf(boxStrokeErrorColor))
    } else {
        initTextInputState(colors, errorRes)
    }
}

/**
 * Uses the system display density rather than the view's context and truncates toward zero. For
 * example, 5 dp at density 1.5 gives 7.5, so 7 px.
 */
fun Int.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Truncates the same way, so a round trip can lose a unit: 5 dp becomes 7 px, and 7 px becomes 4
 * dp at density 1.5.
 */
fun Int.pxToDp(): Int = (this / Resources.getSystem().displayMetrics.density).toInt()

/**
 * Flag 0 puts no limit on hiding, so the keyboard hides even if it was shown explicitly. The
 * view's window token is needed to target the right window.
 */
internal fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Replaces any existing focus change listener with a FocusChangeWrapper around runAction.
 */
internal fun EditText.setOnFocusAction(runAction: (Boolean) -> Unit) {
    onFocusChangeListener = FocusChangeWrapper(runAction)
}

internal fun TextView.applyReducedAlphaTextColor(beaconColors: BeaconColors) {
    // Alpha 180 of 255 is about 71% opacity, and the text color's RGB is kept.
    setTextColor(androidx.core.graphics.ColorUtils.setAlphaComponent(beaconColors.textColor(), 180))
}

internal fun View.setInvisible() {
    visibility = View.INVISIBLE
}

// Uses the first color while focused and the second one otherwise
private fun createFocusedColorStateList(focusedColor: Int, default: Int): ColorStateList {
    // ColorStateList picks the first matching entry, and the empty set matches every state, so it
    // must come after state_focused.
    val states =
        arrayOf(
            intArrayOf(android.R.attr.state_focused),
            intArrayOf()
        )
    val colors = intArrayOf(focusedColor, default)
    return ColorStateList(states, colors)
}

internal fun View.hideView() {
    visibility = View.GONE
}

/**
 * Fades this view in from zero alpha while fading hiding out from its current alpha, with the same
 * delay and duration for both. Clearing this view's listener stops an earlier end action from
 * running. ViewVisibilityAction decides the outgoing view's final visibility.
 */
internal fun View.crossfadeViews(
    hiding: View,
    invisibleOnly: Boolean,
    startDelay: Long
) {
    val fadeDuration: Long = context.resources.getInteger(
        android.R.integer.config_shortAnimTime
    ).toLong()
    alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setStartDelay(startDelay).setDuration(fadeDuration).setListener(null)
    hiding
        .animate().alpha(0f).setStartDelay(startDelay).setDuration(fadeDuration)
        .setListener(
            CallbackAnimatorListener(
                ViewVisibilityAction(invisibleOnly, hiding)
            )
        )
}

/**
 * Each call adds another DebouncedTextWatcher for isTyping, and the watcher is not returned.
 */
internal fun EditText.addTypingListener(
    typingPeriod: Long,
    isTyping: (Boolean) -> Unit
) = addTextChangedListener(
    DebouncedTextWatcher(isTyping, typingPeriod)
)

/**
 * When create returns null, the image is cleared and nothing starts. With keepAnimating, the
 * restart callback is registered before start, so it is in place when the first run ends.
 */
internal fun ImageView.startVectorAnimation(
    resId: Int,
    keepAnimating: Boolean
) {
    val vectorDrawable = AnimatedVectorDrawableCompat.create(context, resId)?.also {
        if (keepAnimating) {
            it.registerAnimationCallback(RestartingAnimationCallback(it, this))
        }
    }
    setImageDrawable(vectorDrawable)
    vectorDrawable?.start()
}

/**
 * Tints only the indeterminate drawable, so the determinate progress colors stay as they were.
 */
internal fun ProgressBar.applyBeaconProgressColor(
    beaconColors: BeaconColors
) {
    indeterminateTintList = ColorStateList.valueOf(beaconColors.primaryColor())
}

internal fun TextView.applyBeaconTextColor(beaconColors: BeaconColors) {
    setTextColor(beaconColors.textColor())
}

/**
 * Copies the text into a SpannableStringBuilder and replaces each URLSpan with a UrlClickableSpan
 * over the same range, carrying onUrlClick. LinkMovementMethod is what lets these spans receive
 * clicks. Text without URLSpans is set back unchanged.
 */
internal fun TextView.handleUrlClicks(onUrlClick: ((url: String) -> Unit)?) {
    val spannable = SpannableStringBuilder.valueOf(text)
    val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
    spans.forEach {
        val clickableSpan = UrlClickableSpan(it, onUrlClick)
        // The new span is added before the old one is removed because its start and end are read
        // from the old span.
        spannable.setSpan(clickableSpan, spannable.getSpanStart(it), spannable.getSpanEnd(it), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        spannable.removeSpan(it)
    }
    text = spannable
    movementMethod = LinkMovementMethod.getInstance()
}

/**
 * Every edge glow the RecyclerView creates from now on gets the primary color read at creation
 * time.
 */
internal fun RecyclerView.applyBeaconEdgeEffectColor(beaconColors: BeaconColors) {
    edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
        override fun createEdgeEffect(parent: RecyclerView, direction: Int): EdgeEffect {
            val effect = EdgeEffect(parent.context)
            effect.color = beaconColors.primaryColor()
            return effect
        }
    }
}

/**
 * Sets GONE like hideView and leaves alpha as it is.
 */
internal fun View.hide() {
    visibility = View.GONE
}

/**
 * Sets INVISIBLE like setInvisible, so the view keeps its layout space.
 */
internal fun View.invisible() {
    visibility = View.INVISIBLE
}
