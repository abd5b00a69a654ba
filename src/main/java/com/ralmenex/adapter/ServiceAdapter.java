/*
 * Shows a list of Product records, one row each with name, domain, price and next due date, using
 * a single row layout and no click handling.
 */
package com.ralmenex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmenex.R;
import com.ralmenex.model.Product;

import java.util.List;

public class ServiceAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference, so after changing the list the caller must notify the adapter before the
     * rows change.
     */
    private List<Product> services;
    private Context context;

    public class ServiceViewHolder extends RecyclerView.ViewHolder {
        public TextView serviceNameText;
        public TextView nextDateText;
        public TextView pricingText;
        public TextView serviceDomainText;

        public ServiceViewHolder(View view) {
            super(view);
            serviceNameText = (TextView) view.findViewById(R.id.txtServiceName);
            serviceDomainText = (TextView) view.findViewById(R.id.txtServiceDomain);
            nextDateText = (TextView) view.findViewById(R.id.txtNextDate);
            pricingText = (TextView) view.findViewById(R.id.txtPricing);
        }
    }

    public ServiceAdapter(List<Product> services, Context context) {
        this.services = services;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    /**
     * There is only one view type, so viewType is ignored and every holder is a ServiceViewHolder;
     * that is what makes the cast in onBindViewHolder hold.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Inflated with attachToRoot false because RecyclerView attaches rows itself; passing parent
     * still lets the row layout's own layout params take effect.
     */
    public ServiceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View serviceView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_products, parent, false);

        return new ServiceViewHolder(serviceView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ServiceViewHolder) holder, position);
    }

    /**
     * Values are set as plain text with no formatting, so price and date appear exactly as the
     * model returns them.
     */
    public void bindViewHolder(ServiceViewHolder holder, int position) {
        Product service = services.get(position);
        holder.serviceNameText.setText(service.getName());
        holder.serviceDomainText.setText(service.getDomain());
        holder.pricingText.setText(service.getPrice() );
        holder.nextDateText.setText(service.getNextDueDate());
    }

}
