package com.bravirio.de.model;

/**
 * One news item as stored in table_newsfeed; dates are in seconds.
 */
public class Newsfeed {
    public int itemId;
    public long date;
    public long receiveDate;
    /**
     * Seconds after receiveDate at which the item's countdown ends; 0 for none.
     */
    public int expiresIn;
    public String subject;
    public String body;
    public String mediaImage;
    public String mediaText;
    public String mediaVideo;
    public String actionType;
    public String actionText;
    public String gaPn;
    public String gaEc;
    public String gaEa;
    public String gaEl;
    public long gaEv;
}
