/*
 * Binds a list of ServiceInfo records to renewal rows and keeps each record's autoRenew flag in
 * step with its row checkbox. Each row's colour, and whether its checkbox is shown, come from the
 * text of getNextDueDate, so that string decides whether a record can be ticked.
 */
package com.ralmenex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ralmenex.R;
import com.ralmenex.model.ServiceInfo;

import java.util.List;

public class ProductDomainRenewAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference: checkbox changes write straight into these objects, so the caller reads
     * the chosen renewals back from the same list.
     */
    private List<ServiceInfo> domains;
    private Context context;

    public class DomainRenewViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView expiryText;
        public TextView pricingText;
        public TextView periodText;
        CheckBox renewCheckBox;

        public DomainRenewViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.txtName);
            expiryText = (TextView) view.findViewById(R.id.txtExpriryDate);
            periodText = (TextView) view.findViewById(R.id.txtPeriod);
            pricingText = (TextView) view.findViewById(R.id.txtPricing);
            renewCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
        }
    }

    public ProductDomainRenewAdapter(List<ServiceInfo> domains, Context context) {
        this.domains = domains;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return domains.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public DomainRenewViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View domainRenewView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_product_domain_renew, parent, false);

        return new DomainRenewViewHolder(domainRenewView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((DomainRenewViewHolder) holder, position);
    }

    /**
     * Fills one row: type, next due date, status and domain go into the name, expiry, pricing and
     * period views in that order.
     */
    public void bindViewHolder(DomainRenewViewHolder holder, int position) {
        final ServiceInfo domain = domains.get(position);
        holder.nameText.setText(domain.getType());
        holder.expiryText.setText(domain.getNextDueDate());
        holder.pricingText.setText(domain.getStatus());
        holder.periodText.setText(domain.getDomain());


        // The listener is replaced before setChecked, so the programmatic check fires this row's
        // own listener with the record's own value. In the other order, a recycled holder would
        // push the new value into the record it showed before.
        holder.renewCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                domain.setAutoRenew(isChecked);

            }
        });
        holder.renewCheckBox.setChecked(domain.isAutoRenew());

        // getNextDueDate must not be null here. Text containing "Expired On" turns red and stays
        // renewable. Exactly "Past Renewable Period", in any letter case, turns sky blue and hides
        // the checkbox. Any other text turns green and stays renewable.
        if (domain.getNextDueDate().contains("Expired On")) {
            holder.expiryText.setTextColor(context.getResources().getColor(R.color.colorRed));
            holder.renewCheckBox.setVisibility(View.VISIBLE);

        } else if (domain.getNextDueDate().equalsIgnoreCase("Past Renewable Period")) {
            holder.expiryText.setTextColor(context.getResources().getColor(R.color.colorskyBlue));
            holder.renewCheckBox.setVisibility(View.GONE);

        } else {
            holder.expiryText.setTextColor(context.getResources().getColor(R.color.colorGreen));
            holder.renewCheckBox.setVisibility(View.VISIBLE);

        }
    }

}
