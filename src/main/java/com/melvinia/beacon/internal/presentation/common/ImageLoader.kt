/*
 * Each call builds a fresh Glide request bound to the held ImageView and attaches a listener that
 * maps Glide's ready and failed callbacks onto the optional lambdas. onStart runs synchronously
 * before the request is queued. The Uri and url methods only forward to load or loadWithFallback,
 * and the Uri ones pass no error or start callback.
 */
package com.melvinia.beacon.internal.presentation.common

import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Loads an image into one ImageView with Glide and reports start, success and failure.
 * loadWithFallback shows the placeholder art when the image cannot be had.
 */
internal class ImageLoader(private val imageView: ImageView) {

    fun load(uri: Any, onSuccess: (() -> Unit)? = null, onError: (() -> Unit)? = null, onStart: (() -> Unit)? = null) {
        onStart?.invoke()
        request(uri, onSuccess, onError).into(imageView)
    }

    fun loadWithFallback(uri: Any, onSuccess: (() -> Unit)? = null, onError: (() -> Unit)? = null, onStart: (() -> Unit)? = null) {
        onStart?.invoke()
        // The fallback drawable appears only when the load fails, and onError still runs alongside
        // it.
        request(uri, onSuccess, onError).error(com.melvinia.beacon.ui.R.drawable.hs_beacon_chatui_image_fallback).into(imageView)
    }

    fun loadUri(uri: Uri, onSuccess: (() -> Unit)? = null) = load(uri, onSuccess)

    fun loadUriWithFallback(uri: Uri, onSuccess: (() -> Unit)? = null) = loadWithFallback(uri, onSuccess)

    fun loadUrl(url: String, onSuccess: (() -> Unit)?, onError: (() -> Unit)?, onStart: (() -> Unit)?) =
        load(url, onSuccess, onError, onStart)

    fun loadUrlWithFallback(url: String, onSuccess: (() -> Unit)?, onError: (() -> Unit)?, onStart: (() -> Unit)?) =
        loadWithFallback(url, onSuccess, onError, onStart)

    private fun request(uri: Any, onSuccess: (() -> Unit)?, onError: (() -> Unit)?): RequestBuilder<Drawable> =
        Glide.with(imageView).load(uri).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                onError?.invoke()
                // Returning false keeps Glide's own failure handling, so an error drawable set on
                // the request is still shown.
                return false
            }

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                onSuccess?.invoke()
                // False leaves Glide to put the drawable into the ImageView; true would claim the
                // listener had done it.
                return false
            }
        })
}
