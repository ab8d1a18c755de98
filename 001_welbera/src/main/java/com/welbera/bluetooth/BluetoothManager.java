/*
 * Keeps one classic Bluetooth RFCOMM link to a device chosen by its MAC address, and also finds
 * nearby devices, pairs with unbonded ones and sends and receives framed data over the socket
 * streams. startSearch registers BTBroadcastReceiver, which reports found devices to the search
 * listener. startBluetooth runs startBluetoothSync on a new thread; when that returns the
 * not-paired code 0xf009, it starts pairing, and BondBroadcastReceiver later creates and connects
 * the socket and reports to the same listener. After a connect, BTConnectionBroadcastReceiver
 * watches for the link dropping and calls stopBluetoothSync. bluetoothSend writes a command;
 * bluetoothRecv polls until isReceiveALL accepts a frame, stores it in recvData and raises
 * isResetSuccess, which getResetState waits on from another thread. The shared fields are read and
 * written from the caller's thread, worker threads and receiver callbacks.
 */
package com.welbera.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.welbera.mposInterface.MPosListeners;
import com.welbera.util.DeviceDependency;
import com.welbera.util.LogUtil;
import com.welbera.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.UUID;

/**
 * One instance holds at most one socket. A connect to a different identifier while isConnected is
 * true is refused with 0xf008, and the current link is not replaced.
 */
@SuppressLint("DefaultLocale")
public class BluetoothManager {
    /**
     * The same context registers and unregisters all three receivers, so it must stay the one
     * passed to the constructor.
     */
    private Context mConext;
    /**
     * Set by startSearch and used by BTBroadcastReceiver. It is null until the first startSearch.
     */
    private MPosListeners.StartSearchListener mListener;
    /**
     * Set on the worker thread in startBluetooth and read later by BondBroadcastReceiver, so each
     * new startBluetooth call takes over the pairing result of an earlier one.
     */
    private MPosListeners.StartBluetoothListener startBluetoothListener;
    /**
     * Refreshed by startSearch and stopSearch. BTBroadcastReceiver uses it to start discovery
     * after an adapter state change.
     */
    private BluetoothAdapter mBtAdapter;
    /**
     * A null socket means no link. bluetoothSend, bluetoothRecv and both stop methods test it for
     * that. It is set by a successful socket creation and cleared by a failed connect or by a
     * stop.
     */
    private BluetoothSocket socket;
    /**
     * Non-null only while a search receiver is registered. It is cleared by stopSearch or by the
     * receiver itself when discovery finishes.
     */
    private BTBroadcastReceiver mReceiver;
    /**
     * Non-null only between registration in startBluetooth and the end of bonding in
     * BondBroadcastReceiver.
     */
    private BondBroadcastReceiver mBondReceiver;
    /**
     * Created here so the first registerDeviceStateRecviver can try to unregister it. Both stop
     * methods set it to null, and the next connect creates it again.
     */
    private BTConnectionBroadcastReceiver mConnectionReceiver = new BTConnectionBroadcastReceiver();

    /**
     * Both stream fields are filled by bluetoothSend or bluetoothRecv and closed only by
     * stopBluetoothSync.
     */
    private InputStream socketIn = null;
    private OutputStream socketOut = null;

    /**
     * Success paths set errMsg to an empty string but leave errCode untouched, so errCode keeps
     * the code of the last failure that set one. It starts at 0.
     */
    private int errCode;
    private String errMsg = "设备未连接";

    /**
     * Stays false until a connect succeeds. A failed connect, a stop, or an ACL disconnect of
     * mDeviceIdentifier clears it.
     */
    private boolean isConnected = false;
    private String mDeviceName = "";
    /**
     * Broadcasts from the bond and connection receivers are matched against this address. It is
     * set before the adapter checks, so it keeps the last requested address even after a failed
     * connect, until a stop clears it.
     */
    private String mDeviceIdentifier = "";
    /**
     * True only while bluetoothRecv is waiting. bluetoothSend refuses to write while it is set,
     * unless resetFlag is true.
     */
    private boolean isBusy = false;
    /**
     * Holds the last complete frame from bluetoothRecv. setResponseData can also replace it.
     */
    public byte[] recvData = null;
    /**
     * Volatile because getResetState polls it from another thread while bluetoothRecv sets it.
     */
    private volatile boolean isResetSuccess = false;
    /**
     * When true, bluetoothSend writes even while another thread is inside bluetoothRecv.
     */
    private boolean resetFlag = false;

    /**
     * Only read and written through getResponseDataTable and setResponseDataTable.
     */
    private Hashtable<String, byte[]> mResponseData;

    /**
     * The service record UUID passed to both the secure and the insecure socket factory calls.
     */
    private final static UUID CUSTOM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The result of getResetState: Success when a frame arrived within the time limit, otherwise
     * Timeout.
     */
    public enum ResetState {Timeout, Success}

    /**
     * Keeps only the context. The adapter is fetched on each search or connect.
     */
    public BluetoothManager(Context con) {
        this.mConext = con;
    }

    /**
     * Returns the current socket, which may be null. When it is null, the error fields are set to
     * 0xf004 before returning.
     */
    public BluetoothSocket getBluetoothSocket() {
        if (socket == null) {
            this.errCode = 0xf004;
            this.errMsg = "device is not connected";
            LogUtil.logWithInfo("BluetoothSocket == null", "w", Thread.currentThread().getStackTrace());
        }
        return socket;
    }

    /**
     * Returns -1 when the device has no adapter, setting errMsg but leaving errCode as it was, and
     * returns 0 otherwise. Found devices and completion reach the listener later through
     * BTBroadcastReceiver.
     */
    public int startSearch(MPosListeners.StartSearchListener listener) {
        mListener = listener;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBtAdapter == null) {
            LogUtil.logWithInfo("no bluetooth adapt", "e", Thread.currentThread().getStackTrace());
            this.errMsg = "no bluetooth adapt";
            return -1;
        } else {
            // Records whether discovery can start right away. When the adapter is off, the start
            // is left to the ACTION_STATE_CHANGED branch of the receiver.
            boolean isEnabled = true;

            if (!mBtAdapter.isEnabled()) {
                // Turning the adapter on is asynchronous. Discovery cannot start until the state
                // broadcast arrives, so isEnabled becomes false.
                mBtAdapter.enable();
                isEnabled = false;
            }

            // A discovery already running is cancelled first, so this search reports through the
            // new receiver from a fresh start.
            if (mBtAdapter.isDiscovering()) {
                LogUtil.logWithInfo("BluetoothAdapter isDiscovering, then cancel", "i", Thread.currentThread().getStackTrace());
                mBtAdapter.cancelDiscovery();
            }

            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Each call registers a fresh receiver in place of the previous one. The receiver
            // unregisters itself on DISCOVERY_FINISHED, or is unregistered by stopSearch.
            if (mReceiver != null) {
                this.mConext.unregisterReceiver(mReceiver);
            }
            mReceiver = new BTBroadcastReceiver();
            this.mConext.registerReceiver(mReceiver, intentFilter);
            LogUtil.logWithInfo("BTBroadcastReceiver register", "w", Thread.currentThread());
            LogUtil.logWithInfo("BluetoothAdapter isEnabled:" + isEnabled, "i", Thread.currentThread().getStackTrace());
            // Started here only when the adapter was already on.
            if (isEnabled) {
                mBtAdapter.startDiscovery();
            }

            return 0;
        }
    }

    /**
     * Works on the caller's thread. A null mReceiver is skipped, so the method can be called when
     * no search is running.
     */
    public void stopSearch(MPosListeners.StopSearchListener listener) {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // The receiver is unregistered also while the adapter is still being enabled, so no
        // discovery starts after the stop. The listener gets onStopSucc either way.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        if (mReceiver != null) {
            this.mConext.unregisterReceiver(mReceiver);
            LogUtil.logWithInfo("BTBroadcastReceiver unregisterReceiver", "w", Thread.currentThread());
            mReceiver = null;
        }
        listener.onStopSucc();
    }

    /**
     * Returns at once. The listener is called on the new thread, or, when pairing is needed, later
     * from the bond receiver's thread.
     */
    public void startBluetooth(final String deviceName, final String deviceIdentifier,
                               final MPosListeners.StartBluetoothListener listener) {
        new Thread() {
            @Override
            public void run() {
                // Kept in a field because BondBroadcastReceiver reports to it after this thread
                // has ended.
                startBluetoothListener = listener;
                boolean isSucc = startBluetoothSync(deviceName, deviceIdentifier);
                LogUtil.logWithInfo("startBluetoothSync isSucc:" + isSucc, "e", Thread.currentThread().getStackTrace());
                if (isSucc) {
                    startBluetoothListener.onSucc();
                    LogUtil.logWithInfo("startBluetoothSync listener onSucc", "e", Thread.currentThread().getStackTrace());
                } else if (BluetoothManager.this.errCode == 0xf009) {
                    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothDevice device = null;
                    try {
                        // getRemoteDevice throws for a malformed address. The address has already
                        // passed this call in startBluetoothSync, so this branch covers a repeat
                        // of that check.
                        device = btAdapter.getRemoteDevice(deviceIdentifier);
                    } catch (Exception e) {
                        listener.onFail(0xf006, "bluetooth mac error:" + deviceIdentifier);
                        e.printStackTrace();
                        LogUtil.logWithInfo("bluetooth mac error:" + deviceIdentifier, "e", Thread.currentThread().getStackTrace());
                        BluetoothManager.this.errCode = 0xf006;
                        BluetoothManager.this.errMsg = "bluetooth mac error:" + deviceIdentifier;
                        return;
                    }


                    try {
                        // Pairing starts only if the device is still unbonded when this check
                        // runs.
                        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                            mBondReceiver = new BondBroadcastReceiver();
                            // The receiver is registered before createBond is invoked, so the
                            // first bond state broadcasts are not missed. Its broadcasts arrive on
                            // a thread of its own, since the connect that follows pairing blocks.
                            HandlerThread bondThread = new HandlerThread("BondBroadcastReceiver");
                            // The handler thread ends when the bond receiver quits its looper once
                            // bonding leaves BOND_BONDING.
                            bondThread.start();
                            mConext.registerReceiver(mBondReceiver, intentFilter, null, new Handler(bondThread.getLooper()));
                            LogUtil.logWithInfo("BondBroadcastReceiver registerReceiver", "w", Thread.currentThread());
                            // createBond is looked up and called through reflection. Any exception
                            // from the lookup or the call ends in the catch below.
                            Method creMethod = BluetoothDevice.class.getMethod("createBond");
                            LogUtil.logWithInfo("createBond", "i", Thread.currentThread().getStackTrace());
                            creMethod.invoke(device);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.logWithInfo("bond fail", "e", Thread.currentThread().getStackTrace());
                        // The listener gets 0xf001, while the errCode field keeps the 0xf009 set
                        // by startBluetoothSync. Only errMsg is updated here.
                        listener.onFail(0xf001, "bond fail");
                        BluetoothManager.this.errMsg = "bond fail";
                    }
                } else {
                    listener.onFail(BluetoothManager.this.errCode, BluetoothManager.this.errMsg);
                }
            }
        }.start();
    }

    /**
     * Blocks on the caller's thread through socket.connect and returns true only when a socket is
     * connected. On false, errCode and errMsg give the reason. The checks run in order: existing
     * link, adapter present, adapter on, address valid, device bonded. Then a socket is created
     * and connected.
     */
    public boolean startBluetoothSync(String deviceName, String deviceIdentifier) {
        if (isConnected) {
            // A repeated connect to the same address returns true without touching the socket.
            if (mDeviceIdentifier.equals(deviceIdentifier)) {
                LogUtil.logWithInfo("device has connected", "i", Thread.currentThread().getStackTrace());
                return true;
            } else {
                // A connect to another address clears isConnected and fails with 0xf008. The
                // socket field is left as it is.
                isConnected = false;
                LogUtil.logWithInfo("has connected other device,please disconnect first", "e", Thread.currentThread().getStackTrace());
                this.errCode = 0xf008;
                this.errMsg = "has connected other device,please disconnect first";
                return false;
            }
        }

        // Stored before the adapter checks so that BondBroadcastReceiver, which filters broadcasts
        // on mDeviceIdentifier, can follow this device if pairing starts.
        this.mDeviceName = deviceName;
        this.mDeviceIdentifier = deviceIdentifier;

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            LogUtil.logWithInfo("no bluetooth adapt", "e", Thread.currentThread().getStackTrace());
            this.errCode = 0xf000;
            this.errMsg = "no bluetooth adapt";
            isConnected = false;
            return false;
        }

        if (!btAdapter.isEnabled()) {
            LogUtil.logWithInfo("bluetooth adapt state off", "e", Thread.currentThread().getStackTrace());
            this.errCode = 0xf007;
            this.errMsg = "bluetooth adapt state off";
            isConnected = false;
            return false;
        }

        BluetoothDevice device = null;
        try {
            // getRemoteDevice throws for an address that is not a valid MAC string, which is
            // reported as 0xf006.
            device = btAdapter.getRemoteDevice(deviceIdentifier);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logWithInfo("bluetooth mac error:" + deviceIdentifier, "e", Thread.currentThread().getStackTrace());
            this.errCode = 0xf006;
            this.errMsg = "bluetooth mac error:" + deviceIdentifier;
            isConnected = false;
            return false;
        }

        // A running discovery is cancelled before the connect, since an active inquiry competes
        // with the connect for the adapter.
        if (btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
        }

        // This path does not set isConnected. 0xf009 tells startBluetooth to start pairing.
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            LogUtil.logWithInfo(" device not paired", "e", Thread.currentThread().getStackTrace());
            this.errCode = 0xf009;
            this.errMsg = " device not paired";
            return false;
        } else {
            // The socket type follows DeviceDependency. A fixed channel wins over a secure socket,
            // and the insecure service record socket is the fallback.
            if (DeviceDependency.shouldUseFixChannel()) {
                // hidden API: insecure RFCOMM socket on fixed channel 6
                try {
                    // Each of the reflection failures below ends with 0xf001 "create rfcomm fail"
                    // and isConnected false.
                    Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
                    this.socket = (BluetoothSocket) m.invoke(device, 6);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    LogUtil.logWithInfo("invoke SecurityException:create rfcomm fail", "e", Thread.currentThread().getStackTrace());
                    this.errCode = 0xf001;
                    this.errMsg = "create rfcomm fail";
                    isConnected = false;
                    return false;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    LogUtil.logWithInfo("invoke NoSuchMethodException:create rfcomm fail", "e", Thread.currentThread().getStackTrace());
                    this.errCode = 0xf001;
                    this.errMsg = "create rfcomm fail";
                    isConnected = false;
                    return false;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    LogUtil.logWithInfo("invoke IllegalArgumentException:create rfcomm fail", "e", Thread.currentThread().getStackTrace());
                    this.errCode = 0xf001;
                    this.errMsg = "create rfcomm fail";
                    isConnected = false;
                    return false;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    LogUtil.logWithInfo("invoke IllegalAccessException:create rfcomm fail", "e", Thread.currentThread().getStackTrace());
                    this.errCode = 0xf001;
                    this.errMsg = "create rfcomm fail";
                    isConnected = false;
                    return false;
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    LogUtil.logWithInfo("invoke InvocationTargetException:create rfcomm fail", "e", Thread.currentThread().getStackTrace());
                    this.errCode = 0xf001;
                    this.errMsg = "create rfcomm fail";
                    isConnected = false;
                    return false;
                }
            } else if (DeviceDependency.shouldUseSecure()) {
                try {
                    this.socket = device.createRfcommSocketToServiceRecord(CUSTOM_UUID);
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.logWithInfo("UseSe:create rfcomm fail", "e", Thread.currentThread().getStackTrace());
                    this.errCode = 0xf001;
                    this.errMsg = "create rfcomm fail";
                    isConnected = false;
                    return false;
                }
            } else {
                try {
                    this.socket = device.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.logWithInfo("UseInse:create rfcomm fail", "e", Thread.currentThread().getStackTrace());
                    this.errCode = 0xf001;
                    this.errMsg = "create rfcomm fail";
                    isConnected = false;
                    return false;
                }
            }

            try {
                // connect blocks until the link is up or fails. Every IOException is reported as
                // 0xf002 with the message "connect timeout", whatever its cause.
                this.socket.connect();
            } catch (IOException e) {
                LogUtil.logWithInfo("connect timeout", "e", Thread.currentThread().getStackTrace());
                LogUtil.logWithInfo("phone model:" + Build.MODEL, "i", Thread.currentThread().getStackTrace());
                e.printStackTrace();
                this.errCode = 0xf002;
                this.errMsg = "connect timeout";
                isConnected = false;
                try {
                    // The failed socket is closed and cleared, so later calls see no connection.
                    this.socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                this.socket = null;

                return false;
            }

            if (this.socket != null) {
                // Only errMsg is reset on success; errCode keeps its last value.
                this.errMsg = "";
                LogUtil.logWithInfo("connect success", "i", Thread.currentThread().getStackTrace());
                isConnected = true;
                // Called after each successful connect, so an ACL disconnect from this device
                // later runs stopBluetoothSync.
                registerDeviceStateRecviver();
            } else {
                this.errCode = 0xf004;
                this.errMsg = "device is not connected";
                LogUtil.logWithInfo("device is not connected", "i", Thread.currentThread().getStackTrace());
                isConnected = false;

                return false;
            }
        }

        return true;
    }

    /**
     * Finishes a connect begun by startBluetooth once pairing has ended. It uses the same socket
     * choice as startBluetoothSync and sends the result to startBluetoothListener.
     */
    private class BondBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.logWithInfo("action:" + action, "d", Thread.currentThread().getStackTrace());
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // ACTION_BOND_STATE_CHANGED carries the device whose bond state changed.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only the device being connected is followed. Its pairing has ended once the state
                // leaves BONDING, and the receiver and its thread are released then.
                if (!device.getAddress().equals(mDeviceIdentifier)) {
                    return;
                }
                // quitSafely stops the looper only after the current message is handled, so the
                // rest of this onReceive still runs and can connect.
                if (device.getBondState() != BluetoothDevice.BOND_BONDING && mBondReceiver != null) {
                    mConext.unregisterReceiver(mBondReceiver);
                    LogUtil.logWithInfo("BondBroadcastReceiver unregisterReceiver", "w", Thread.currentThread());
                    mBondReceiver = null;
                    Looper.myLooper().quitSafely();
                }
                // onReceive runs on the bond receiver's own thread, so socket.connect() below
                // blocks only that thread.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        LogUtil.logWithInfo("is pairing device", "d", Thread.currentThread().getStackTrace());
                        break;

                    case BluetoothDevice.BOND_BONDED:
                        LogUtil.logWithInfo("device paired", "d", Thread.currentThread().getStackTrace());

                        if (DeviceDependency.shouldUseFixChannel()) {
                            try {
                                Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
                                // Each failure below sets errCode, errMsg and isConnected, then
                                // calls onFail and returns. The socket field is left as it was.
                                socket = (BluetoothSocket) m.invoke(device, 6);
                            } catch (SecurityException e) {
                                e.printStackTrace();
                                LogUtil.logWithInfo("Bond invoke SecurityException:create rfcomm fail", "e", Thread.currentThread().getStackTrace());
                                errCode = 0xf001;
                                errMsg = "create rfcomm fail";
                                isConnected = false;
                                startBluetoothListener.onFail(errCode, errMsg);
                                return;
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                                LogUtil.logWithInfo("Bond invoke NoSuchMethodException:create rfcomm fail", "e", Thread.currentThread().getStackTrace());
                                errCode = 0xf001;
                                errMsg = "create rfcomm fail";
                                isConnected = false;
                                startBluetoothListener.onFail(errCode, errMsg);
                                return;
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                LogUtil.logWithInfo("Bond invoke IllegalArgumentException:create rfcomm fail", "e", Thread.currentThread().getStackTrace());
                                errCode = 0xf001;
                                errMsg = "create rfcomm fail";
                                isConnected = false;
                                startBluetoothListener.onFail(errCode, errMsg);
                                return;
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                                LogUtil.logWithInfo("Bond invoke IllegalAccessException:create rfcomm fail", "e", Thread.currentThread().getStackTrace());
                                errCode = 0xf001;
                                errMsg = "create rfcomm fail";
                                isConnected = false;
                                startBluetoothListener.onFail(errCode, errMsg);
                                return;
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                                LogUtil.logWithInfo("Bond invoke InvocationTargetException:create rfcomm fail", "e", Thread.currentThread().getStackTrace());
                                errCode = 0xf001;
                                errMsg = "create rfcomm fail";
                                isConnected = false;
                                startBluetoothListener.onFail(errCode, errMsg);
                                return;
                            }
                        } else if (DeviceDependency.shouldUseSecure()) {
                            try {
                                socket = device.createRfcommSocketToServiceRecord(CUSTOM_UUID);
                            } catch (IOException e) {
                                e.printStackTrace();
                                LogUtil.logWithInfo("Bond UseSe:create rfcomm fail", "e", Thread.currentThread().getStackTrace());
                                errCode = 0xf001;
                                errMsg = "create rfcomm fail";
                                isConnected = false;
                                startBluetoothListener.onFail(errCode, errMsg);
                                return;
                            }
                        } else {
                            try {
                                socket = device.createInsecureRfcommSocketToServiceRecord(CUSTOM_UUID);
                            } catch (IOException e) {
                                e.printStackTrace();
                                LogUtil.logWithInfo("Bond UseInse:create rfcomm fail", "e", Thread.currentThread().getStackTrace());
                                errCode = 0xf001;
                                errMsg = "create rfcomm fail";
                                isConnected = false;
                                startBluetoothListener.onFail(errCode, errMsg);
                                return;
                            }
                        }


                        try {
                            // Blocks the bond thread until the link is up or fails.
                            socket.connect();
                        } catch (IOException e) {
                            LogUtil.logWithInfo("socket connect timeout", "e", Thread.currentThread().getStackTrace());
                            LogUtil.logWithInfo("phone model:" + Build.MODEL, "i", Thread.currentThread().getStackTrace());
                            e.printStackTrace();
                            try {
                                socket.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            socket = null;
                            // The listener gets 0xf002, but only errMsg is updated here; the
                            // errCode field keeps its last value.
                            startBluetoothListener.onFail(0xf002, "connect timeout");
                            errMsg = "connect timeout";
                            return;
                        }

                        if (socket != null) {
                            isConnected = true;
                            LogUtil.logWithInfo("connect success", "i", Thread.currentThread().getStackTrace());
                            // onSucc is called before the disconnect receiver is registered.
                            startBluetoothListener.onSucc();
                            registerDeviceStateRecviver();
                        } else {
                            // Only errMsg is updated here. isConnected and errCode keep their
                            // values.
                            startBluetoothListener.onFail(0xf004, "device is not connected");
                            errMsg = "device is not connected";
                            LogUtil.logWithInfo("device is not connected", "i", Thread.currentThread().getStackTrace());
                        }
                        break;

                    case BluetoothDevice.BOND_NONE:
                        // Pairing was refused or failed.
                        LogUtil.logWithInfo("paired none", "d", Thread.currentThread().getStackTrace());
                        // The listener gets 0xf001 with "bond fail", and both error fields are set
                        // to match.
                        errCode = 0xf001;
                        errMsg = "bond fail";
                        startBluetoothListener.onFail(errCode, errMsg);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread, and so does the
     * stopBluetoothSync it calls.
     */
    private class BTConnectionBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.logWithInfo("action:" + action, "d", Thread.currentThread().getStackTrace());
            // Only ACL_DISCONNECTED of the connected device is acted on. The other actions
            // registered in registerDeviceStateRecviver are only logged.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // An ACL_DISCONNECTED for any other address is ignored, which keeps the current link
            // when some other device drops.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && mDeviceIdentifier.equals(device.getAddress())) {
                isConnected = false;
                stopBluetoothSync();
            }

        }
    }

    /**
     * Called after each successful connect. It unregisters the previous registration first, so the
     * receiver is never registered twice.
     */
    private void registerDeviceStateRecviver() {
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // The receiver is null after either stop method, and a new one is made here.
        if (mConnectionReceiver == null) {
            mConnectionReceiver = new BTConnectionBroadcastReceiver();
        } else {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver was never
                // registered, such as on the first connect.
                this.mConext.unregisterReceiver(mConnectionReceiver);
                LogUtil.logWithInfo("BTConnectionBroadcastReceiver unregisterReceiver", "w", Thread.currentThread());
            } catch (IllegalArgumentException e) {
                // not registered yet
            }
        }

        this.mConext.registerReceiver(mConnectionReceiver, intentFilter);
        LogUtil.logWithInfo("BTConnectionBroadcastReceiver registerReceiver", "w", Thread.currentThread());
    }


    /**
     * Runs on a new thread, and the listener always gets onStopSucc. The address and errMsg are
     * cleared before the socket check, so they are reset even when no socket exists.
     */
    public void stopBluetooth(final MPosListeners.StopBluetoothListener listener) {
        new Thread() {
            @Override
            public void run() {
                mDeviceName = "";
                mDeviceIdentifier = "";
                errMsg = "";

                if (socket == null) {
                    LogUtil.logWithInfo("socket == null", "i", Thread.currentThread().getStackTrace());
                    listener.onStopSucc();
                    return;
                } else {
                    try {
                        // A failed close is only printed, and the socket is cleared anyway.
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    socket = null;

                    if (mConnectionReceiver != null) {
                        try {
                            BluetoothManager.this.mConext.unregisterReceiver(mConnectionReceiver);
                            LogUtil.logWithInfo("BTConnectionBroadcastReceiver unregisterReceiver", "w", Thread.currentThread());
                            mConnectionReceiver = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            mConnectionReceiver = null;
                        }
                    }

                    isConnected = false;
                    listener.onStopSucc();
                }
            }
        }.start();
    }

    /**
     * Does what stopBluetooth does on the caller's thread, and also closes the stream fields.
     * BTConnectionBroadcastReceiver calls it when the link drops.
     */
    public boolean stopBluetoothSync() {
        mDeviceName = "";
        mDeviceIdentifier = "";
        errMsg = "";

        if (socket == null) {
            isConnected = false;
            LogUtil.logWithInfo("socket == null", "i", Thread.currentThread().getStackTrace());
            return true;
        } else {
            // The order is output, then input, then socket; without a prior bluetoothSend both
            // stream fields are null and only the socket is closed. If one close throws, the fields
            // after it keep their values and the connection receiver stays registered. The method
            // returns true on every path.
            try {
                if (socketOut != null) {
                    socketOut.close();
                }
                if (socketIn != null) {
                    socketIn.close();
                }
                socket.close();
                socketOut = null;
                socketIn = null;
                socket = null;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }

            if (mConnectionReceiver != null) {
                try {
                    BluetoothManager.this.mConext.unregisterReceiver(mConnectionReceiver);
                    LogUtil.logWithInfo("BTConnectionBroadcastReceiver unregisterReceiver", "w", Thread.currentThread());
                    mConnectionReceiver = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    mConnectionReceiver = null;
                }
            }

            isConnected = false;
            return true;
        }
    }

    /**
     * Clears isResetSuccess first, so a following getResetState waits for the reply to this write
     * rather than an earlier one. It returns false with errMsg set on null data, no socket or a
     * busy receiver. errCode is set only when a stream cannot be obtained (0xf003).
     */
    public boolean bluetoothSend(byte[] data) {
        this.isResetSuccess = false;

        if (data == null) {
            this.errMsg = "send data null";
            return false;
        } else if (this.socket == null) {
            this.errMsg = "device is not connected";
            return false;
        } else {
            // While another thread sits in bluetoothRecv, a write is refused unless
            // setResetFlag(true) was called.
            if (this.resetFlag == false && this.isBusy == true) {
                this.errMsg = "communication is busy";
                return false;
            }


            LogUtil.logWithInfo("bluetoothSend", "w", Thread.currentThread());
            try {
                // The stream fields are filled here, and stopBluetoothSync closes them with the
                // socket.
                this.socketOut = this.socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
                this.errCode = 0xf003;
                this.errMsg = "get output stream fail";
                return false;
            }

            if (this.socketOut == null) {
                this.errMsg = "bluetooth output stream null";
                return false;
            } else {
                try {
                    this.socketIn = this.socket.getInputStream();
                } catch (Exception e) {
                    e.printStackTrace();
                    this.errCode = 0xf003;
                    this.errMsg = "get input stream fail";
                    return false;
                }

                int len;
                try {
                    // available does not block. A nonzero count means unread bytes from an earlier
                    // reply are waiting.
                    len = this.socketIn.available();
                } catch (Exception e) {
                    e.printStackTrace();
                    this.errMsg = "read error";
                    return false;
                }

                // drain stale bytes left in the input buffer before writing
                if (len != 0) {
                    // A single read of at most 2048 bytes. Any bytes beyond that stay in the
                    // stream for the next bluetoothRecv.
                    byte[] temp = new byte[2048];
                    int dataLength;
                    try {
                        dataLength = this.socketIn.read(temp, 0, temp.length);
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.errMsg = "read fail";
                        LogUtil.logWithInfo("test read fail", "e", Thread.currentThread().getStackTrace());
                        return false;
                    }

                    if (dataLength > 0) {
                        byte[] data1 = new byte[dataLength];
                        System.arraycopy(temp, 0, data1, 0, dataLength);
                    } else {
                        LogUtil.logWithInfo("dataLength length:" + dataLength, "e", Thread.currentThread().getStackTrace());
                    }
                }

                try {
                    // The write can block until the data is handed to the socket. Any exception
                    // becomes "write fail".
                    this.socketOut.write(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    this.errMsg = "write fail";
                    return false;
                }

                // Only errMsg is reset on success.
                this.errMsg = "";
                return true;
            }
        }
    }

    /**
     * Waits up to timeout seconds, polling every 50 ms, for one complete frame. It returns the
     * frame, also stored in recvData, or null with errMsg set. A timeout of 0 or less is rejected
     * before any stream is touched.
     */
    public byte[] bluetoothRecv(int timeout) {
        byte[] dataBytes = null;
        byte[] data = null;

        if (timeout <= 0) {
            this.errMsg = "timeout error";
            return null;
        } else if (this.socket == null) {
            this.errMsg = "device is not connected";
            return null;
        } else {
            try {
                this.socketIn = this.socket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
                this.errCode = 0xf003;
                this.errMsg = "get input stream fail";
                return null;
            }

            if (this.socketIn == null) {
                this.errMsg = "bluetooth input stream null";
                return null;
            } else {
                int dataLength = 0;
                // One start time covers both the wait for the first bytes and the wait for the
                // rest of the frame.
                long markedTime = System.currentTimeMillis();

                // Every return after this point clears isBusy, so bluetoothSend only blocks during
                // the wait.
                isBusy = true;

                LogUtil.logWithInfo("bluetoothRecv", "w", Thread.currentThread());
                while (true) {
                    // A stop on another thread can null the socket during the wait. The loop then
                    // breaks, and the check after it reports "device is not connected".
                    if (this.socket == null || this.socketIn == null) {
                        break;
                    } else if ((System.currentTimeMillis() - markedTime) >= (timeout * 1000)) {
                        LogUtil.logWithInfo("read timeout", "e", Thread.currentThread().getStackTrace());
                        this.errMsg = "read timeout";
                        isBusy = false;
                        return null;
                    } else {
                        int len;
                        try {
                            len = this.socketIn.available();
                        } catch (Exception e) {
                            e.printStackTrace();
                            this.errMsg = "read error";
                            isBusy = false;
                            return null;
                        }

                        if (len != 0) {
                            // A 4096-byte buffer holds the whole frame. Later chunks are appended
                            // after dataLength.
                            data = new byte[4096];
                            try {
                                dataLength = this.socketIn.read(data, 0, data.length);
                                LogUtil.logWithInfo("dataLength:" + dataLength, "e", Thread.currentThread().getStackTrace());
                            } catch (Exception e) {
                                e.printStackTrace();
                                this.errMsg = "read fail";
                                isBusy = false;
                                return null;
                            }

                            // -1 means the stream has ended, which happens when the remote side
                            // closed the link.
                            if (dataLength == -1) {
                                this.errMsg = "input stream buffer error";
                                isBusy = false;
                                return null;
                            } else {
                                // data1 is an exact-length copy for isReceiveALL, which checks the
                                // array's last bytes rather than the buffer's.
                                byte[] data1 = new byte[dataLength];
                                System.arraycopy(data, 0, data1, 0, dataLength);

                                // keep reading until a complete frame has arrived
                                while (!isReceiveALL(data1)) {
                                    // The rest of the frame must come within the same timeout;
                                    // read() is called only once bytes are waiting.
                                    if ((System.currentTimeMillis() - markedTime) >= (timeout * 1000)) {
                                        LogUtil.logWithInfo("read timeout", "e", Thread.currentThread().getStackTrace());
                                        this.errMsg = "read timeout";
                                        isBusy = false;
                                        return null;
                                    }
                                    try {
                                        // If available throws, the exception is only printed and
                                        // the read below still goes ahead.
                                        if (this.socketIn.available() == 0) {
                                            Thread.sleep(50);
                                            continue;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    LogUtil.logWithInfo("bluetoothRecv:" + Util.BytesToString(data), "i", Thread.currentThread().getStackTrace());
                                    LogUtil.logWithInfo("not complete", "e", Thread.currentThread().getStackTrace());
                                    // A blocking read of at most 1024 bytes, called only after the
                                    // wait above or after an available error.
                                    byte[] retData = readBluetoothBuf();
                                    if (retData == null) {
                                        this.errMsg = "bluetooth received data imcomplete";
                                        isBusy = false;
                                        return null;
                                    } else if (retData.length > data.length - dataLength) {
                                        LogUtil.logWithInfo("received data exceeds buffer", "e", Thread.currentThread().getStackTrace());
                                        this.errMsg = "bluetooth received data too long";
                                        isBusy = false;
                                        return null;
                                    } else {
                                        System.arraycopy(retData, 0, data, dataLength, retData.length);
                                        dataLength += retData.length;

                                        data1 = new byte[dataLength];
                                        System.arraycopy(data, 0, data1, 0, dataLength);
                                    }
                                }

                                // A copy of exactly dataLength bytes is returned, so callers never
                                // see the unused buffer tail.
                                dataBytes = new byte[dataLength];
                                System.arraycopy(data, 0, dataBytes, 0, dataLength);
                            }

                            break;
                        } else {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }

                // Reached after a break, where a null socket or stream means a stop ran during the
                // wait.
                if (this.socket == null || this.socketIn == null) {
                    this.errMsg = "device is not connected";
                    isBusy = false;
                    return null;
                } else {
                    this.errMsg = "";

                    this.recvData = dataBytes;
                    // isBusy is still true here unless another thread changed it, so a normal
                    // receive sets isResetSuccess for getResetState.
                    if (isBusy == true) {
                        this.isResetSuccess = true;
                    }
                    isBusy = false;
                    LogUtil.logWithInfo("bluetooth recv:" + Util.BytesToString(this.recvData), "w", Thread.currentThread().getStackTrace());

                    return dataBytes;
                }
            }
        }
    }

    // a complete frame is at least 8 bytes long with 0x03 right before the last byte
    public boolean isReceiveALL(byte[] recvData) {
        if (recvData.length < 8) {
            return false;
        }

        if (recvData[recvData.length - 2] == 0x03) {
            return true;
        }

        return false;
    }

    /**
     * Reads the flag and clears it in one step, so each received frame satisfies at most one
     * check.
     */
    private boolean getResetReturn() {
        if (isResetSuccess == true) {
            isResetSuccess = false;
            return true;
        }

        return false;
    }

    /**
     * Spins without sleeping for up to timeout seconds; for example, 2 gives 2000 ms. It returns
     * Success as soon as a frame received after the last bluetoothSend has set the flag.
     */
    public ResetState getResetState(int timeout) {
        long makedTime = System.currentTimeMillis();

        while ((System.currentTimeMillis() - makedTime) < timeout * 1000) {
            if (getResetReturn() == true) {
                return ResetState.Success;
            }
        }

        return ResetState.Timeout;
    }

    /**
     * Set to true before sending while a receive is waiting, so bluetoothSend skips its busy
     * check.
     */
    public void setResetFlag(boolean flag) {
        this.resetFlag = flag;
    }

    /**
     * Lets a caller see whether a bluetoothRecv is in progress before sending.
     */
    public boolean getBusyFlag() {
        return this.isBusy;
    }

    /**
     * Returns the bytes of a single read, at most 1024. It returns null with errMsg set when the
     * read throws or the stream has ended.
     */
    private byte[] readBluetoothBuf() {
        byte[] retData = null;
        int dataLength;
        byte[] data = new byte[1024];

        try {
            dataLength = this.socketIn.read(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
            this.errMsg = "read fail";
            return retData;
        }
        if (dataLength == -1) {
            this.errMsg = "input stream buffer error";
        } else {
            retData = new byte[dataLength];
            System.arraycopy(data, 0, retData, 0, dataLength);
        }

        return retData;
    }

    /**
     * Returns recvData even when it is null, after setting 0xf014 so the caller can see why.
     */
    public byte[] getResponseData() {
        if (recvData == null) {
            this.errCode = 0xf014;
            this.errMsg = "device response data null";
        }

        return recvData;
    }

    /**
     * Same rule as getResponseData, applied to the table.
     */
    public Hashtable<String, byte[]> getResponseDataTable() {
        if (mResponseData == null) {
            this.errCode = 0xf014;
            this.errMsg = "device response data null";
        }

        return mResponseData;
    }

    /**
     * Replaces the frame stored by bluetoothRecv.
     */
    public void setResponseData(byte[] recvData) {
        this.recvData = recvData;
    }

    public void setResponseDataTable(Hashtable<String, byte[]> recvData) {
        this.mResponseData = recvData;
    }

    /**
     * The initial value is a non-empty message while errCode is 0. After a success, errMsg is
     * empty and errCode keeps its last value.
     */
    public String getBluetoothErrMsg() {
        return this.errMsg;
    }

    public int getBluetoothErrCode() {
        return this.errCode;
    }

    /**
     * Lets callers record their own error in the fields that the getters report.
     */
    public void setError(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    /**
     * True only between a successful connect and the next stop, failed connect or ACL disconnect.
     */
    public boolean isBTConnected() {
        return this.isConnected;
    }

    /**
     * A null or different address gives false. Only a match with the stored identifier reports
     * isConnected.
     */
    public boolean isBTConnected(String macAddress) {
        if (macAddress != null) {
            if (macAddress.equals(mDeviceIdentifier)) {
                return this.isConnected;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * Turns search broadcasts into listener calls. It unregisters itself when discovery finishes
     * and starts discovery when the adapter state changes.
     */
    private class BTBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.logWithInfo("BTBroadcastReceiver action:" + action, "i", Thread.currentThread().getStackTrace());

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // getName can return null for a device whose name has not been resolved, and that
                // value goes to the listener as is.
                mListener.onDiscoverOneDevice(device.getName(), device.getAddress());
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The listener is told before the receiver is removed. A later startSearch
                // registers a new receiver.
                mListener.onDiscoverComplete();
                if (mReceiver != null) {
                    mConext.unregisterReceiver(mReceiver);
                    LogUtil.logWithInfo("BTBroadcastReceiver unregisterReceiver", "w", Thread.currentThread());
                    mReceiver = null;
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Runs on every adapter state change, which is how a search begun with the adapter
                // off starts once the adapter comes on.
                mBtAdapter.startDiscovery();
            }
        }
    }
}
