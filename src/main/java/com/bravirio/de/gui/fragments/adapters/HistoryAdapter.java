/*
 * Lists sent invitations, showing each row's recipient and creation time, and lets the user resend
 * one. The adapter works directly on the caller's list rather than a copy. A resend click starts a
 * ResendInviteTask for that row's invited id, and the returned status decides what happens next.
 * Status 200 starts an InviteListTask, and when it finishes the shared list is refilled from
 * InviteManager and redrawn. Status 403 or 409 opens a NetworkDialog with a matching message, and
 * any other status is ignored.
 */
package com.bravirio.de.gui.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.gui.dialogs.NetworkDialog;
import com.bravirio.de.gui.fragments.invite.InviteManager;
import com.bravirio.de.model.Invitation;
import com.bravirio.de.tasks2.InviteListTask;
import com.bravirio.de.tasks2.ResendInviteTask;
import com.bravirio.de.sip.R;

import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter {

    /**
     * This is the caller's own list. A successful resend clears and refills it in place, so the
     * caller sees the new contents too.
     */
    private ArrayList<Invitation> invitations;
    private Context context;

    public HistoryAdapter(Context c, ArrayList<Invitation> invitations) {
        this.invitations = invitations;
        this.context = c;
    }

    @Override
    public int getItemCount() {
        return invitations.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int i) {
        HistoryViewHolder holder = (HistoryViewHolder) viewholder;
        // The recipient and creation time are shown exactly as the Invitation returns them, with
        // no formatting.
        String sentTo = invitations.get(i).getSentTo();
        holder.sentToView.setText(sentTo);
        String created = invitations.get(i).getCreatedAt();
        holder.createdView.setText(created);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_recycler_view_child, viewGroup, false);
        HistoryViewHolder p = new HistoryViewHolder(v);
        return p;
    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView sentToView;
        private TextView createdView;
        private Button resendButton;

        public HistoryViewHolder(View rootView) {
            super(rootView);
            sentToView = (TextView) rootView.findViewById(R.id.friend_history_sent_to);
            createdView = (TextView) rootView.findViewById(R.id.friend_history_created);

            resendButton = (Button) rootView.findViewById(R.id.btn_history_resend);
            // Only the resend button reacts to clicks; the row itself has no click listener.
            resendButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // The result is handled when the task ends, on the UI thread, so the click does not
            // wait for the request. It must be a numeric status string, because a
            // NumberFormatException from Integer.valueOf is not caught here.
            new ResendInviteTask(context, invitations.get(getAdapterPosition()).getInvitedId()) {
                @Override
                protected void onPostExecute(String result) {
                    handleResendResult(Integer.valueOf(result));
                }
            }.execute();
        }

        private void handleResendResult(int result) {

            switch (result) {
                case 200:

                    // The refreshed rows are read from InviteManager.getInstance().getInvites(),
                    // not parsed from the task's result string, which is only stored in
                    // AppPreferences.pendingNumber.
                    new InviteListTask(context) {
                        @Override
                        protected void onPostExecute(String resultString) {
                            AppPreferences.pendingNumber = resultString;
                            // The list is cleared and refilled before notifyDataSetChanged, so the
                            // redraw sees only the new invitations.
                            invitations.clear();
                            invitations.addAll(InviteManager.getInstance().getInvites());
                            notifyDataSetChanged();
                        }
                    }.execute();

                    break;

                case 403:
                    // Status 403 shows the kInvitationDisabled message in a dialog that is built
                    // and then shown.
                    NetworkDialog dialog_limit = new NetworkDialog(context, context.getResources().getString(R.string.kInvitationDisabled));
                    dialog_limit.build();
                    dialog_limit.show();
                    break;

                case 409:
                    // Status 409 shows the kInvitationToSoon message the same way.
                    NetworkDialog dialog_limit_reached = new NetworkDialog(context, context.getResources().getString(R.string.kInvitationToSoon));
                    dialog_limit_reached.build();
                    dialog_limit_reached.show();
                    break;

                // Any other status, including success codes other than 200, does nothing and gives
                // the user no feedback.
                default:
                    break;
            }

        }
    }
}
