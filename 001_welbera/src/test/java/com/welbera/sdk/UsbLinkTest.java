/*
 * Exercises the raw USB link: listing devices, sending a packed command and parsing the reply, and
 * closing. It also checks the error codes for a closed link, an absent or unmatched device and an
 * oversized write. DataOperation packs a command with its header fields for usbSend and turns the
 * bytes from usbRecv into a table keyed by field number. A frame longer than one USB packet must
 * be split on send and rejoined by the reader.
 */
package com.welbera.sdk;

import static org.junit.Assert.*;

import android.hardware.usb.UsbDevice;

import com.welbera.command.DataOperation;
import com.welbera.mposInterface.MPosListeners;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ReaderUsbConnection;
import stubs.Vi218Reader;

@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {

    @Test
    public void opensSendsReceivesAndCloses() throws Exception {
        WelberaSDK sdk = Readers.overUsb(new Vi218Reader());
        // The attached reader is the only device listed, and its vendor id 0x15A2 matches the
        // "15A2" used to open it.
        UsbDevice device = sdk.getUSBDeviceList().values().iterator().next();
        assertEquals(0x15A2, device.getVendorId());

        DataOperation request = new DataOperation();
        request.setTransCommand("F044");
        request.setHeadCont(new Hashtable<String, String>());
        assertTrue(sdk.usbSend(request.packTransData()));
        // F044 with an empty header returns the serial number in field 902.
        Hashtable<String, byte[]> reply = request.parseTransRecvData(sdk.usbRecv(3));
        assertEquals("VI218S00000001", new String(reply.get("902")));

        final boolean[] closed = {false};
        // The flag check right after relies on closeDevice calling back before it returns.
        sdk.closeDevice(() -> closed[0] = true);
        assertTrue(closed[0]);
        // Once closed, sends fail with 62468 and the message device not connected.
        assertFalse(sdk.usbSend(new byte[]{1}));
        assertEquals(62468, sdk.getUSBErrorCode());
        assertEquals("device not connected", sdk.getUSBErrorMessage());
    }

    @Test
    public void openingAnotherDeviceOrNoneFails() throws Exception {
        WelberaSDK sdk = Readers.freshSdk();
        final int[] code = {0};
        MPosListeners.USBOpenDeviceListener listener = new MPosListeners.USBOpenDeviceListener() {
            @Override
            public void onSucc() {
            }

            @Override
            public void onFail(int errcode, String msg) {
                code[0] = errcode;
            }
        };
        // With no device attached, opening fails with 62466; once the reader is attached, opening
        // with other ids fails with 62465.
        sdk.openUSBDevice("15A2", "0300", listener);
        assertEquals(62466, code[0]);
        ReaderUsbConnection.attach(Readers.context(), new Vi218Reader());
        sdk.openUSBDevice("1238", "1011", listener);
        assertEquals(62465, code[0]);
    }

    @Test
    public void framesLongerThanAUsbPacketAreSplitAndRejoined() throws Exception {
        Vi218Reader reader = new Vi218Reader();
        WelberaSDK sdk = Readers.overUsb(reader);
        byte[] aid = new byte[700]; // 1400 hex characters: the frame goes out in two USB packets
        aid[699] = 0x7f;
        // The error message is the assertion text, so a failure shows the SDK's reason.
        assertTrue(sdk.getErrMsg(), sdk.updateAIDSync(MPosListeners.EMVParaType.CONTACT_PARA, aid, true, 3));
        assertEquals(1, reader.emvCount("AID0"));
        // A 2049-byte write is refused with 62472.
        assertFalse(sdk.usbSend(new byte[2049]));
        assertEquals(62472, sdk.getUSBErrorCode());
    }
}
