/*
 * Collects the Wi-Fi password for the network chosen in WifiActivity and sends it to the device
 * with BluetoothMessage. The SSID and TYPE extras fill the request. The receiver waits for the
 * 配网结果 broadcast, which ends the shared progress dialog. The input filter rejects multi-byte
 * characters while the user types. The receiver is registered in onCreate and unregistered in
 * onDestroy.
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
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelledor.smartbox.meihaorenjia.smartboxwifi.R;
import com.pelledor.smartbox.meihaorenjia.smartboxwifi.presenter.BluetoothMessage;
import com.pelledor.smartbox.meihaorenjia.smartboxwifi.view.ProgressDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class PasswordActivity extends Activity {

    private EditText etPwd;
    private TextView send;
    private TextView tips;
    private String ssid;
    private String type;
    private Toolbar toolbar;
    /**
     * Runs on each local broadcast matching the filter built in onCreate, and decides whether the
     * pairing ended in success or failure.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter also admits 搜索WIFI, but only 配网结果 is acted on here, so a scan result
            // arriving on this screen is ignored.
            if (intent.getAction().equals("配网结果")) {
                String result = intent.getExtras().getString("result");
                if (result.equals("成功")) {
                    ProgressDialog.dismiss();
                    Toast.makeText(PasswordActivity.this, "配网成功", Toast.LENGTH_SHORT).show();
                    // The screen closes on success, and then a 刷新设备信息 request follows over
                    // Bluetooth. WifiActivity stays registered for the same action underneath, so
                    // it handles this result too.
                    finish();
                    BluetoothMessage.sendMessage("刷新设备信息");
                } else if (result.equals("失败")) {
                    ProgressDialog.dismiss();
                    Toast.makeText(PasswordActivity.this, "配网失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        Intent intent = getIntent();
        ssid = intent.getStringExtra("SSID");
        type = intent.getStringExtra("TYPE");
        initView();
        IntentFilter filter = new IntentFilter("搜索WIFI");
        filter.addAction("配网结果");
        // Only this app's own broadcasts from MainActivity reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The request is the 密码 prefix followed by a JSON array in the order SSID,
                // password, type, for example 密码["Home","abc123","3"]. TYPE arrives as a string,
                // so all three entries are quoted.
                String password = etPwd.getText().toString();
                List<String> list = new ArrayList<>();
                list.add(ssid);
                list.add(password);
                list.add(type);
                Gson gson = new Gson();
                String json = gson.toJson(list);
                BluetoothMessage.sendMessage("密码" + json);
                // The dialog cannot be cancelled, so it stays up until a 配网结果 broadcast arrives or
                // the activity is destroyed.
                ProgressDialog.show(PasswordActivity.this, "设备配对");
            }
        });
    }

    private void initView() {
        tips = findViewById(R.id.tips);
        send = findViewById(R.id.send);
        etPwd = findViewById(R.id.et_pwd);
        toolbar = findViewById(R.id.toolbar);
        tips.setText(ssid);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Replaces any filters the layout set on the field, such as a length limit, with this one
        // filter.
        etPwd.setFilters(new InputFilter[]{filter});
    }

    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                   int dend) {

            // If any character in the inserted range is multi-byte, the whole insertion is
            // dropped, so a pasted string with one such character adds nothing.
            for (int i = start; i < end; i++) {
                if (isChinese(source.charAt(i))){
                    return "";   // 如果有中文，禁止输入
                }
            }

            // Returning null accepts the inserted text unchanged.
            return null;
        }
    };

    // Treats any character that takes more than one byte in UTF-8 as Chinese
    private boolean isChinese(char c) {
        String str = String.valueOf(c);
        try {
            return str.getBytes("UTF-8").length > 1;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if UTF-8 encoding fails, in which case the character is allowed.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate. Dismissing also clears the static dialog so it no
        // longer points at this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        ProgressDialog.dismiss();
    }
}
