package com.bravirio.de.network;

import com.bravirio.de.api.request.AccountAvailabilityBuilder;

/**
 * Holds the builder the registration form uses for its availability checks; it is an
 * AccountAvailabilityBuilder, so it goes into the same lists and through AccountAvailabilityTask.
 */
public class CustomAccountInfoRequest {

    public static class CustomAccountRequestBuilder extends AccountAvailabilityBuilder {
    }
}
