/*
 * Lists invoices in a RecyclerView with the list_invoices layout, one ContactInfo per row holding
 * number, amount, invoice date and due date.
 */
package com.ralmenex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmenex.R;
import com.ralmenex.model.ContactInfo;

import java.util.List;

public class InvoiceAdapter extends RecyclerView.Adapter<InvoiceAdapter.InvoiceViewHolder> {
    private List<ContactInfo> invoices;
    private Context context;

    public class InvoiceViewHolder extends RecyclerView.ViewHolder {
        public TextView invoiceNoText, dueDateText, amountText, invoiceDateText;
        public InvoiceViewHolder(View itemView) {
            super(itemView);
            invoiceNoText = (TextView) itemView.findViewById(R.id.txtInvoiceNo);
            amountText = (TextView) itemView.findViewById(R.id.txtInvoiceAmount);
            invoiceDateText = (TextView) itemView.findViewById(R.id.txtInvoiceDate);
            dueDateText = (TextView) itemView.findViewById(R.id.txtDueDate);
        }
    }

    /**
     * The list is kept by reference, not copied, so later changes to it appear only after a notify
     * call on this adapter.
     */
    public InvoiceAdapter(List<ContactInfo> invoices, Context context) {
        this.invoices = invoices;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return invoices.size();
    }

    @Override
    public InvoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_invoices, parent, false);
        return new InvoiceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final InvoiceViewHolder holder, final int position) {
        final ContactInfo item = invoices.get(position);
        // Fields map from ContactInfo as written: invoice number from getName, amount from
        // getPhone, invoice date from getCompany and due date from getAddress.
        holder.invoiceNoText.setText(item.getName());
        holder.amountText.setText(item.getPhone());
        holder.invoiceDateText.setText(item.getCompany());
        holder.dueDateText.setText(item.getAddress());
    }
}
