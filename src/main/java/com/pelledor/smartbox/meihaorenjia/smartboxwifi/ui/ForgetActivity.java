/*
 * Shows the SSID from the "SSID" extra in tips. Tapping send sends the box the forget command with
 * that SSID appended and closes the screen, while the toolbar's navigation icon closes it without
 * sending. initView must run after setContentView and after ssid is read, because it looks up
 * views in that layout and writes ssid into tips.
 */
package com.pelledor.smartbox.meihaorenjia.smartboxwifi.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.pelledor.smartbox.meihaorenjia.smartboxwifi.R;
import com.pelledor.smartbox.meihaorenjia.smartboxwifi.presenter.BluetoothMessage;

/**
 * Tells the box to forget the saved network whose SSID WifiAdapter hands on under "SSID".
 */
public class ForgetActivity extends Activity {

    private TextView send;
    private TextView tips;
    private String ssid;
    private Toolbar toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget);
        // Null when the extra is absent; string concatenation then appends the text null to the
        // command.
        ssid = getIntent().getStringExtra("SSID");
        initView();
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prefix is followed directly by the SSID with no separator, so SSID Home is
                // sent as the prefix plus Home. The screen closes right after sending without
                // waiting for any reply.
                BluetoothMessage.sendMessage("忘记" + ssid);
                finish();
            }
        });
    }

    private void initView() {
        tips = findViewById(R.id.tips);
        send = findViewById(R.id.send);
        toolbar = findViewById(R.id.toolbar);
        tips.setText(ssid);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
