/*
 * Lists the stored invitations in a RecyclerView. The constructor creates the list, and onCreate
 * gives it to a HistoryAdapter. onCreate then adds InviteManager's freshly parsed invites and
 * calls notifyDataSetChanged so the adapter redraws. The only click handled is the back arrow,
 * which finishes the activity.
 */
package com.bravirio.de.gui.fragments.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravirio.de.gui.fragments.adapters.HistoryAdapter;
import com.bravirio.de.gui.fragments.invite.InviteManager;
import com.bravirio.de.model.Invitation;
import com.bravirio.de.sip.R;

import java.util.ArrayList;

public class InviteFriendsHistoryActivity extends AppCompatActivity implements View.OnClickListener {

    // Invitation data
    private ArrayList<Invitation> invites;

    //Views
    private RecyclerView historyRecycler;
    private ImageView prevButton;

    //Adapter
    private HistoryAdapter historyAdapter;

    /**
     * The list is created here so that it already exists when onCreate builds the adapter with it.
     */
    public InviteFriendsHistoryActivity() {
        this.invites = new ArrayList<>();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.history_invite_prev:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends_history);
        historyRecycler = (RecyclerView) findViewById(R.id.friend_history_recyclerview);

        prevButton = (ImageView) findViewById(R.id.history_invite_prev);

        historyAdapter = new HistoryAdapter(InviteFriendsHistoryActivity.this, invites);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        historyRecycler.setLayoutManager(layoutManager);
        historyRecycler.setItemAnimator(new DefaultItemAnimator());
        historyRecycler.setAdapter(historyAdapter);

        // The invites are added after the adapter is attached, which is why notifyDataSetChanged
        // follows. InviteManager.getInstance builds a new manager, so this list reflects
        // pendingNumber as it is when the screen opens.
        invites.addAll(InviteManager.getInstance().getInvites());

        historyAdapter.notifyDataSetChanged();

        prevButton.setOnClickListener(this);
    }


}
