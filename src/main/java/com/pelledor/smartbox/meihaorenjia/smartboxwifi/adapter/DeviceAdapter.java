/*
 * Binds each BluetoothDevice in the caller's list to an item_device row that shows its name and
 * address, and passes a row tap to the listener as that row's position. The list is held by
 * reference, so the caller changes its contents and then notifies the adapter. The item count
 * follows the list's size and is zero while the list is null. The listener can be set or replaced
 * at any time, because each tap reads the field only when it happens.
 */
package com.pelledor.smartbox.meihaorenjia.smartboxwifi.adapter;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledor.smartbox.meihaorenjia.smartboxwifi.R;

import java.util.List;

/**
 * Lists the scanned devices by name and address. A row tap reports its position to the listener.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    /**
     * Not copied: the adapter sees the caller's later changes to this list, and a null list shows
     * no rows.
     */
    private List<BluetoothDevice> mList;

    public DeviceAdapter(List<BluetoothDevice> list) {
        mList = list;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_device, viewGroup, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder deviceViewHolder, final int position) {
        // The position is captured here for the click listener, so a tap reports the index the row
        // had when it was last bound, and the listener uses that index against the same list.
        BluetoothDevice device = mList.get(position);
        deviceViewHolder.name.setText(device.getName());
        deviceViewHolder.address.setText(device.getAddress());
        // With no listener set, the tap is ignored.
        deviceViewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout layout;
        private TextView name;
        private TextView address;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layout);
            name = itemView.findViewById(R.id.device_name);
            address = itemView.findViewById(R.id.device_address);
        }
    }

    /**
     * Each tap reads this field, so setting it after rows are bound still takes effect, and
     * setting null silences taps.
     */
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onClick(int position);
    }
}
