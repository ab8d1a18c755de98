package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in part: the USB cable to the card reader stand-in. {@link #attach} lists a Vi218 reader
 * (vendor 15A2, product 0300, one CDC interface with a bulk IN and a bulk OUT endpoint) in
 * Robolectric's UsbManager with permission granted. As a Robolectric shadow of UsbDeviceConnection
 * it carries OUT bulk transfers to the reader and IN transfers back, which Robolectric's own
 * connection does not do.
 */
@Implements(UsbDeviceConnection.class)
public class ReaderUsbConnection extends ShadowUsbDeviceConnection {
    private static volatile Vi218Reader reader;

    public static UsbDevice attach(Context context, final Vi218Reader attached) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface cdc = new UsbInterface(0, 0, "CDC", UsbConstants.USB_CLASS_COMM, 0, 0);
        cdc.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "Vi218", 0, 50);
        configuration.setInterfaces(new Parcelable[]{cdc});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x15A2, 0x0300, 0, 0, 0,
                "Welbera", "Vi218S", "1.0", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return attached.serialNumber;
                    }
                });
        reader = attached;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Vi218Reader attached = reader;
        if (attached == null) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            attached.write(buffer, offset, length);
            return length;
        }
        return attached.read(buffer, offset, length, timeout);
    }
}
