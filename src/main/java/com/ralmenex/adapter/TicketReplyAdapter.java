/*
 * Shows a ticket conversation as chat bubbles, one MessageInfo per row. The isRead flag of each
 * message chooses the side. True gives a white bubble on the send background, pushed right; false
 * gives a black one on the received background, pushed left. The date is aligned to match.
 */
package com.ralmenex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmenex.R;
import com.ralmenex.model.MessageInfo;

import java.util.List;

public class TicketReplyAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference, in display order; row position maps directly to list index.
     */
    private List<MessageInfo> replies;
    private Context context;

    public class TicketReplyViewHolder extends RecyclerView.ViewHolder {
        public TextView dateText;
        public TextView messageText;
        LinearLayout chatLayout;

        public TicketReplyViewHolder(View view) {
            super(view);
            dateText = (TextView) view.findViewById(R.id.txtDate);
            messageText = (TextView) view.findViewById(R.id.txtMessage);
            chatLayout = (LinearLayout) view.findViewById(R.id.chatLayout);
        }
    }

    public TicketReplyAdapter(List<MessageInfo> replies, Context context) {
        this.replies = replies;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return replies.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public TicketReplyViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View ticketReplyView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_ticket_reply, parent, false);

        return new TicketReplyViewHolder(ticketReplyView);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((TicketReplyViewHolder) holder, position);
    }

    public void bindViewHolder(TicketReplyViewHolder holder, int position) {
        MessageInfo ticketReply = replies.get(position);
        holder.dateText.setText(ticketReply.getDate());
        // getSender supplies the bubble text and is parsed as HTML, so markup in it is rendered as
        // formatting instead of appearing as tags.
        holder.messageText.setText(Html.fromHtml(ticketReply.getSender()));

        // A new LayoutParams is made on every bind, so margins set for one message never carry
        // over into a recycled row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(     ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if(ticketReply.isRead()){
            // setMargins works in pixels: sent bubbles are inset 256 pixels from the left, and
            // received ones below are inset 256 from the right.
            params.setMargins(256, 0, 0, 0); //substitute parameters for left, top, right, bottom
            holder.messageText.setBackground(context.getResources().getDrawable(R.drawable.bg_ticket_send));
            holder.messageText.setTextColor(Color.WHITE);
            holder.dateText.setGravity(Gravity.RIGHT);
        }else{
            params.setMargins(0, 0, 256, 0); //substitute parameters for left, top, right, bottom
            holder.messageText.setBackground(context.getResources().getDrawable(R.drawable.bg_ticket_received));
            holder.messageText.setTextColor(Color.BLACK);
            holder.dateText.setGravity(Gravity.LEFT);
        }
        // Both branches set margins, background, text colour and date gravity, so a recycled
        // holder is always fully restyled for its current message.
        holder.chatLayout.setLayoutParams(params);


    }

}
