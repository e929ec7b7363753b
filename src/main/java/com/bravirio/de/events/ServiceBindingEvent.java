/*
 * Event carrying a SipService.ActiveCall reference in a public, non-final field named binding.
 */
package com.bravirio.de.events;

import com.bravirio.de.services.SipService;

public class ServiceBindingEvent {
    public SipService.ActiveCall binding;

    public ServiceBindingEvent(SipService.ActiveCall binding) {
        this.binding = binding;
    }
}
