/*
 * Asks the API whether the logged-in user is a known customer, stores the inverse as a not-found
 * flag and returns true only on a match.
 */
package com.melvinia.beacon.internal.domain.usecase

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.ApiClient
import timber.log.Timber

internal class IdentifyCustomerUseCase(
  private val datastore: BeaconDatastore,
  private val apiClient: ApiClient
) {

  suspend operator fun invoke(): Boolean {
    if (!datastore.isUserLoggedIn()) return false
    if (!datastore.shouldIdentifyCustomer()) return false

    val user = datastore.getUser()

    return try {
      val response = apiClient.fetchCustomerStatus(user)
      datastore.setCustomerNotFound(!response.customerExists())
      response.customerExists()
    } catch (e: RuntimeException) {
      Timber.e(e, "Error updating Identify Customer")
      false
    }
  }
}
