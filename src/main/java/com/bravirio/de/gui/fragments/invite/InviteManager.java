/*
 * Parses the invitation JSON kept in AppPreferences.pendingNumber into Invitation objects and an
 * inviter bonus string. getInstance builds a new manager on each call, so the constructor parses
 * the current pendingNumber every time and callers see the latest stored response.
 */
package com.bravirio.de.gui.fragments.invite;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.model.Invitation;
import com.bravirio.de.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class where the parsed invitations data is stored.
 */

public class InviteManager {

    private static InviteManager instance;
    private ArrayList<Invitation> invites;

    private String inviterBonus;

    private InviteManager() {
        invites = new ArrayList<>();
        try {
            // If pendingNumber is not valid JSON, the exception is printed, invites stays empty
            // and inviterBonus stays null, and InviteFriendsActivity then shows a bonus of 5.0.
            JSONObject object = new JSONObject(AppPreferences.pendingNumber);

            // Parsing of the direct invites
            parseDirectInvites(object);

            // Parsing of the inviter bonus
            inviterBonus = object.getString("inviter_bonus");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static InviteManager getInstance() {
        instance = new InviteManager();
        return instance;
    }

    private void parseDirectInvites(JSONObject object) {
        try {
            // parseDirectInvites catches its own exception, so a missing direct_invites array
            // leaves the list empty but still lets the constructor read the bonus.
            JSONArray invitesArray = object.getJSONArray("direct_invites");
            if (invitesArray.length() > 0) {
                for (int i = 0; i < invitesArray.length(); i++) {
                    // A missing key in any entry throws out of the loop, so entries before it stay
                    // in the list and the rest are dropped. created_at is reformatted by
                    // AppUtils.formatMessageTime before it is stored.
                    JSONObject jsonObject = invitesArray.getJSONObject(i);
                    String sentTo = jsonObject.getString("sent_to");
                    String date = jsonObject.getString("created_at");
                    String id = jsonObject.getString("id");
                    jsonObject.getString("bravirio_user_id");
                    Invitation invitation = new Invitation(sentTo, AppUtils.formatMessageTime(date));
                    invitation.setInvitedId(id);
                    invites.add(invitation);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Invitation> getInvites() {
        return invites;
    }

    public String getInviterBonus() {
        return inviterBonus;
    }
}
