/*
 * Main screen. It scans for named BLE devices and lists them; tapping one connects through
 * BluetoothMessage and subscribes to its string stream. onNext sorts incoming messages by prefix.
 * Device info fills the panels. WiFi names are collected between "列表" and "结束" and then broadcast
 * locally as JSON, and provisioning results are passed on as a local broadcast. Buttons and the
 * WiFi switch send commands through BluetoothMessage.sendMessage, which only works once a
 * connection exists. Scans start in onStart and after the permission result and stop in onStop;
 * onDestroy sends an exit command, disposes the subscription and releases the connection.
 */
package com.pelledor.smartbox.meihaorenjia.smartboxwifi.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelledor.smartbox.meihaorenjia.smartboxwifi.R;
import com.pelledor.smartbox.meihaorenjia.smartboxwifi.adapter.DeviceAdapter;
import com.pelledor.smartbox.meihaorenjia.smartboxwifi.presenter.BluetoothMessage;
import com.pelledor.smartbox.meihaorenjia.smartboxwifi.view.ProgressDialog;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Devices in the order they were first seen; list row positions index into this list.
     */
    private List<BluetoothDevice> bluetoothDevices = new ArrayList<>();
    /**
     * WiFi names from "内容" messages are buffered here: "列表" clears the buffer and "结束" broadcasts
     * its contents.
     */
    private List<String> wifiList = new ArrayList<>();
    private BluetoothAdapter mBluetoothAdapter;
    private TextView tips, peiwang, charger, network, mRam, mRom, mAddress, version;
    private TextView iccid;
    private ImageView button, btRefresh;
    private RecyclerView lvDevices;
    private CardView lvInfo;
    private DeviceAdapter deviceAdapter;
    private Switch wifiSwitch;
    /**
     * Only the latest connection's subscription is kept; onDestroy disposes it.
     */
    private Disposable disposable;
    // The running scan's callback, so that the next scan or onStop can stop it.
    private BluetoothAdapter.LeScanCallback leScanCallback;

    private Observable<String> messageObs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23+ the answer comes to onRequestPermissionsResult, which starts a scan
            // whether or not the permission was granted.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bm.getAdapter();
        }


        initView();
        deviceAdapter = new DeviceAdapter(bluetoothDevices);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBluetooth();
            }
        });
        lvDevices.setLayoutManager(new LinearLayoutManager(MainActivity.this));
        lvDevices.addItemDecoration(new DividerItemDecoration(MainActivity.this,DividerItemDecoration.VERTICAL));
        lvDevices.setAdapter(deviceAdapter);


        peiwang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, WifiActivity.class));
            }
        });

        btRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever the device sends in reply arrives through onNext of the subscription
                // made when a device was tapped.
                BluetoothMessage.sendMessage("刷新设备信息");
            }
        });

        deviceAdapter.setOnItemClickListener(new DeviceAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {

                ProgressDialog.show(MainActivity.this, "蓝牙连接中，请稍等");
                BluetoothDevice device = bluetoothDevices.get(position);
                Log.e("测试", "name：" + device.getName() + "===" + device.getAddress());

                // Each tap builds a new Observable and subscribes to it; the subscription closes
                // any earlier GATT connection in BluetoothMessage before it connects to the new
                // device.
                messageObs = BluetoothMessage.getMessage(MainActivity.this, device);
                messageObs.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<String>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposable = d;
                            }

                            @Override
                            public void onNext(String s) {
                                // Prefixes are checked in order and the first match wins.
                                // replaceAll removes every occurrence of the marker, not only the
                                // leading one: "1设备信息[...]" passes "[...]" to refresh. A parse
                                // failure is caught here, but any fields set before the failure
                                // keep their new text.
                                if (s.startsWith("1设备信息")) {
                                    try {
                                        refresh(s.replaceAll("1设备信息", ""));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (s.startsWith("2设备信息")) {
                                    try {
                                        refresh2(s.replaceAll("2设备信息", ""));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (s.startsWith("配网结果")) {
                                    Intent intent = new Intent();
                                    intent.setAction("配网结果");
                                    intent.putExtra("result", s.replaceAll("配网结果", ""));
                                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                                    // Once a provisioning result arrives, the provisioning entry
                                    // is hidden.
                                    peiwang.setVisibility(View.GONE);
                                } else if (s.startsWith("结束")) {
                                    Intent intent = new Intent();
                                    intent.setAction("搜索WIFI");
                                    // The collected names are serialized to a JSON array, for
                                    // example ["a","b"], under the "list" extra.
                                    String stringList = new Gson().toJson(wifiList);
                                    intent.putExtra("list", stringList);
                                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                                } else if (s.startsWith("内容")) {
                                    wifiList.add(s.replaceAll("内容", ""));
                                } else if (s.startsWith("列表")) {
                                    wifiList.clear();
                                } else if (s.equals("连接成功")) {
                                    BluetoothMessage.sendMessage("地址");
                                    ProgressDialog.dismiss();
                                } else if (s.equals("连接失败")) {
                                    // These two markers are matched exactly with equals, unlike
                                    // the data messages above, which are matched by prefix.
                                    Toast.makeText(MainActivity.this, "蓝牙连接断开", Toast.LENGTH_SHORT).show();
                                    ProgressDialog.dismiss();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Same scan as in checkBluetooth: it replaces the running one.
        mBluetoothAdapter.stopLeScan(leScanCallback);
        mBluetoothAdapter.startLeScan(leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device,
                                 int rssi, byte[] scanRecord) {
                // Devices are de-duplicated by BluetoothDevice equality, which compares addresses,
                // and devices that report no name are skipped.
                if (!bluetoothDevices.contains(device) && device.getName() != null) {
                    bluetoothDevices.add(device);
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // onStart scans again.
        super.onStop();
        mBluetoothAdapter.stopLeScan(leScanCallback);
    }

    @Override
    protected void onDestroy() {
        // Sent before release, while the connection is still open; after release, sendMessage does
        // nothing.
        BluetoothMessage.sendMessage("退出配网模式");
        Log.e("测试", "onDestroy");
        super.onDestroy();
        // Disposing only stops delivery to the observer; the GATT connection is closed by release
        // below.
        if (disposable != null) {
            disposable.dispose();
        }
        BluetoothMessage.release();
    }

    private void initView() {
        lvDevices = findViewById(R.id.lvDevices);
        lvInfo = findViewById(R.id.lvInfo);
        peiwang = findViewById(R.id.peiwang);
        tips = findViewById(R.id.tips);
        button = findViewById(R.id.button);
        btRefresh = findViewById(R.id.button_refresh);
        charger = findViewById(R.id.charger);
        network = findViewById(R.id.network);
        mRam = findViewById(R.id.ram);
        mRom = findViewById(R.id.rom);
        mAddress = findViewById(R.id.address);
        version = findViewById(R.id.version);
        iccid = findViewById(R.id.iccid);
        wifiSwitch = findViewById(R.id.wifiSWitch);
        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // This fires on every change of checked state, including the programmatic
                    // changes made in refresh2, and each change sends the matching command to the
                    // device.
                    BluetoothMessage.sendMessage("打开WIFI");
                } else {
                    BluetoothMessage.sendMessage("关闭WIFI");
                }
            }
        });
    }

    /**
     * The local adapter shadows the field. If Bluetooth is off, a dialog offers the system
     * Bluetooth settings; otherwise the list is cleared and a fresh scan replaces the running one.
     */
    private void checkBluetooth() {
        BluetoothAdapter mBluetoothAdapter;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bm.getAdapter();
        }

        // When Bluetooth is off, no scan starts; the user is sent to the settings screen, and the
        // list is rebuilt on the next onStart.
        if (!mBluetoothAdapter.isEnabled()) {
            try {
                View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_bluetooth, null);
                final AlertDialog bDialog = new AlertDialog.Builder(MainActivity.this).setView(dialogLayout).setCancelable(false).create();
                dialogLayout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bDialog.dismiss();
                    }
                });
                dialogLayout.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bDialog.dismiss();
                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));

                    }
                });
                // An exception while inflating or showing the dialog is caught and ignored, and
                // then no dialog appears.
                bDialog.show();
            } catch (Exception e) {
            }

        } else {
            // The list is emptied before the new scan, so it is rebuilt only from fresh results.
            if (bluetoothDevices.size() > 0) {
                bluetoothDevices.clear();
                deviceAdapter.notifyDataSetChanged();
            }
            mBluetoothAdapter.stopLeScan(leScanCallback);
            mBluetoothAdapter.startLeScan(leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device,
                                     int rssi, byte[] scanRecord) {
                    if (!bluetoothDevices.contains(device) && device.getName() != null) {
                        bluetoothDevices.add(device);
                        deviceAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so the list is cleared and scanned again
        // each time, and the refresh command only reaches a device if a connection is still open.
        checkBluetooth();
        BluetoothMessage.sendMessage("刷新设备信息");
    }


    private void refresh(String str) {
        // Gson parses into a raw List, so each element keeps its JSON type. Element 3 and element
        // 4 must be JSON strings of digits: a JSON number would come back as a Double, fail the
        // cast to String, and be caught in onNext.
        List<String> mList = new Gson().fromJson(str, List.class);
        tips.setText(mList.get(0));
        charger.setText(mList.get(1) + "% ");
        network.setText(mList.get(2) + " ");
        long ram = Long.parseLong(mList.get(3));
        // The RAM value is shown as a percentage of 1024 MB, rounded up: 512 gives 50.0, which is
        // 50%; 300 gives 29.3, which is 30%.
        int ramPercent = (int) Math.ceil(ram / 10.24);
        mRam.setText(ramPercent + "%" + "(" + ram + "MB/1024MB) ");
        long rom = Long.parseLong(mList.get(4));
        // The ROM value is shown as a percentage of 8192 MB, rounded up: 4096 gives 50%; 1000
        // gives 12.2, which is 13%.
        int romPercent = (int) Math.ceil(rom / 81.92);
        mRom.setText(romPercent + "%" + "(" + rom + "MB/8192MB) ");
    }

    private void refresh2(String str) {
        // The device list and scan button give way to the info panel and the provisioning and
        // refresh controls.
        lvDevices.setVisibility(View.GONE);
        button.setVisibility(View.GONE);
        peiwang.setVisibility(View.VISIBLE);
        btRefresh.setVisibility(View.VISIBLE);
        lvInfo.setVisibility(View.VISIBLE);
        List<String> mList = new Gson().fromJson(str, List.class);
        mAddress.setText(mList.get(0) + " ");
        version.setText(mList.get(1) + " ");
        // When element 2 is exactly "123456", the ICCID view keeps its earlier text.
        if (!mList.get(2).equals("123456")) {
            iccid.setText(mList.get(2) + "  ");
        }
        if (mList.get(3).equals("1")) {
            // setChecked triggers the switch listener whenever the state actually changes, which
            // sends "打开WIFI" or "关闭WIFI" back to the device.
            wifiSwitch.setChecked(true);
        } else {
            wifiSwitch.setChecked(false);
        }
    }
}
