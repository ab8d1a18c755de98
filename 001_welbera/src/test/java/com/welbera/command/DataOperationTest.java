/*
 * Round-trips frames through DataOperation. A packed frame with a head tag and an 8583 payload
 * must parse back into a tag table. Damaged frames must be refused, each with its own error
 * message. File packets must carry their fields at fixed offsets.
 */
package com.welbera.command;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataOperationTest {

    /**
     * Builds a frame with command F044, head tag 902 and the given payload, which may be null or
     * empty.
     */
    private static byte[] pack(byte[] data8583) {
        DataOperation op = new DataOperation();
        op.setTransCommand("F044");
        Hashtable<String, String> head = new Hashtable<>();
        head.put("902", "SN0001");
        op.setHeadCont(head);
        op.set8583(data8583);
        return op.packTransData();
    }

    @Test
    public void packedFrameParsesBackWithTagsAnd8583() {
        byte[] frame = pack(new byte[]{0x01, 0x7c, 0x03});
        Hashtable<String, byte[]> table = new DataOperation().parseTransRecvData(frame);
        // Besides the head tags, the parsed table is expected to hold tag 000 and the payload
        // under F55.
        assertEquals("1", new String(table.get("000")));
        assertEquals("SN0001", new String(table.get("902")));
        assertArrayEquals(new byte[]{0x01, 0x7c, 0x03}, table.get("F55"));
        assertEquals("SN0001", new String(new DataOperation().parseTransRecvData(pack(null)).get("902")));
    }

    @Test
    public void damagedFramesAreRefused() {
        byte[] frame = pack(new byte[0]);
        DataOperation op = new DataOperation();
        byte[] badLrc = frame.clone();
        // Flipping one bit of the last byte is expected to fail the LRC check.
        badLrc[badLrc.length - 1] ^= 1;
        assertNull(op.parseTransRecvData(badLrc));
        assertEquals("LRC error", op.getErrMsg());
        byte[] badLength = frame.clone();
        // Changing byte 2 is expected to give a length mismatch.
        badLength[2]++;
        assertNull(op.parseTransRecvData(badLength));
        assertEquals("match data length fail", op.getErrMsg());
        byte[] noEtx = frame.clone();
        // Zeroing the second-to-last byte is expected to fail the ETX check.
        noEtx[noEtx.length - 2] = 0;
        assertNull(op.parseTransRecvData(noEtx));
        assertEquals("ETX error", op.getErrMsg());
        assertNull(op.parseTransRecvData(new byte[7]));
    }

    @Test
    public void filePacketsCarryTheirNumbersAfterTag888() {
        DataOperation op = new DataOperation();
        op.setTransCommand("1005");
        byte[] packet = op.packFileData(2, 3, new byte[]{0x7c, 0x03});
        assertEquals("1005", new String(packet, 6, 4));
        assertEquals("888", new String(packet, 11, 3));
        // From offset 14 come the packet numbers 2 and 3 as high-low byte pairs, then the data
        // bytes.
        assertArrayEquals(new byte[]{0, 2, 0, 3, 0x7c, 0x03, 0x7c, 0x03}, java.util.Arrays.copyOfRange(packet, 14, 22));
        // With no command set, packFileData is expected to return null.
        assertNull(new DataOperation().packFileData(1, 1, new byte[1]));
    }
}
