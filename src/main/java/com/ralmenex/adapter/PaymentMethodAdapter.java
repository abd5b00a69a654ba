/*
 * Shows payment methods as a single-choice list of radio buttons. The selection lives in the
 * ServiceInfo autoRenew flags. A click sets the flag on the tapped row, clears it on all others,
 * records that method's name in PaymentMethodActivity.selectedModule and redraws the list so each
 * radio mirrors its flag.
 */
package com.ralmenex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralmenex.R;
import com.ralmenex.activity.PaymentMethodActivity;
import com.ralmenex.model.ServiceInfo;

import java.util.List;

public class PaymentMethodAdapter extends RecyclerView.Adapter<PaymentMethodAdapter.PaymentMethodViewHolder> {
    private List<ServiceInfo> methods;
    private Context context;
    /**
     * -1 means nothing is chosen yet; it is overwritten on each radio click.
     */
    private int selectedPosition = -1;

    public class PaymentMethodViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public RadioButton radioButton;
        public PaymentMethodViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.txtPaymentName);
            radioButton = (RadioButton) itemView.findViewById(R.id.radio);

            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is set once per holder, so it asks for the holder's current
                    // adapter position rather than a bound one; if that is
                    // RecyclerView.NO_POSITION (-1), no method matches and every flag is cleared.
                    selectedPosition = getAdapterPosition();

                    for (int i = 0; i < methods.size(); i++) {
                        if (i == selectedPosition) {
                            methods.get(i).setAutoRenew(true);
                            PaymentMethodActivity.selectedModule = methods.get(selectedPosition).getName();
                        }
                        else {
                            methods.get(i).setAutoRenew(false);
                        }
                    }

                    notifyDataSetChanged();
                }
            });
        }
    }

    public PaymentMethodAdapter(List<ServiceInfo> methods, Context context) {
        this.methods = methods;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return methods.size();
    }

    @Override
    public PaymentMethodViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_payment_method, parent, false);
        return new PaymentMethodViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final PaymentMethodViewHolder holder, final int position) {
        final ServiceInfo item = methods.get(position);
        // The visible label is the type, while the name is what gets stored as the selected
        // module.
        holder.nameText.setText(item.getType());
        holder.radioButton.setChecked(item.isAutoRenew());
    }
}
