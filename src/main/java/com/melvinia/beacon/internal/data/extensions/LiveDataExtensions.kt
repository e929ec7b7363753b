/*
 * Holds a LiveData extension that relays a source through a MediatorLiveData and drops values
 * equal to the last one relayed.
 */
package com.melvinia.beacon.internal.data.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import timber.log.Timber

/**
 * Exposes a [LiveData] that will only emit distinct values.
 * It uses a simple equals check to determine distinction.
 */
internal fun <T> LiveData<T>.getDistinct(): LiveData<T> {
    val distinctLiveData = MediatorLiveData<T>()

    distinctLiveData.addSource(this, object : Observer<T> {
        private var initialized = false
        // Compared with equals against each new value; it starts as null, so initialized is what
        // lets a first null value through.
        private var lastObj: T? = null

        override fun onChanged(obj: T?) {
            if (!initialized) {
                initialized = true
                lastObj = obj
                // Values go out with postValue, so they reach observers later on the main thread,
                // and several posts before then collapse into the last one.
                distinctLiveData.postValue(obj)
            } else if ((obj == null && lastObj != null) || obj != lastObj) {
                lastObj = obj
                distinctLiveData.postValue(lastObj)
            } else {
                Timber.d("emission ignored as it's either null or equal to last obj")
            }
        }
    })

    return distinctLiveData
}
