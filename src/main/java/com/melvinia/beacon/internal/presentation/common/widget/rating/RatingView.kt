/*
 * Shows a rating bar with a positive and a negative button, each paired with a Lottie animation
 * that a RatingAnimation plays in segments. A touch listener on each button maps press, hold, drag
 * and release onto that animation, and the animation's callbacks fade the buttons out and back in.
 * show() must run before any rating completes, because it supplies the docsOnly flag and click
 * handlers that the negative escalation reads. dismiss() records a pending dismissal while an
 * animation is playing, and the animation-end callbacks carry it out once playback finishes.
 */
package com.melvinia.beacon.internal.presentation.common.widget.rating

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.Button
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.views.crossfadeViews
import com.melvinia.beacon.internal.presentation.extensions.views.fadeIn
import com.melvinia.beacon.internal.presentation.extensions.views.fadeOut
import com.melvinia.beacon.internal.presentation.extensions.views.hideView
import com.melvinia.beacon.internal.presentation.extensions.views.setThrottledClickListener
import com.melvinia.beacon.internal.presentation.extensions.views.showView
import com.melvinia.beacon.ui.R
import org.koin.core.inject
import kotlin.math.abs
import kotlin.math.round
import kotlin.properties.Delegates

@SuppressLint("ClickableViewAccessibility")
internal class RatingView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr),
  BaseContract {
  /**
   * Injected through Koin and only read in applyStrings, which runs after inflation.
   */
  private val stringResolver: StringResolver by inject()

  /**
   * Animation timings come from integer resources, read on first use and converted to Long for the
   * fade helpers.
   */
  private val thanksFeedbackAnimOutDelay by lazy {
    resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_out).toLong()
  }
  private val thanksFeedbackAnimOutDuration by lazy {
    resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_duration_out).toLong()
  }
  private val thanksFeedbackAnimInDelay by lazy {
    resources.getInteger(R.integer.hs_beacon_rating_feedback_thanks_delay_in).toLong()
  }
  /**
   * Multiplied by loopProgress on revert, so a button fades back in sooner the less its animation
   * had advanced; at progress 0.2 the delay is 0.2 / 0.4 = 0.5 of this value.
   */
  private val revertAnimInDelay by lazy {
    resources.getInteger(R.integer.hs_beacon_rating_revert_duration_in).toLong()
  }

  /**
   * Set together by dismiss() while animating and read by the onAnimationEnd callbacks; show()
   * clears the flag but leaves the callback in place.
   */
  private var shouldBeDismissed = false
  private var pendingDismissFinished: (() -> Unit)? = null
  /**
   * Kept so resetSelections can cancel fade-outs still running on the buttons.
   */
  private var negativeButtonAnimator: ViewPropertyAnimator? = null
  private var positiveButtonAnimator: ViewPropertyAnimator? = null
  /**
   * Both fail on read until show() assigns them, so the negative escalation depends on show()
   * having been called first.
   */
  private lateinit var clickHandlers: RatingViewClicks
  private var docsOnly: Boolean by Delegates.notNull()

  init {
    View.inflate(context, R.layout.hs_beacon_view_rating_bar, this)

    val positiveRatingAnimation = RatingAnimation(
      findViewById(R.id.positiveLottieRatingAnimation)
    ).apply {
      // Runs when a segment starts, at animated fraction 0, hiding the static button so only the
      // Lottie animation is visible.
      onAnimationStart = {
        positiveButtonAnimator = findViewById<ImageView>(R.id.btnPositiveRating).fadeOut(invisibleWhenDone = true)
      }

      // Receives the progress at the moment reverse playback began, as a fraction of the loop
      // start.
      onAnimationRevert = { loopProgress ->
        findViewById<ImageView>(R.id.btnPositiveRating).fadeIn(
          startDelay = (loopProgress * revertAnimInDelay).toLong()
        )
      }

      // A completed positive rating only finishes a deferred dismissal; it shows no escalation.
      onAnimationEnd = {
        if (shouldBeDismissed) {
          dismissInternal(pendingDismissFinished)
        }
      }
    }

    val negativeRatingAnimation = RatingAnimation(
      lottieAnimationView = findViewById(R.id.negativeLottieRatingAnimation)
    ).apply {
      onAnimationStart = {
        negativeButtonAnimator = findViewById<ImageView>(R.id.btnNegativeRating).fadeOut(invisibleWhenDone = true)
      }

      onAnimationRevert = { loopProgress ->
        findViewById<ImageView>(R.id.btnNegativeRating).fadeIn(
          startDelay = (loopProgress * revertAnimInDelay).toLong()
        )
      }

      onAnimationEnd = {
        // Dismissed first: the escalation hides the bar, and a hidden bar is not faded out, so
        // the caller's callback would not run.
        if (shouldBeDismissed) {
          dismissInternal(pendingDismissFinished)
        }
        showNegativeRatingEscalation()
      }
    }

    findViewById<ImageView>(R.id.btnPositiveRating)
      .setOnTouchListener(RatingAnimationOnTouchListener(positiveRatingAnimation))

    findViewById<ImageView>(R.id.btnNegativeRating)
      .setOnTouchListener(RatingAnimationOnTouchListener(negativeRatingAnimation))
  }

  /**
   * In docs-only mode the bar stays on screen. Otherwise a bottom dialog offers the search and
   * talk handlers, the bar is hidden at once, and it is hidden again when the dialog's closing
   * callback runs.
   */
  private fun showNegativeRatingEscalation() {
    if (!docsOnly) {
      RatingNegativeBottomDialog(context).show(
        onSearchClick = clickHandlers.onSearchClick,
        onTalkClick = clickHandlers.onTalkClick
      ) {
        hideView()
      }
      hideView()
    }
  }

  /**
   * Running Lottie and fade animations are stopped first; visibility and alpha are then restored,
   * because earlier fades leave alpha and visibility changed.
   */
  fun resetSelections() {
    findViewById<LottieAnimationView>(R.id.positiveLottieRatingAnimation).cancelAnimation()
    findViewById<LottieAnimationView>(R.id.negativeLottieRatingAnimation).cancelAnimation()
    negativeButtonAnimator?.cancel()
    positiveButtonAnimator?.cancel()

    findViewById<Group>(R.id.ratingViewContent).showView()
    findViewById<ImageView>(R.id.btnPositiveRating).showView()
    findViewById<ImageView>(R.id.btnNegativeRating).showView()
    findViewById<View>(R.id.escalationFeedbackThanks).hideView()

    alpha = 1f
    findViewById<Group>(R.id.ratingViewContent).alpha = 1f
    findViewById<View>(R.id.escalationFeedbackThanks).alpha = 1f
  }

  private fun applyStrings() {
    findViewById<TextView>(R.id.ratingBarText).text = stringResolver.ratingBarText()
    findViewById<Button>(R.id.hs_beacon_feedbackText).text = stringResolver.feedbackButtonText()
  }

  /**
   * Fades the whole bar out after the thanks delay and passes the caller's callback through as the
   * fade's end action.
   */
  private fun dismissInternal(onDismissFinished: (() -> Unit)? = null) {
    fadeOut(
      duration = thanksFeedbackAnimOutDuration,
      startDelay = thanksFeedbackAnimOutDelay,
      action = onDismissFinished
    )
  }

  private fun isAnimating() =
    findViewById<LottieAnimationView>(R.id.positiveLottieRatingAnimation).isAnimating ||
        findViewById<LottieAnimationView>(R.id.negativeLottieRatingAnimation).isAnimating

  /**
   * Touches on the empty space are forwarded, so the article underneath still scrolls and
   * responds.
   */
  fun bindToArticleContainer(container: ViewGroup) {
    // Touches on the animation space are passed on to the article container
    findViewById<Space>(R.id.animationSpace)
      .setOnTouchListener { _, event -> container.dispatchTouchEvent(event) }
  }

  fun dismiss(onDismissFinished: () -> Unit) {
    // While an animation is playing, dismissal is deferred until that animation's end
    // callback.
    if (isAnimating()) {
      pendingDismissFinished = onDismissFinished
      shouldBeDismissed = true
    } else dismissInternal(onDismissFinished)
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    applyStrings()
  }

  /**
   * Click listeners are replaced on every call, so each show uses the newest handlers.
   */
  fun show(docsOnly: Boolean, clickHandlers: RatingViewClicks) {
    this.docsOnly = docsOnly
    this.clickHandlers = clickHandlers

    shouldBeDismissed = false
    resetSelections()

    findViewById<ImageView>(R.id.btnPositiveRating).setThrottledClickListener {
      clickHandlers.positiveClick(it)
    }

    findViewById<ImageView>(R.id.btnNegativeRating).setThrottledClickListener {
      clickHandlers.negativeClick(it)
    }

    showView()
  }

  /**
   * The thanks view crossfades in over the rating content after a delay; the content is kept
   * invisible rather than removed, and the view is returned for chaining.
   */
  fun showThanksForFeedback(): RatingView {
    findViewById<View>(R.id.escalationFeedbackThanks)
      .crossfadeViews(
        findViewById(R.id.ratingViewContent),
        invisibleOnly = true,
        startDelay = thanksFeedbackAnimInDelay
      )
    return this
  }

  /**
   * Turns raw touches into animation commands: a hold of 400 plays up to the loop, a release
   * completes the rating, and a drag or cancel reverses it.
   */
  private class RatingAnimationOnTouchListener(
    private val animation: RatingAnimation
  ) : OnTouchListener {
    private val handler = Handler()

    private var startX: Float = 0f
    private var startY: Float = 0f

    private var performClick: Boolean = false
    private var isLongPress = false
    private var reverseEnabled = false

    companion object {
      /**
       * Measured in the MotionEvent coordinate units; a press at x=10 dragged to x=115 moves 105,
       * which reverses the animation.
       */
      private const val MOVE_THRESHOLD = 100
      private const val LONG_CLICK_DURATION: Long = 400
    }

    /**
     * Every action is consumed so the gesture keeps arriving here, and clicks are raised manually
     * through performClick on release.
     */
    override fun onTouch(v: View, event: MotionEvent) = when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        startX = event.x
        startY = event.y

        setLongPress(true)
        performClick = true

        // The runnable is not removed on release; the isLongPress check turns it into a no-op if
        // the finger has already lifted.
        handler.postDelayed(
          {
            if (isLongPress) {
              reverseEnabled = true
              animation.longPressed()
            }
          },
          LONG_CLICK_DURATION
        )
        true
      }

      MotionEvent.ACTION_UP -> {
        setLongPress(false)

        // A drag or cancel clears performClick, so a release after one neither completes the
        // animation nor clicks.
        if (performClick) {
          animation.complete()
          v.performClick()
        }
        true
      }

      MotionEvent.ACTION_MOVE -> {
        val stopAnimation = abs(event.x - startX) >= MOVE_THRESHOLD ||
          abs(event.y - startY) >= MOVE_THRESHOLD
        if (stopAnimation) {
          reverseAnimation()
        }
        true
      }

      MotionEvent.ACTION_CANCEL -> {
        reverseAnimation()
        true
      }

      else -> true
    }

    /**
     * Reverses only if a long press has started the animation; a quick tap that is dragged away
     * only cancels the click.
     */
    private fun reverseAnimation() {
      performClick = false
      setLongPress(false)

      if (reverseEnabled) {
        reverseEnabled = false
        animation.reverse()
      }
    }

    /**
     * Looping follows the finger: it is enabled on press and disabled on release, drag or cancel.
     */
    private fun setLongPress(value: Boolean) {
      isLongPress = value
      animation.shouldLoop = value
    }
  }

  /**
   * Plays one Lottie view in segments: from 0 to the loop start, a back-and-forth loop, from the
   * current point to the end, or back to 0.
   */
  internal class RatingAnimation(
    private val lottieAnimationView: LottieAnimationView
  ) {
    companion object {
      private const val MIN_PROGRESS = 0f
      private const val MAX_PROGRESS = 1f
      /**
       * Progress range ping-ponged while the button is held.
       */
      private val LOOP_SECTION = 0.4f..0.55f
    }

    private var notifiedRevert: Boolean = false

    val progress: Float
      get() = lottieAnimationView.progress

    val loopProgress: Float
      get() = progress / LOOP_SECTION.start

    val isReverse: Boolean
      get() = lottieAnimationView.speed < 0

    /**
     * Completes the playback of the animation until the end, if it wasn't already at its end.
     */
    fun complete() {
      lottieAnimationView.run {
        repeatCount = 0
        speed = 1f
        // Plays forward from wherever the animation stands, so a tap mid-loop continues to the end
        // instead of restarting.
        setMinAndMaxProgress(progress, MAX_PROGRESS)
        playAnimation()
      }
    }

    /**
     * Checks if the animation has been completed planing until the end.
     */
    fun hasEnded(): Boolean {
      // Only forward playback that rests at progress 1 counts as finished; a reverse that stops
      // elsewhere does not.
      return !isReverse && lottieAnimationView.progress == MAX_PROGRESS
    }

    /**
     * Plays the animation from the beginning up to the start of the loop section.
     */
    fun longPressed() {
      lottieAnimationView.run {
        repeatCount = 0
        speed = 1f
        setMinAndMaxProgress(MIN_PROGRESS, LOOP_SECTION.start)
        playAnimation()
      }
    }

    /**
     * Loops a specific section of the animation back and forth while it should loop.
     */
    fun loop() {
      // The update listener calls this on many frames, so the INFINITE check keeps a running loop
      // from restarting.
      if (!shouldLoop || lottieAnimationView.repeatCount == LottieDrawable.INFINITE) return

      lottieAnimationView.run {
        repeatMode = LottieDrawable.REVERSE
        repeatCount = LottieDrawable.INFINITE
        speed = 1f
        setMinAndMaxProgress(LOOP_SECTION.start, LOOP_SECTION.endInclusive)
        playAnimation()
      }
    }

    /**
     * Triggers the reverse-play of the current animation until the initial section
     * of the animation.
     */
    fun reverse() {
      lottieAnimationView.run {
        repeatCount = 0
        speed = -1f
        // Negative speed with a range ending at the current progress plays back down to 0.
        setMinAndMaxProgress(MIN_PROGRESS, progress)
        playAnimation()
      }
    }

    /*
     * Events (callbacks) to listen/react/start/stop/perform animations while playing /
     * reverting the animation.
     * onAnimationRevert is called only once per revert.
     */
    var onAnimationStart: (() -> Unit) = {}
    var onAnimationRevert: ((Float) -> Unit) = {}
    var onAnimationEnd: (() -> Unit) = {}
    var shouldLoop: Boolean = false

    /**
     * Progress is rounded to two decimals so the equality check with the loop start can match;
     * 0.3996 becomes round(39.96) / 100 = 0.4.
     */
    init {
      lottieAnimationView.addAnimatorUpdateListener { animatorValue ->
        val currentProgress =
          round(lottieAnimationView.progress * 100) / 100f

        when (animatorValue.animatedFraction) {
          0f -> {
            notifiedRevert = false
            onAnimationStart()
          }
          // Fraction 1 also occurs when the long-press segment reaches 0.4 and when a reverse
          // reaches 0, so hasEnded admits only a forward finish at 1.
          1f -> if (hasEnded()) {
            onAnimationEnd()
          }
          else -> if (shouldLoop) {
            if (currentProgress == LOOP_SECTION.start) loop()
          } else {
            // The flag is cleared at each segment start, so the revert callback fires once per
            // reverse.
            if (isReverse && !notifiedRevert) {
              notifiedRevert = true
              val loopProgress = progress / LOOP_SECTION.start
              onAnimationRevert(loopProgress)
            }
          }
        }
      }
    }
  }

  data class RatingViewClicks(
    val positiveClick: (View) -> Unit,
    val negativeClick: (View) -> Unit,
    val onSearchClick: (View) -> Unit,
    val onTalkClick: (View) -> Unit
  )
}
