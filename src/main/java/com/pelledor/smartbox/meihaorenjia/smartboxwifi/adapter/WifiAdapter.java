/*
 * Shows a list of WifiBean entries in a RecyclerView, each with its SSID and one of three signal
 * icons picked from its signal value. Tapping a row hands its position to the listener set through
 * setOnItemClickListener. Tapping the info icon opens ForgetActivity with the SSID in the "SSID"
 * extra. The constructor stores the caller's list without copying it, so the caller's later
 * changes appear once the adapter is notified.
 */
package com.pelledor.smartbox.meihaorenjia.smartboxwifi.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledor.smartbox.meihaorenjia.smartboxwifi.R;
import com.pelledor.smartbox.meihaorenjia.smartboxwifi.model.WifiBean;
import com.pelledor.smartbox.meihaorenjia.smartboxwifi.ui.ForgetActivity;

import java.util.List;

public class WifiAdapter extends RecyclerView.Adapter<WifiAdapter.WifiViewHolder> {

    private List<WifiBean> mList;

    private Context mContext;

    public WifiAdapter(List<WifiBean> list, Context context) {
        mList = list;
        mContext = context;
    }

    @NonNull
    @Override
    public WifiViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_wifi, viewGroup, false);
        return new WifiViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WifiViewHolder wifiViewHolder, final int position) {
        final WifiBean info = mList.get(position);
        wifiViewHolder.name.setText(info.getSsid());
        // The signal value is split into three bands: -55 and above gets icon 3, for example -60
        // falls in the -55 to -90 band and gets icon 2, and -95 falls through to icon 1.
        if (info.getSignal() >= -55) {
            wifiViewHolder.icon.setImageResource(R.drawable.wifi_icon_3);
        } else if (info.getSignal() < -55 && info.getSignal() >= -90) {
            wifiViewHolder.icon.setImageResource(R.drawable.wifi_icon_2);
        } else {
            wifiViewHolder.icon.setImageResource(R.drawable.wifi_icon_1);
        }

        // The listener field is read when the click happens, not at bind time, so a listener set
        // after binding still gets clicks; the position passed is the one captured at this bind.
        wifiViewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(position);
                }
            }
        });
        wifiViewHolder.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SSID is taken from the bound item at click time, so the extra names the
                // network shown in this row.
                Intent intent = new Intent(mContext, ForgetActivity.class);
                intent.putExtra("SSID", info.getSsid());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of a NullPointerException.
        return mList != null ? mList.size() : 0;
    }

    class WifiViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout layout;
        private TextView name;
        private ImageView icon;
        private ImageView info;

        public WifiViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layout);
            name = itemView.findViewById(R.id.wifi_name);
            icon = itemView.findViewById(R.id.wifi_icon);
            info = itemView.findViewById(R.id.wifi_info);
        }
    }

    /**
     * Stays null until setOnItemClickListener is called; row taps are ignored while it is null.
     */
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }
}
