/*
 * Shows initials at once, then lets Glide swap in a circle-cropped photo. One InitialsDrawable
 * serves as the initial image, the placeholder and the error image. The name-based overload
 * derives initials and calls the url-based one, which always calls renderInitials first.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.melvinia.beacon.internal.presentation.extensions.initials
import com.melvinia.beacon.ui.R

/**
 * A round avatar: the person's photo when there is one, their initials drawn on a plain circle
 * otherwise.
 */
internal class AvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    /**
     * One instance per view; later initials change it in place.
     */
    private val initialsDrawable = InitialsDrawable(context)

    fun renderInitials(initials: String) {
        // Cancels any earlier photo load so a late result cannot cover the new initials.
        Glide.with(this).clear(this)
        initialsDrawable.initials = initials
        setImageDrawable(initialsDrawable)
    }

    fun renderAvatarOrInitials(avatarUrl: String?, initials: String) {
        renderInitials(initials)
        // A null or empty url leaves the initials showing.
        if (!avatarUrl.isNullOrEmpty()) {
            scaleType = ImageView.ScaleType.CENTER_CROP
            Glide.with(this).load(avatarUrl).transform(CircleCrop()).placeholder(initialsDrawable)
                .error(initialsDrawable).into(this)
        }
    }

    /**
     * The same from a name, whose initials are drawn.
     */
    @JvmName("renderNameOrAvatar")
    fun renderAvatarOrInitials(name: String?, photoUrl: String?) {
        // A null name gives empty initials, so only the plain circle is drawn.
        renderAvatarOrInitials(photoUrl, name.orEmpty().initials())
    }

    /**
     * The initials in white on the avatar colour.
     */
    private class InitialsDrawable(context: Context) : android.graphics.drawable.Drawable() {
        var initials: String = ""
            set(value) {
                field = value
                invalidateSelf()
            }
        private val circle = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = androidx.core.content.ContextCompat.getColor(context, R.color.hs_beacon_chatui_avatar)
        }
        private val text = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            textAlign = android.graphics.Paint.Align.CENTER
        }

        override fun draw(canvas: android.graphics.Canvas) {
            // Half the shorter side keeps the circle inside non-square bounds; 100 by 80 px gives
            // radius 40.
            val r = minOf(bounds.width(), bounds.height()) / 2f
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), r, circle)
            text.textSize = r * 0.8f
            // ascent is negative, so subtracting half of descent plus ascent centres the glyphs.
            // For example, ascent -30 and descent 8 lower the baseline by 11.
            canvas.drawText(initials, bounds.exactCenterX(), bounds.exactCenterY() - (text.descent() + text.ascent()) / 2, text)
        }

        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: android.graphics.ColorFilter?) {}
        /**
         * TRANSLUCENT because the corners outside the circle stay transparent.
         */
        @Suppress("OVERRIDE_DEPRECATION")
        override fun getOpacity() = android.graphics.PixelFormat.TRANSLUCENT
    }
}
