/*
 * Renders OrderInfo records as rows of list_support_tickets, filling four text views for each row;
 * there is one view type and no click handling.
 */
package com.ralmenex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmenex.R;
import com.ralmenex.model.OrderInfo;

import java.util.List;

public class SupportTicketAdapter extends RecyclerView.Adapter {

    /**
     * Stored by reference; the adapter keeps no copy and does not notify itself when the list
     * changes.
     */
    private List<OrderInfo> tickets;
    private Context context;

    public class SupportTicketViewHolder extends RecyclerView.ViewHolder {
        public TextView lastUpdatedText;
        public TextView departmentText;
        public TextView statusText;
        public TextView subjectText;


        public SupportTicketViewHolder(View view) {
            super(view);
            lastUpdatedText = (TextView) view.findViewById(R.id.txtLastUpdated);
            departmentText = (TextView) view.findViewById(R.id.txtDepartmentName);
            statusText = (TextView) view.findViewById(R.id.txtStatus);
            subjectText = (TextView) view.findViewById(R.id.txtSubjectName);
        }
    }

    public SupportTicketAdapter(List<OrderInfo> tickets, Context context) {
        this.tickets = tickets;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    /**
     * viewType is not used: every row comes from the same layout, so onBindViewHolder can cast
     * each holder to SupportTicketViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public SupportTicketViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View ticketView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_support_tickets, parent, false);

        return new SupportTicketViewHolder(ticketView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((SupportTicketViewHolder) holder, position);
    }

    /**
     * For each row, payment method fills the subject view, total fills the status view, note fills
     * the department view and status fills the last-updated view, all as plain text.
     */
    public void bindViewHolder(SupportTicketViewHolder holder, int position) {
        OrderInfo ticket = tickets.get(position);
        holder.subjectText.setText(ticket.getPaymentMethod());
        holder.statusText.setText(ticket.getTotal());
        holder.departmentText.setText(ticket.getNote());
        holder.lastUpdatedText.setText(ticket.getStatus() );

    }

}
