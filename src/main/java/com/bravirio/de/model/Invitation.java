/*
 * Records who an invitation went to and when, both as strings. invitedId stays unset until
 * setInvitedId is called, so getInvitedId returns null before then.
 */
package com.bravirio.de.model;

public class Invitation {
    private String sentTo, createdAt;
    private String invitedId;

    public Invitation(String sentTo, String createdAt) {
        this.sentTo = sentTo;
        this.createdAt = createdAt;
    }

    public String getCreatedAt() { return createdAt; }
    public String getInvitedId() { return invitedId; }
    public String getSentTo() { return sentTo; }
    public void setInvitedId(String invitedId) { this.invitedId = invitedId; }
}
