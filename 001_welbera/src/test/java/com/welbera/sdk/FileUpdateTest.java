/*
 * Checks that firmware, font, certificate and ISP files reach the reader byte for byte, and that
 * the SDK resends a packet whose reply is lost. Progress turns each listener call into text, so a
 * whole run can be compared as one list. The file and content helpers write temporary files that
 * start with a readable header line and continue with patterned bytes. The reader object keeps
 * each received file under its command code, and the assertions read it back from there.
 */
package com.welbera.sdk;

import static org.junit.Assert.*;

import com.welbera.mposInterface.MPosListeners;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ReaderBluetoothSocket;
import stubs.Vi218Reader;

@RunWith(RobolectricTestRunner.class)
public class FileUpdateTest {

    /**
     * Speed reports are not recorded, so events holds only progress, completion and failure.
     */
    private static class Progress implements MPosListeners.UpdateFileListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onDownloadSpeed(long sent, long millis) {
        }

        @Override
        public void onDownloadProgress(int current, int total) {
            events.add(current + "/" + total);
        }

        @Override
        public void onDownloadComplete() {
            events.add("complete");
        }

        @Override
        public void onFail(int errcode, String msg) {
            events.add(errcode + " " + msg);
        }
    }

    private static File file(byte[] content) throws Exception {
        File file = File.createTempFile("update", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    /**
     * Fills the array with i*31 cut to a byte, so the value pattern repeats every 256 bytes, then
     * overwrites the start with the header; the header must fit within size.
     */
    private static byte[] content(String header, int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31); // binary, FS and ETX bytes included
        }
        System.arraycopy(header.getBytes(), 0, data, 0, header.length());
        return data;
    }

    @Test
    public void firmwareFontCertificateAndIspArriveWhole() throws Exception {
        Vi218Reader reader = new Vi218Reader();
        WelberaSDK sdk = Readers.overUsb(reader);
        byte[] firmware = content("Vi218-C_512_APP-V1.09\n", 2500);
        Progress progress = new Progress();
        sdk.updateFirmware(file(firmware).getPath(), progress);
        // 2500 bytes go out as three packets and 1500 bytes as two, so the packet size lies
        // between 834 and 1249 bytes; a progress event precedes each packet and complete follows
        // the last.
        assertEquals("[0/3, 1/3, 2/3, complete]", progress.events.toString());
        assertArrayEquals(firmware, reader.files.get("1005"));
        // The reader takes its version from the header line, without the newline.
        assertEquals("Vi218-C_512_APP-V1.09", reader.firmwareVersion);

        byte[] small = content("", 10);
        sdk.updateFont(file(small).getPath(), new Progress());
        sdk.updateCert(file(small).getPath(), new Progress());
        sdk.updateISP(file(small).getPath(), new Progress());
        assertArrayEquals(small, reader.files.get("F053"));
        assertArrayEquals(small, reader.files.get("F054"));
        assertArrayEquals(small, reader.files.get("F055"));

        Progress missing = new Progress();
        sdk.updateFirmware("/no/such/file", missing);
        // A path that cannot be read produces no progress, only onFail with 62066.
        assertEquals("[62066 parse file fail]", missing.events.toString());
    }

    @Test
    public void aPacketWhoseReplyTimesOutIsSentAgain() throws Exception {
        Vi218Reader reader = new Vi218Reader();
        WelberaSDK sdk = Readers.freshSdk();
        ReaderBluetoothSocket.pair(Readers.MAC, reader);
        // This case runs over Bluetooth, with the reader paired under Readers.MAC before the SDK
        // connects.
        assertTrue(sdk.startBluetoothSync("Vi218S", Readers.MAC));
        byte[] firmware = content("Vi218-C_512_APP-V1.10\n", 1500);
        reader.repliesToLose = 1;
        Progress progress = new Progress();
        sdk.updateFirmware(file(firmware).getPath(), progress);
        // 0/2 appears twice because the first packet is sent again after its reply is dropped.
        assertEquals("[0/2, 0/2, 1/2, complete]", progress.events.toString());
        assertArrayEquals(firmware, reader.files.get("1005"));
        reader.repliesToLose = Integer.MAX_VALUE; // the reader stops answering
        Progress silent = new Progress();
        sdk.updateFirmware(file(firmware).getPath(), silent);
        // The four 0/2 events show the first packet being tried four times before onFail reports
        // 61458.
        assertEquals("[0/2, 0/2, 0/2, 0/2, 61458 read timeout]", silent.events.toString());
    }
}
