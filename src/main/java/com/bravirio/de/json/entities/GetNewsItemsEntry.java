/*
 * Maps one news item: its text, an action with its label, and image and video links, each string
 * null when its key is absent; unknown keys are skipped.
 */
package com.bravirio.de.json.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One news item; date is an ISO date, expires_in a count of seconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetNewsItemsEntry {
    @JsonProperty("id") private int id;
    @JsonProperty("date") private String date;
    /**
     * An int count of seconds, so 3600 means one hour; the value is relative and needs a start
     * point, such as the item date, to give an end time.
     */
    @JsonProperty("expires_in") private int expiresIn;
    @JsonProperty("subject") private String subject;
    @JsonProperty("body") private String body;
    /**
     * action and action_text are read separately, so one may be present without the other, and
     * callers check each.
     */
    @JsonProperty("action") private String action;
    @JsonProperty("action_text") private String actionText;
    /**
     * image_url and image_text are paired the same way as the action fields.
     */
    @JsonProperty("image_url") private String imageUrl;
    @JsonProperty("image_text") private String imageText;
    @JsonProperty("video_url") private String videoUrl;

    @JsonIgnore
    public int getId() {
        return id;
    }

    @JsonIgnore
    public String getDate() {
        return date;
    }

    @JsonIgnore
    public int getExpiresIn() {
        return expiresIn;
    }

    @JsonIgnore
    public String getSubject() {
        return subject;
    }

    @JsonIgnore
    public String getBody() {
        return body;
    }

    @JsonIgnore
    public String getAction() {
        return action;
    }

    @JsonIgnore
    public String getActionText() {
        return actionText;
    }

    @JsonIgnore
    public String getImageUrl() {
        return imageUrl;
    }

    @JsonIgnore
    public String getImageText() {
        return imageText;
    }

    @JsonIgnore
    public String getVideoUrl() {
        return videoUrl;
    }
}
