/*
 * Lists the client's domains in a RecyclerView using the list_domains layout, binding one
 * ClientInfo per row.
 */
package com.ralmenex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmenex.R;
import com.ralmenex.model.ClientInfo;

import java.util.List;

public class DomainAdapter extends RecyclerView.Adapter<DomainAdapter.DomainViewHolder> {
    private List<ClientInfo> domains;
    private Context context;

    public class DomainViewHolder extends RecyclerView.ViewHolder {
        public TextView domainNameText, registrationDateText, nextDateText;
        public DomainViewHolder(View itemView) {
            super(itemView);
            domainNameText = (TextView) itemView.findViewById(R.id.txtDomainName);
            nextDateText = (TextView) itemView.findViewById(R.id.txtNextDate);
            registrationDateText = (TextView) itemView.findViewById(R.id.txtRegistrationDate);
        }
    }

    public DomainAdapter(List<ClientInfo> domains, Context context) {
        this.domains = domains;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return domains.size();
    }

    @Override
    public DomainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_domains, parent, false);
        return new DomainViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final DomainViewHolder holder, final int position) {
        final ClientInfo item = domains.get(position);
        // The row fields take values from ClientInfo as they stand: the domain name text shows
        // getEmail, the registration date text shows getPhone and the next date text shows
        // getAddress.
        holder.domainNameText.setText(item.getEmail());
        holder.registrationDateText.setText(item.getPhone());
        holder.nextDateText.setText(item.getAddress());
    }
}
