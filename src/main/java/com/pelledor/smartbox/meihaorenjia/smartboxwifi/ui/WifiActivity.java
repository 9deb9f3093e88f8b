/*
 * Asks the device for nearby Wi-Fi networks over BluetoothMessage and lists the reply, strongest
 * signal first. Tapping a network opens PasswordActivity with its SSID and type. A local broadcast
 * receiver handles both the scan result and the pairing result. It shares the mList instance with
 * WifiAdapter, so changes to the list show after notifyDataSetChanged.
 */
package com.pelledor.smartbox.meihaorenjia.smartboxwifi.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pelledor.smartbox.meihaorenjia.smartboxwifi.R;
import com.pelledor.smartbox.meihaorenjia.smartboxwifi.adapter.WifiAdapter;
import com.pelledor.smartbox.meihaorenjia.smartboxwifi.model.WifiBean;
import com.pelledor.smartbox.meihaorenjia.smartboxwifi.presenter.BluetoothMessage;
import com.pelledor.smartbox.meihaorenjia.smartboxwifi.view.ProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiActivity extends Activity {

    private Toolbar toolbar;

    private RecyclerView lsWifi;

    /**
     * The same instance is handed to WifiAdapter, so it must be changed in place and never
     * reassigned.
     */
    private List<WifiBean> mList = new ArrayList<>();

    private WifiAdapter adapter;

    /**
     * Holds the last tapped network.
     */
    private WifiBean info;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("搜索WIFI")) {
                String list = intent.getExtras().getString("list");

                Gson gson = new Gson();
                JsonParser parser = new JsonParser();
                // The list extra must be a JSON array. Invalid JSON or a non-array throws here,
                // outside the try below.
                JsonArray array = parser.parse(list).getAsJsonArray();
                try {
                    for (JsonElement mJson : array) {
                        // Each element is itself a JSON string holding an encoded WifiBean, so it
                        // is read with getAsString and then parsed a second time.
                        mList.add(gson.fromJson(mJson.getAsString(), WifiBean.class));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Strongest signal first
                Collections.sort(mList, new Comparator<WifiBean>() {
                    @Override
                    public int compare(WifiBean o1, WifiBean o2) {
                        // Sorts in descending order of signal. For signals -40 and -70,
                        // compare(-40, -70) gives -30, so -40 sorts first.
                        return o2.getSignal() - o1.getSignal();
                    }
                });
                ProgressDialog.dismiss();
                adapter.notifyDataSetChanged();
            } else if (intent.getAction().equals("配网结果")) {
                String result = intent.getExtras().getString("result");
                if (result.equals("成功")) {
                    ProgressDialog.dismiss();
                    Toast.makeText(WifiActivity.this, "配网成功", Toast.LENGTH_SHORT).show();
                    // This activity is still alive beneath PasswordActivity, so a successful
                    // pairing closes both screens.
                    finish();
                    BluetoothMessage.sendMessage("刷新设备信息");
                } else if (result.equals("失败")) {
                    ProgressDialog.dismiss();
                    Toast.makeText(WifiActivity.this, "配网失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        initView();
        lsWifi.setLayoutManager(new LinearLayoutManager(this));
        lsWifi.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The adapter must exist before the receiver is registered, because onReceive calls
        // notifyDataSetChanged on it.
        adapter = new WifiAdapter(mList, this);
        lsWifi.setAdapter(adapter);
        IntentFilter filter = new IntentFilter("搜索WIFI");
        filter.addAction("配网结果");
        // Only this app's own broadcasts from MainActivity reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // Starts the scan. The reply comes back as a 搜索WIFI broadcast, which dismisses the dialog
        // shown below.
        BluetoothMessage.sendMessage("配网");
        adapter.setOnItemClickListener(new WifiAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // The position indexes mList, which is the same list the adapter shows.
                info = mList.get(position);

                Intent intent = new Intent(WifiActivity.this, PasswordActivity.class);
                intent.putExtra("SSID", info.getSsid());
                // The type is sent as text, and PasswordActivity reads it with getStringExtra.
                intent.putExtra("TYPE", String.valueOf(info.getType()));
                startActivity(intent);
            }
        });
        ProgressDialog.show(this, "WiFi搜索中");
    }

    private void initView() {
        lsWifi = findViewById(R.id.lvDevices);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the receiver would still handle broadcasts for a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        ProgressDialog.dismiss();
    }
}
