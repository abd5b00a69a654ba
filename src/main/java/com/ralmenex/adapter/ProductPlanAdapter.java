/*
 * Lists product plans and turns an order tap into either a cart entry or a move to domain
 * registration. Each TicketInfo supplies the plan fields: status as name, department as
 * description, priority as fixed price, replies as the spinner's price options, subject as pid,
 * ticketId marking one-time plans and lastReply marking hosting accounts. Cart additions go
 * through HomeActivity.userSession, bump the saved cart count, rebuild the options menu and end in
 * a success dialog.
 */
package com.ralmenex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ralmenex.R;
import com.ralmenex.activity.CartActivity;
import com.ralmenex.activity.HomeActivity;
import com.ralmenex.activity.RegisterTransferDomainActivity;
import com.ralmenex.model.TicketInfo;

import java.util.List;

public class ProductPlanAdapter extends RecyclerView.Adapter<ProductPlanAdapter.ProductPlanViewHolder> {
    private List<TicketInfo> plans;
    private Context context;

    public class ProductPlanViewHolder extends RecyclerView.ViewHolder {
        public TextView planNameText, descriptionText, priceText, tenureText;
        public Spinner priceSpinner;
        public Button orderButton;

        public ProductPlanViewHolder(View itemView) {
            super(itemView);
            planNameText = (TextView) itemView.findViewById(R.id.txtPlanName);
            descriptionText = (TextView) itemView.findViewById(R.id.txtDescription);
            priceText = (TextView) itemView.findViewById(R.id.txtPrice);
            priceSpinner = (Spinner) itemView.findViewById(R.id.spinnerPrice);
            orderButton = (Button) itemView.findViewById(R.id.btnOrderNow);
            tenureText = (TextView) itemView.findViewById(R.id.txtTenure);
        }
    }

    public ProductPlanAdapter(List<TicketInfo> plans, Context context) {
        this.plans = plans;
        this.context = context;
    }

    /**
     * Builds a non-cancelable success dialog: Cancel just dismisses it, while Go to Cart dismisses
     * it and then starts CartActivity with the adapter's context.
     */
    private void showSuccessDialog() {
        final SweetAlertDialog pDialog = new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE);

        pDialog.setCancelable(false);
        pDialog.setTitleText("Congratulations!");
        pDialog.setContentText("Product successfully added to your cart");
        pDialog.setConfirmText("Go to Cart");
        pDialog.setCancelText("Cancel");

        pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
            }
        });
        pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
                context.startActivity(new Intent(context, CartActivity.class));
            }
        });

        pDialog.show();
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    @Override
    public ProductPlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_product_plan, parent, false);
        return new ProductPlanViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ProductPlanViewHolder holder, final int position) {
        final TicketInfo item = plans.get(position);
        holder.planNameText.setText(item.getStatus());

        // Visibility is set in both branches because holders are recycled; an empty department
        // hides the description.
        if (item.getDepartment().isEmpty()) {
            holder.descriptionText.setVisibility(View.GONE);
        }
        else {
            holder.descriptionText.setVisibility(View.VISIBLE);
            holder.descriptionText.setText(item.getDepartment());
        }

        // An empty fixed price means the plan has several billing options: the spinner is filled
        // from getReplies and shown with the tenure label, and the plain price text is hidden.
        // Otherwise the priority string is shown as a single price, and the spinner and tenure are
        // hidden.
        if (item.getPriority().isEmpty()) {
            // The ArrayAdapter is rebuilt on every bind so a recycled spinner shows this plan's
            // options rather than the previous row's.
            ArrayAdapter<String> adapterPrice = new ArrayAdapter<String>(context, R.layout.price_spinner_layout, item.getReplies());
            holder.priceSpinner.setAdapter(adapterPrice);
            holder.priceSpinner.setVisibility(View.VISIBLE);
            holder.tenureText.setVisibility(View.VISIBLE);
            holder.priceText.setVisibility(View.GONE);
        }
        else {
            holder.priceSpinner.setVisibility(View.GONE);
            holder.priceText.setVisibility(View.VISIBLE);
            holder.tenureText.setVisibility(View.GONE);

            holder.priceText.setText(item.getPriority());
        }

        holder.orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pid is read from plans at the bound position, which holds the same object
                // captured as item at bind time.
                String pid = plans.get(position).getSubject();

                // One-time plans take their price from the fixed priority text, e.g. "$20 One
                // Time" becomes "$20", so they never read the spinner, which is hidden whenever a
                // fixed price is set.
                if (item.getTicketId().equalsIgnoreCase("onetime")) {
                    String oneTimePrice = item.getPriority().replace(" One Time", "");
                    // The cycle is recorded as "onetime" and the four middle arguments are left
                    // empty.
                    HomeActivity.userSession.addCartItem(item.getStatus(), pid, "onetime", "", "", "", "", oneTimePrice);
                    // The cart count is stored as a string, so it is parsed, incremented and saved
                    // back; invalidateOptionsMenu afterwards rebuilds the activity's menu after
                    // the count changes.
                    HomeActivity.loginSession.saveCartCount(String.valueOf(Integer.parseInt(HomeActivity.loginSession.getCartCount()) + 1));
                    ((Activity) context).invalidateOptionsMenu();
                    showSuccessDialog();
                }
                else if (item.getLastReply().equalsIgnoreCase("hostingaccount")) {
                    Intent i = new Intent(context, RegisterTransferDomainActivity.class);
                    i.putExtra("pid", pid);
                    // The cycle is picked by a case-insensitive substring match on the selected
                    // option, checked in the order monthly, quarterly, then semiannually; anything
                    // else, including text with no cycle word, counts as annually.
                    if (holder.priceSpinner.getSelectedItem().toString().toLowerCase().contains("monthly")) {
                        i.putExtra("billingcycle", "monthly");
                    }
                    else if (holder.priceSpinner.getSelectedItem().toString().toLowerCase().contains("quarterly")) {
                        i.putExtra("billingcycle", "quarterly");
                    }
                    else if (holder.priceSpinner.getSelectedItem().toString().toLowerCase().contains("semiannually")) {
                        i.putExtra("billingcycle", "semiannually");
                    }
                    else {
                        i.putExtra("billingcycle", "annually");
                    }
                    i.putExtra("hostingName", item.getStatus());
                    i.putExtra("hostingPrice", holder.priceSpinner.getSelectedItem().toString());
                    context.startActivity(i);
                }
                else {
                    // Uses the same cycle tests as the hosting branch, but here the cycle word is
                    // stripped to leave the price, e.g. "$5.00 Monthly" adds "$5.00" with cycle
                    // monthly. The match ignores case, while the removal needs the exact
                    // capitalised suffix with its leading space.
                    if (holder.priceSpinner.getSelectedItem().toString().toLowerCase().contains("monthly")) {
                        String monthlyPrice = holder.priceSpinner.getSelectedItem().toString().replace(" Monthly", "");
                        HomeActivity.userSession.addCartItem(item.getStatus(), pid, "monthly", "", "", "", "", monthlyPrice);
                        HomeActivity.loginSession.saveCartCount(String.valueOf(Integer.parseInt(HomeActivity.loginSession.getCartCount()) + 1));
                        ((Activity) context).invalidateOptionsMenu();
                        showSuccessDialog();
                    }
                    else if (holder.priceSpinner.getSelectedItem().toString().toLowerCase().contains("quarterly")){
                        String quarterlyPrice = holder.priceSpinner.getSelectedItem().toString().replace(" Quarterly", "");
                        HomeActivity.userSession.addCartItem(item.getStatus(), pid, "quarterly", "", "", "", "", quarterlyPrice);
                        HomeActivity.loginSession.saveCartCount(String.valueOf(Integer.parseInt(HomeActivity.loginSession.getCartCount()) + 1));
                        ((Activity) context).invalidateOptionsMenu();
                        showSuccessDialog();
                    }
                    else if (holder.priceSpinner.getSelectedItem().toString().toLowerCase().contains("semiannually")){
                        String semiAnnuallyPrice = holder.priceSpinner.getSelectedItem().toString().replace(" Semiannually", "");
                        HomeActivity.userSession.addCartItem(item.getStatus(), pid, "semiannually", "", "", "", "", semiAnnuallyPrice);
                        HomeActivity.loginSession.saveCartCount(String.valueOf(Integer.parseInt(HomeActivity.loginSession.getCartCount()) + 1));
                        ((Activity) context).invalidateOptionsMenu();
                        showSuccessDialog();
                    }
                    else {
                        // Fallback for annual and unrecognised options; only an exact " Annually"
                        // suffix is removed from the stored price.
                        String yearlyPrice = holder.priceSpinner.getSelectedItem().toString().replace(" Annually", "");
                        HomeActivity.userSession.addCartItem(item.getStatus(), pid, "annually", "", "", "", "", yearlyPrice);
                        HomeActivity.loginSession.saveCartCount(String.valueOf(Integer.parseInt(HomeActivity.loginSession.getCartCount()) + 1));
                        ((Activity) context).invalidateOptionsMenu();
                        showSuccessDialog();
                    }
                }
            }
        });
    }
}
