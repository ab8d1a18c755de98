/*
 * Pairs a reader model to an address on Robolectric's default adapter; as the BluetoothSocket
 * shadow, a socket to that address reads and writes the model, and other sockets use Robolectric's
 * streams.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in part: the Bluetooth link to the card reader stand-in. {@link #pair} makes the reader a
 * bonded device of Robolectric's adapter; as a Robolectric shadow of BluetoothSocket, a socket to
 * that device reads and writes the reader itself. {@link #discover} plays the radio's broadcasts
 * for a search that is running.
 */
@Implements(BluetoothSocket.class)
public class ReaderBluetoothSocket extends ShadowBluetoothSocket {
    private static final Map<String, Vi218Reader> READERS = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothSocket socket;

    public static BluetoothDevice pair(String address, Vi218Reader reader) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Vi218S");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        READERS.put(address, reader);
        return device;
    }

    /** The reader is found and the search ends, as the radio reports them. */
    public static void discover(Context context, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    private Vi218Reader reader() {
        BluetoothDevice device = socket.getRemoteDevice();
        return device == null ? null : READERS.get(device.getAddress());
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        final Vi218Reader reader = reader();
        if (reader == null) {
            return super.getInputStream();
        }
        return new InputStream() {
            @Override
            public int available() {
                return reader.available();
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                // Android's socket stream blocks until data arrives or the socket closes, but this
                // read returns -1 once 60 seconds pass with no reply bytes.
                return reader.read(b, off, len, 60000);
            }
        };
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        final Vi218Reader reader = reader();
        if (reader == null) {
            return super.getOutputStream();
        }
        return new OutputStream() {
            @Override
            public void write(int b) {
                reader.write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                reader.write(b, off, len);
            }
        };
    }
}
