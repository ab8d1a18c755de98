/*
 * Exercises the reader's management commands: sign-in and sign-out, operator log-in and log-out,
 * reconfirmation, EMV parameter loading and clearing, key loading and query, and the upload and
 * void-info state left by a sale. des3 and checkValue compute on the test side the triple-DES
 * wrapping and key check value, so the test can build key material that the reader accepts or
 * rejects. Each test takes its own reader and a fresh SDK from Readers.overUsb.
 */
package com.welbera.sdk;

import static org.junit.Assert.*;

import com.welbera.mposInterface.MPosListeners;
import com.welbera.mposInterface.MPosListeners.EMVDataType;
import com.welbera.mposInterface.MPosListeners.EMVParaType;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Vi218Reader;

@RunWith(RobolectricTestRunner.class)
public class ManagementTest {
    private static final byte[] MASTER = "0123456789abcdef".getBytes();

    /**
     * Expands a 16-byte key to the 24-byte K1 K2 K1 form DESede needs by appending its first 8
     * bytes; with NoPadding the data length must be a multiple of 8.
     */
    private static byte[] des3(byte[] key, byte[] data, int mode) throws Exception {
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(k, "DESede"));
        return cipher.doFinal(data);
    }

    /**
     * The check value is the first 4 bytes of eight zero bytes encrypted under the key.
     */
    private static byte[] checkValue(byte[] key) throws Exception {
        byte[] kcv = new byte[4];
        System.arraycopy(des3(key, new byte[8], Cipher.ENCRYPT_MODE), 0, kcv, 0, 4);
        return kcv;
    }

    @Test
    public void signInOperatorsAndBinding() throws Exception {
        WelberaSDK sdk = Readers.overUsb(new Vi218Reader());
        assertEquals(0, sdk.signInSync(3).getErrCode());
        assertEquals(0, sdk.signOutSync(3).getErrCode());
        assertTrue(sdk.bandingSync(3));
        // Operator 01 with password 9999 fails with 61699 and the reader's tag 39 reply; with 0000
        // it succeeds.
        assertFalse(sdk.logInSync("01", "9999", 3));
        assertEquals(61699, sdk.getErrCode());
        assertEquals("tag39:B1,操作员号或密码错误", sdk.getErrMsg());
        assertTrue(sdk.logInSync("01", "0000", 3));
        assertTrue(sdk.logOutSync("01", 3));
        // A second log-out of the same operator fails.
        assertFalse(sdk.logOutSync("01", 3));
        assertTrue(sdk.reconfirmSync("123456", 3));
        assertFalse(sdk.reconfirmSync("654321", 3));
    }

    @Test
    public void emvParametersAreLoadedClearedAndReadFromAFile() throws Exception {
        Vi218Reader reader = new Vi218Reader();
        WelberaSDK sdk = Readers.overUsb(reader);
        // After these two AID loads, emvCount finds exactly one entry under AID0.
        assertTrue(sdk.updateAIDSync(EMVParaType.CONTACT_PARA, new byte[]{(byte) 0x9F, 0x06}, false, 3));
        assertTrue(sdk.updateAIDSync(EMVParaType.CONTACT_PARA, new byte[]{0x05, (byte) 0xA0}, true, 3));
        assertTrue(sdk.updatePublicKeySync(EMVParaType.CONTACTLESS_PARA, new byte[]{(byte) 0x9F, 0x22}, true, 3));
        assertTrue(sdk.updateBlacklistSync(EMVParaType.CONTACT_PARA, new byte[]{0x62, 0x22}, true, 3));
        assertEquals(1, reader.emvCount("AID0"));
        // The contactless public key load shows up in device info as public key version 0001.
        assertEquals("0001", sdk.getDeviceInfoSync(3).getPublicKeyVersion());
        assertTrue(sdk.ClearEMVDataSync(EMVParaType.CONTACT_PARA, EMVDataType.AID, 3));
        assertEquals(0, reader.emvCount("AID0"));
        // Loading from aid.txt restores one AID entry; a missing file makes the call return false.
        assertTrue(sdk.updateEMVDataByFileSync("aid.txt", EMVDataType.AID, 3));
        assertEquals(1, reader.emvCount("AID0"));
        assertFalse(sdk.updateEMVDataByFileSync("missing.txt", EMVDataType.AID, 3));
    }

    @Test
    public void keysAreLoadedUnderTheMasterKeyAndQueried() throws Exception {
        WelberaSDK sdk = Readers.overUsb(new Vi218Reader());
        // The master key is loaded in clear with its own check value; the work key is then sent
        // encrypted under it, but with the check value of the clear work key.
        assertTrue(sdk.loadKeySync((byte) 1, MASTER, checkValue(MASTER), (byte) 1, (byte) 0, 3));
        byte[] work = "fedcba9876543210".getBytes();
        byte[] wrapped = des3(MASTER, work, Cipher.ENCRYPT_MODE);
        assertTrue(sdk.loadKeySync((byte) 2, wrapped, checkValue(work), (byte) 2, (byte) 1, 3));
        // The key info comes back as uppercase hex text, which stubsHex builds the same way.
        assertEquals(stubsHex(checkValue(work)), new String(sdk.queryKeyInfoSync((byte) 2, 2, (byte) 1, 3)));
        // A wrong check value makes the load under 3 fail, so the matching query finds nothing and
        // returns null.
        assertFalse(sdk.loadKeySync((byte) 2, wrapped, new byte[]{1, 2, 3, 4}, (byte) 3, (byte) 1, 3));
        assertNull(sdk.queryKeyInfoSync((byte) 2, 3, (byte) 1, 3));
    }

    private static String stubsHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Test
    public void uploadsVoidInfoAndFeatureCode() throws Exception {
        WelberaSDK sdk = Readers.overUsb(new Vi218Reader());
        // Before any sale, the upload state is 0, there is no feature code, and there is no void
        // info to save.
        assertEquals(0, sdk.getUploadStateSync(3));
        assertNull(sdk.getElecSignFeatureCodeSync(new byte[]{1}, 3));
        assertFalse(sdk.saveVoidInfoSync(3));

        String rrn = sdk.saleSync((byte) 4, 100, new Date(), 3).getRetrievalNumber();
        assertEquals(8, sdk.getElecSignFeatureCodeSync(new byte[]{1}, 3).length);
        // After a sale the state is 5, with bits 1 and 4 set; the three uploads then bring it back
        // to 0.
        assertEquals(1 | 4, sdk.getUploadStateSync(3));
        assertTrue(sdk.TCUploadSync(3));
        assertTrue(sdk.elecSignUploadSync(3));
        assertTrue(sdk.offlineUploadSync(3));
        assertEquals(0, sdk.getUploadStateSync(3));

        assertTrue(sdk.saveVoidInfoSync(3));
        // The saved void info is the sale's retrieval number followed by the amount 100.
        assertEquals(rrn + "100", new String(sdk.getVoidInfoSync(3)));
        // The queue lets the test wait up to 10 s for whichever listener method clearVoidInfo
        // calls.
        final BlockingQueue<String> done = new ArrayBlockingQueue<>(1);
        sdk.clearVoidInfo(3, new MPosListeners.ClearVoidInfoListener() {
            @Override
            public void onSucc() {
                done.add("cleared");
            }

            @Override
            public void onFail(int errcode, String msg) {
                done.add(msg);
            }
        });
        assertEquals("cleared", done.poll(10, TimeUnit.SECONDS));
        assertNull(sdk.getVoidInfoSync(3));
        // Once the void info is cleared, the read returns null and leaves error code 61699.
        assertEquals(61699, sdk.getErrCode());
    }
}
