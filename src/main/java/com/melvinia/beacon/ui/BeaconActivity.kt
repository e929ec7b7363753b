package com.melvinia.beacon.ui

import android.app.Activity
import android.os.Bundle
import com.melvinia.beacon.a
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity

/**
 * The SDK's entry from the host app: starts the SDK with what the app configured and opens its
 * home screen.
 */
class BeaconActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        a.start(this)
        startActivity(HomeActivity.createIntent(this))
        finish()
    }
}
