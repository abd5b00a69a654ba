/*
 * Shows cart items in a RecyclerView, one row per CartItem with name, domain, period and price.
 * Tapping a row's remove icon drops the item from the shared list, deletes it from the user
 * session by id and lowers the saved cart count. Once the list is empty, it hides the cart
 * screen's static checkout button and list.
 */
package com.ralmenex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmenex.R;
import com.ralmenex.activity.CartActivity;
import com.ralmenex.activity.HomeActivity;
import com.ralmenex.model.CartItem;

import java.util.List;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder> {
    private List<CartItem> items;
    private Context context;

    public class CartViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText, domainText, priceText, periodText;
        ImageView removeImage;
        public CartViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.txtName);
            domainText = (TextView) itemView.findViewById(R.id.txtDomainName);
            priceText = (TextView) itemView.findViewById(R.id.txtPricing);
            periodText = (TextView) itemView.findViewById(R.id.txtPeriod);
            removeImage = (ImageView) itemView.findViewById(R.id.imgRemove);
        }
    }

    public CartAdapter(List<CartItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public CartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cart, parent, false);
        return new CartViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CartViewHolder holder, final int position) {
        final CartItem item = items.get(position);
        holder.nameText.setText(item.getName());
        holder.domainText.setText(item.getDomain());

        // An empty pid selects the registration period shown in years, e.g. 2 becomes "2 Year(s)";
        // otherwise the billing cycle text is shown.
        if (item.getPid().isEmpty()) {
            holder.periodText.setText(item.getRegPeriod() + " Year(s)");
        }
        else {
            holder.periodText.setText(item.getBillingCycle());
        }
        holder.priceText.setText(item.getPrice());

        holder.removeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the one captured when this row was bound; notifyDataSetChanged below
                // rebinds every row, so each listener picks up its updated position after the
                // removal.
                items.remove(position);
                HomeActivity.userSession.deleteCartItem(item.getId());
                // The count is stored as a string, so it is parsed, decremented and written back;
                // a non-numeric value makes parseInt throw.
                HomeActivity.loginSession.saveCartCount(String.valueOf(Integer.parseInt(HomeActivity.loginSession.getCartCount()) - 1));
                notifyDataSetChanged();

                if (items.size() == 0) {
                    CartActivity.checkoutButton.setVisibility(View.GONE);
                    CartActivity.recyclerView.setVisibility(View.GONE);
                }
            }
        });
    }
}
