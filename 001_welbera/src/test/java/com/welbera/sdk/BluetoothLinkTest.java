/*
 * Robolectric tests of the SDK's Bluetooth lifecycle against the ReaderBluetoothSocket stub, after
 * pair has tied Readers.MAC to a simulated reader. They cover discovery, connecting, running
 * commands, stopping, disconnect broadcasts, pairing and link error codes. Callbacks push strings
 * into a BlockingQueue so the test thread can check their order and content. Where the work
 * finishes on another thread, the test polls with a timeout.
 */
package com.welbera.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.welbera.bluetooth.BluetoothManager;
import com.welbera.mposInterface.MPosListeners;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ReaderBluetoothSocket;
import stubs.Vi218Reader;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {

    @Test
    public void searchesConnectsRunsACommandAndStops() throws Exception {
        WelberaSDK sdk = Readers.freshSdk();
        ReaderBluetoothSocket.pair(Readers.MAC, new Vi218Reader());
        final BlockingQueue<String> events = new ArrayBlockingQueue<>(10);
        sdk.startSearch(new MPosListeners.StartSearchListener() {
            @Override
            public void onDiscoverOneDevice(String name, String address) {
                events.add(name + " " + address);
            }

            @Override
            public void onDiscoverComplete() {
                events.add("complete");
            }

            @Override
            public void onFail(int errcode, String msg) {
                events.add("fail " + errcode);
            }
        });
        ReaderBluetoothSocket.discover(Readers.context(), Readers.MAC);
        // Idling the main looper delivers the discovery broadcasts, so both callbacks have run
        // before the plain polls below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Vi218S " + Readers.MAC, events.poll());
        assertEquals("complete", events.poll());

        sdk.startBluetooth("Vi218S", Readers.MAC, new MPosListeners.StartBluetoothListener() {
            @Override
            public void onSucc() {
                events.add("connected");
            }

            @Override
            public void onFail(int errcode, String msg) {
                events.add("fail " + errcode);
            }
        });
        // Connecting completes away from the test thread, so this poll waits up to ten seconds.
        assertEquals("connected", events.poll(10, TimeUnit.SECONDS));
        assertTrue(sdk.isBTConnected(Readers.MAC));
        assertTrue(sdk.connectionTestSync(3));
        assertEquals("VI218S00000001", sdk.getDeviceSerialNumberSync(3));

        sdk.stopBluetooth(() -> events.add("stopped"));
        assertEquals("stopped", events.poll(10, TimeUnit.SECONDS));
        assertFalse(sdk.isBTConnected());
    }

    @Test
    public void commandsGoThroughAReplacedBluetoothManager() throws Exception {
        WelberaSDK sdk = Readers.freshSdk();
        Vi218Reader reader = new Vi218Reader();
        ReaderBluetoothSocket.pair(Readers.MAC, reader);
        BluetoothManager link = new BluetoothManager(Readers.context());
        assertTrue(link.startBluetoothSync("Vi218S", Readers.MAC));
        // The manager was connected by its own startBluetoothSync, so passing it in checks that
        // commands go through whichever manager is set.
        sdk.setBluetoothManager(link);
        assertEquals("VI218S00000001", sdk.getDeviceSerialNumberSync(3));
        assertEquals(0, sdk.getUploadStateSync(3));
        assertEquals(0, sdk.saleSync((byte) 4, 100, new Date(), 3).getErrCode());
        // A sale of 100 takes the simulated balance from 1000000 to 999900.
        assertEquals(1000000 - 100, reader.balance);
    }

    @Test
    public void onlyTheReadersDisconnectEndsTheLink() throws Exception {
        WelberaSDK sdk = Readers.freshSdk();
        BluetoothDevice reader = ReaderBluetoothSocket.pair(Readers.MAC, new Vi218Reader());
        assertTrue(sdk.startBluetoothSync("Vi218S", Readers.MAC));
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // A disconnect for another address is expected to be ignored, so the link stays up.
        Readers.context().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sdk.isBTConnected(Readers.MAC));
        Readers.context().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
        shadowOf(Looper.getMainLooper()).idle();
        // The reader's own disconnect ends the link without any command having to notice it.
        assertFalse(sdk.isBTConnected());
        assertNull(sdk.getBluetoothSocket()); // closed, though no command was sent
    }

    @Test
    public void pairingIsFollowedOffTheMainThreadAndARefusalIsReported() throws Exception {
        WelberaSDK sdk = Readers.freshSdk();
        BluetoothDevice device = ReaderBluetoothSocket.pair(Readers.MAC, new Vi218Reader());
        // With the device unbonded, startBluetooth has to wait for a bond-state broadcast before
        // it can connect.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        final BlockingQueue<String> events = new ArrayBlockingQueue<>(10);
        MPosListeners.StartBluetoothListener listener = new MPosListeners.StartBluetoothListener() {
            @Override
            public void onSucc() {
                events.add(Looper.myLooper() == Looper.getMainLooper() ? "connected on the main thread" : "connected");
            }

            @Override
            public void onFail(int errcode, String msg) {
                events.add("fail " + errcode + " " + msg);
            }
        };
        Intent bondChanged = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        sdk.startBluetooth("Vi218S", Readers.MAC, listener);
        // The receiver is registered away from the main thread, so the broadcast is held back
        // until it exists; sent earlier, it would find no receiver.
        awaitReceiver(bondChanged);
        Readers.context().sendBroadcast(bondChanged); // the user refused to pair
        // Bond state still NONE when the broadcast arrives counts as refused pairing, with code
        // 61441 and message "bond fail".
        assertEquals("fail 61441 bond fail", events.poll(10, TimeUnit.SECONDS));

        sdk.startBluetooth("Vi218S", Readers.MAC, listener);
        awaitReceiver(bondChanged);
        // Now bonded, the same broadcast lets the connection go ahead, and onSucc is expected away
        // from the main thread.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Readers.context().sendBroadcast(bondChanged);
        assertEquals("connected", events.poll(10, TimeUnit.SECONDS));
        assertTrue(sdk.isBTConnected(Readers.MAC));
    }

    /**
     * Polls every 10 ms for up to 10 s, and returns without error when time runs out.
     */
    private static void awaitReceiver(Intent intent) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(intent) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    @Test
    public void linkErrorsAreReported() throws Exception {
        WelberaSDK sdk = Readers.freshSdk();
        ReaderBluetoothSocket.pair(Readers.MAC, new Vi218Reader());
        // An address that was never paired fails with 0xf009, read through getBluetoothErrCode.
        assertFalse(sdk.startBluetoothSync("other", "00:11:22:33:44:66"));
        assertEquals(0xf009, sdk.getBluetoothErrCode());
        assertTrue(sdk.startBluetoothSync("Vi218S", Readers.MAC));
        // While one device is connected, asking for another fails with 0xf008, reported through
        // getErrCode and getErrMsg rather than the Bluetooth error getter.
        assertFalse(sdk.startBluetoothSync("other", "00:11:22:33:44:66"));
        assertEquals(0xf008, sdk.getErrCode());
        assertEquals("has connected other device,please disconnect first", sdk.getErrMsg());

        // With the adapter turned off, even the already connected reader's address fails, with
        // 0xf007.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(sdk.startBluetoothSync("Vi218S", Readers.MAC));
        assertEquals(0xf007, sdk.getBluetoothErrCode());
    }
}
