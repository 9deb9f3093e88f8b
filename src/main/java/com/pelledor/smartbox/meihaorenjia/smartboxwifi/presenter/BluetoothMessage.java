/*
 * Connects to a BLE device and turns its notifications into a stream of strings. Subscribing to
 * the Observable from getMessage opens the GATT connection. It discovers services, enables
 * notifications on every characteristic through descriptor writes made one at a time, and then
 * emits a ready marker. sendMessage writes text commands to one fixed characteristic of one fixed
 * service, and the device's replies come back on the same stream as notifications. All state sits
 * in static fields, so only one connection is active, and sendMessage has nothing to write through
 * until a subscription has connected.
 */
package com.pelledor.smartbox.meihaorenjia.smartboxwifi.presenter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.pelledor.smartbox.meihaorenjia.smartboxwifi.view.ProgressDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Static GATT helper. mGatt holds the latest connection, and sendMessage writes through it. A new
 * connection closes the one before it, and release closes the last.
 */
public class BluetoothMessage {

    private static BluetoothAdapter mBluetoothAdapter;
    private static BluetoothGatt mGatt;
    /**
     * sendMessage looks up this service and characteristic on every send, so if the device lacks
     * them after discovery, the send does nothing.
     */
    private static final String UUID_SERVICE_IMMEDIATE_ALERT = "00001802-0000-1000-8000-00805f9b34fb";
    private static final String UUID_CHARACTERISTIC_ALERT_LEVEL = "00002a06-0000-1000-8000-00805f9b34fb";

    /**
     * Replaced on every getMessage call; only the most recently built Observable is kept.
     */
    private static Observable<String> messageObs;


    public interface ResultListener {
        void onResult(String result);
    }

    /**
     * The connection starts only when the Observable is subscribed, and each subscription closes
     * mGatt and connects again. It emits "连接成功" after discovery, "连接失败" on any non-connected
     * state, and each notified value as a string.
     */
    public static Observable<String> getMessage(final Context context, final BluetoothDevice device) {

        // The adapter is resolved once, on the first call, through BluetoothManager on API 18+ and
        // through getDefaultAdapter below that.
        if (mBluetoothAdapter == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } else {
                BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = bm.getAdapter();
            }
        }


        // Observable.create defers the work, so nothing connects until subscribe is called;
        // subscribeOn puts the connectGatt call on the main thread.
        messageObs = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) throws Exception {

                if (mGatt != null) {
                    mGatt.close();
                }
                // With autoConnect false, Android tries a direct connection once instead of
                // waiting for the device in the background.
                mGatt = device.connectGatt(context, false, new BluetoothGattCallback() {

                    // GATT takes one request at a time: descriptor writes wait here for the one
                    // before them to finish.
                    private final Queue<BluetoothGattDescriptor> descriptorQueue = new LinkedList<>();

                    // Writes the next queued descriptor. When none is left, or one cannot be
                    // issued, it emits "连接成功", so that the first command is not sent while a
                    // write is still pending.
                    private void writeNextDescriptor(BluetoothGatt gatt) {
                        BluetoothGattDescriptor descriptor = descriptorQueue.poll();
                        if (descriptor == null || !gatt.writeDescriptor(descriptor)) {
                            emitter.onNext("连接成功");
                        }
                    }

                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        super.onConnectionStateChange(gatt, status, newState);
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//若手机Android版本大于等于21，即Android 5.0，则请求
                                // On API 21+ this asks for a 100-byte MTU, which allows up to 97
                                // bytes of payload per write or notification; below 21 the default
                                // MTU stays.
                                gatt.requestMtu(100);//gatt为BluetoothGatt，100为所需的MTU值，返回是否请求成功的boolean值
                            }
                            try {
                                // The two-second sleep blocks this callback's thread before
                                // discovery; if the sleep is interrupted, discoverServices is
                                // skipped and no ready marker follows.
                                Thread.sleep(2000);
                                gatt.discoverServices();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.e("测试", "连接成功");
                        } else {
                            // Every state other than connected, including disconnecting, emits
                            // "连接失败"; the emitter is not completed, so the stream stays open for
                            // later events.
                            emitter.onNext("连接失败");
                            Log.e("测试", "连接失败");
                            gatt.discoverServices();
                        }


                        Log.e("测试", "discoverServices");
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        super.onServicesDiscovered(gatt, status);
                        Log.e("测试", "onServicesDiscovered11111");
                        List<BluetoothGattService> gattServices = gatt.getServices();
                        // Enables local notification on every characteristic of every service,
                        // then queues ENABLE_NOTIFICATION_VALUE for each of its descriptors.
                        for (BluetoothGattService bluetoothGattService : gattServices) {
                            List<BluetoothGattCharacteristic> gattCharacteristics =
                                    bluetoothGattService.getCharacteristics();
                            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                                if (gatt == null || gattCharacteristic == null) {
                                    // This return leaves the whole callback, so
                                    // writeNextDescriptor is never reached and "连接成功" is not
                                    // emitted for this connection.
                                    return;
                                }

                                // setCharacteristicNotification only enables delivery on the phone
                                // side; the descriptor writes queued below are what tell the
                                // device to send. Descriptors are queued only when this returns
                                // true.
                                boolean isEnableNotification =
                                        gatt.setCharacteristicNotification(gattCharacteristic, true);

                                if (isEnableNotification) {
                                    List<BluetoothGattDescriptor> descriptorList =
                                            gattCharacteristic.getDescriptors();
                                    if (descriptorList != null && descriptorList.size() > 0) {
                                        for (BluetoothGattDescriptor descriptor : descriptorList) {
                                            // Every descriptor of the characteristic gets the
                                            // notification-enable value, not only the client
                                            // configuration descriptor.
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            descriptorQueue.add(descriptor);
                                        }
                                    }
                                }
                            }
                        }
                        // "连接成功" follows the last write, even when no notification could be enabled.
                        writeNextDescriptor(gatt);
                        Log.e("测试", "onServicesDiscovered");
                    }

                    @Override
                    public void onCharacteristicRead(BluetoothGatt gatt,
                                                     BluetoothGattCharacteristic characteristic,
                                                     int status) {
                        super.onCharacteristicRead(gatt, characteristic, status);

                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt,
                                                      BluetoothGattCharacteristic characteristic,
                                                      int status) {
                        super.onCharacteristicWrite(gatt, characteristic, status);

                        byte[] bytes = characteristic.getValue();
                        // new String uses the platform default charset, which is UTF-8 on Android,
                        // so the device's bytes are read as UTF-8.
                        String s = new String(bytes);
                        Log.e("测试", "收到111：" + s);
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt,
                                                        BluetoothGattCharacteristic characteristic) {
                        super.onCharacteristicChanged(gatt, characteristic);
                        byte[] bytes = characteristic.getValue();
                        String s = new String(bytes);
                        // Each notification becomes one emission, so a message the device splits
                        // across notifications reaches subscribers as separate strings.
                        emitter.onNext(s);
                        Log.e("测试", "收到：" + s);
                    }

                    @Override
                    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        super.onDescriptorRead(gatt, descriptor, status);
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        super.onDescriptorWrite(gatt, descriptor, status);
                        // The status is not checked, so a failed descriptor write still moves the
                        // queue forward; the ready marker comes after the last one either way.
                        writeNextDescriptor(gatt);
                    }

                });
            }
        }).subscribeOn(AndroidSchedulers.mainThread());



        return messageObs;
    }

    /**
     * With no connection, service or characteristic, the call returns silently. A false result
     * from writeCharacteristic, which happens for example while another GATT request is pending,
     * is only logged.
     */
    public static void sendMessage(String message) {
        if (mGatt != null) {
            BluetoothGattService mBluetoothGattService = mGatt.getService(UUID.fromString(UUID_SERVICE_IMMEDIATE_ALERT));

            if (mBluetoothGattService != null) {
                BluetoothGattCharacteristic chara = mBluetoothGattService.getCharacteristic(UUID.fromString(UUID_CHARACTERISTIC_ALERT_LEVEL));
                if (chara != null) {
                    chara.setValue(message);
                    boolean result = mGatt.writeCharacteristic(chara);
                    Log.e("测试", "send结果33" + result);
                }
            }
        }
    }

    /**
     * Dismisses the progress dialog and closes the connection.
     */
    public static void release() {
        // The dialog is dismissed even when there is no connection to close.
        ProgressDialog.dismiss();
        if (mGatt != null) {
            mGatt.close();
            // Clearing the field turns later sendMessage calls into no-ops until a new
            // subscription connects.
            mGatt = null;
        }
    }

}
