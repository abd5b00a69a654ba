/*
 * Shows product groups as tiles, each with the group type as title, a background colour and an
 * icon. Colours cycle through four shades by row position. The icon is picked by matching the
 * group's name against fixed ids, with a default drawable for any other value.
 */
package com.ralmenex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralmenex.R;
import com.ralmenex.model.ServiceInfo;

import java.util.List;

public class ProductGroupAdapter extends RecyclerView.Adapter<ProductGroupAdapter.ProductGroupViewHolder> {
    private List<ServiceInfo> groups;
    private Context context;

    /**
     * Indexed by position modulo the array length, so row 5 gets index 1 and the shades repeat
     * every four rows; adding entries changes the cycle length.
     */
    public String[] colors = {"#003d8f", "#01439d", "#0048ab", "#014eb8"};

    public class ProductGroupViewHolder extends RecyclerView.ViewHolder {
        public TextView groupNameText;
        public RelativeLayout backgroundBox;
        public ImageView groupImage;
        public ProductGroupViewHolder(View itemView) {
            super(itemView);
            groupNameText = (TextView) itemView.findViewById(R.id.txtGroupName);
            backgroundBox = (RelativeLayout) itemView.findViewById(R.id.boxLayout);
            groupImage = (ImageView) itemView.findViewById(R.id.imgView);
        }
    }

    public ProductGroupAdapter(List<ServiceInfo> groups, Context context) {
        this.groups = groups;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public ProductGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_product_groups, parent, false);
        return new ProductGroupViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ProductGroupViewHolder holder, final int position) {
        final ServiceInfo item = groups.get(position);
        holder.groupNameText.setText(item.getType());
        // Color.parseColor accepts the #RRGGBB strings above; an unparsable entry would throw
        // IllegalArgumentException.
        holder.backgroundBox.setBackgroundColor(Color.parseColor(colors[position % colors.length]));


        // Names are compared as exact strings, so "1" matches but "01" or " 1" do not and fall to
        // the default icon. Every branch sets an image, so a recycled tile never keeps the
        // previous row's icon.
        if (item.getName().equals("1")) {
            holder.groupImage.setImageDrawable(context.getResources().getDrawable(R.drawable.linux_hosting));
        }
        else if (item.getName().equals("13")) {
            holder.groupImage.setImageDrawable(context.getResources().getDrawable(R.drawable.cloud_hosting));
        }
        else if (item.getName().equals("14")) {
            holder.groupImage.setImageDrawable(context.getResources().getDrawable(R.drawable.seo));
        }
        else if (item.getName().equals("15")) {
            holder.groupImage.setImageDrawable(context.getResources().getDrawable(R.drawable.google_ads));
        }
        else if (item.getName().equals("16")) {
            holder.groupImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sm_management));
        }
        else if (item.getName().equals("17")) {
            holder.groupImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sm_advertisement));
        }
        else {
            holder.groupImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_default));
        }

    }
}
