/*
 * Lists a service's custom fields, either as read-only name and value text or as editable
 * MaterialEditText inputs, chosen by the readOnly flag given at construction. Each row takes its
 * label from the ServiceInfo type and its value from the description.
 */
package com.ralmenex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmenex.R;
import com.ralmenex.model.ServiceInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;

public class CustomFieldAdapter extends RecyclerView.Adapter<CustomFieldAdapter.CustomFieldViewHolder> {
    private List<ServiceInfo> fields;
    private Context context;
    private boolean readOnly;

    public class CustomFieldViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText, valueText;
        public MaterialEditText inputField;
        public CustomFieldViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.txtName);
            valueText = (TextView) itemView.findViewById(R.id.txtValue);
            inputField = (MaterialEditText) itemView.findViewById(R.id.inputValue);
        }
    }

    public CustomFieldAdapter(List<ServiceInfo> fields, Context context, boolean readOnly) {
        this.fields = fields;
        this.context = context;
        this.readOnly = readOnly;
    }

    @Override
    public int getItemCount() {
        return fields.size();
    }

    @Override
    public CustomFieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same layout holding all three views; onBindViewHolder only
        // toggles which of them are visible.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_custom_fields, parent, false);
        return new CustomFieldViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CustomFieldViewHolder holder, final int position) {
        final ServiceInfo item = fields.get(position);

        // readOnly false shows the input and hides both texts, and true does the opposite. Both
        // branches set all three views because holders are recycled.
        if (!readOnly) {
            holder.nameText.setVisibility(View.GONE);
            holder.valueText.setVisibility(View.GONE);
            holder.inputField.setVisibility(View.VISIBLE);
        }
        else {
            holder.nameText.setVisibility(View.VISIBLE);
            holder.valueText.setVisibility(View.VISIBLE);
            holder.inputField.setVisibility(View.GONE);
        }


        // Text and input are filled in both modes, so a row carries the same values whichever
        // views are visible.
        holder.nameText.setText(item.getType());
        holder.valueText.setText(item.getDescription());

        // The type doubles as the input's hint and floating label, and the description pre-fills
        // it as the current value.
        holder.inputField.setHint(item.getType());
        holder.inputField.setFloatingLabelText(item.getType());
        holder.inputField.setText(item.getDescription());
    }
}
