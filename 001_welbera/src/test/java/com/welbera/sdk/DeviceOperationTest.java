/*
 * Runs the SDK's synchronous device commands through Readers.overUsb against a simulated reader.
 * They cover device info, display, beeps and stored settings; IC card power, APDUs and device
 * authentication; EMV and contactless trades with offline records; and card data, PIN, MAC and
 * DES. Expected values come from the reader object's fields, and its balance shows whether a trade
 * was booked.
 */
package com.welbera.sdk;

import static org.junit.Assert.*;

import com.welbera.mposInterface.MPosListeners;
import com.welbera.mposInterface.MPosListeners.CardType;
import com.welbera.mposInterface.MPosListeners.DeviceElectricity;
import com.welbera.mposInterface.MPosListeners.EMVContinueTradeOption;
import com.welbera.transaction.DeviceInfo;
import com.welbera.transaction.OfflineRecord;
import com.welbera.transaction.StartEMVTradeResult;
import com.welbera.transaction.Track;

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
public class DeviceOperationTest {
    private static final byte[] KEY = "01234567".getBytes();

    /**
     * Reference single DES under KEY, used to predict what the reader returns for MAC and DES
     * requests.
     */
    private static byte[] des(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "DES"));
        return cipher.doFinal(data);
    }

    /**
     * Returns the first four bytes of DES-encrypting eight zero bytes under KEY; loadKeySync
     * receives it together with the key.
     */
    private static byte[] kcv(byte[] key) throws Exception {
        byte[] check = new byte[4];
        System.arraycopy(des(new byte[8]), 0, check, 0, 4);
        return check;
    }

    @Test
    public void infoBatteryScreenAndSettings() throws Exception {
        Vi218Reader reader = new Vi218Reader();
        WelberaSDK sdk = Readers.overUsb(reader);
        assertTrue(sdk.connectionTestSync(3));
        DeviceInfo info = sdk.getDeviceInfoSync(3);
        assertEquals(reader.firmwareVersion, info.getDeviceSoftVer());
        assertTrue(info.getCapability().isSupportUSB());
        assertFalse(info.getCapability().isSupportPrint());
        assertEquals(DeviceElectricity.NORMAL_BATTERY, sdk.getDeviceElectricitySync(3));
        assertTrue(sdk.resetDeviceSync(3));
        assertTrue(sdk.displayTextSync(1, 2, "请刷卡", true, 2, 3));
        assertEquals("请刷卡", reader.displayed());
        assertTrue(sdk.beepSync(1, 3));
        // beepSync with 3 as its first argument is refused, and the error code becomes 0xF239.
        assertFalse(sdk.beepSync(3, 3));
        assertEquals(0xF239, sdk.getErrCode());

        assertTrue(sdk.setDeviceSerialNumberSync("VI218S00000099", 3));
        assertEquals("VI218S00000099", sdk.getDeviceSerialNumberSync(3));
        assertTrue(sdk.setDeviceDataSync(3, "商户一号", 3));
        assertEquals("商户一号", sdk.getDeviceDataSync(3, 3));
        assertTrue(sdk.setDevicePromptMessageSync(1, "请插卡", 3));
        assertEquals("请插卡", sdk.getDevicePromptMessageSync(1, 3));
        assertEquals(8, sdk.getSafeCodeSync(3).length());
        assertTrue(sdk.setPhoneTypeSync((byte) 1, 3));
        assertTrue(sdk.factoryResetSync(3));
        // After the factory reset, the data set above is gone, so reading it returns null and
        // getErrMsg gives the reader's error text.
        assertNull(sdk.getDeviceDataSync(3, 3));
        assertEquals("tag39:C8,无数据3", sdk.getErrMsg());
    }

    @Test
    public void iccRandomAuthenticationAndDol() throws Exception {
        WelberaSDK sdk = Readers.overUsb(new Vi218Reader());
        // An APDU sent before power-on returns null; after powerOnIccSync the reply is the text
        // "9000".
        assertNull(sdk.sendApduSync(new byte[]{0, (byte) 0xA4, 4, 0}, 3));
        assertTrue(sdk.powerOnIccSync(3));
        assertEquals("9000", new String(sdk.sendApduSync(new byte[]{0, (byte) 0xA4, 4, 0}, 3)));
        assertTrue(sdk.powerOffIccSync(3));

        // The random arrives as hex text. Once it is turned into bytes and triple-DES encrypted
        // under AUTH_KEY, it passes authentication; the raw random is refused.
        byte[] random = com.welbera.util.Util.StringToBytes(new String(sdk.getRandomDataSync(3)));
        byte[] proof = new com.welbera.encrypt.Encryption().threeDesEncrypt(random, Vi218Reader.AUTH_KEY);
        assertTrue(sdk.authenticateDeviceSync(proof, 3));
        assertFalse(sdk.authenticateDeviceSync(random, 3));
        assertTrue(sdk.configDOLSync(MPosListeners.DOLType.ONLINE_DOL, new byte[]{(byte) 0x9F, 0x26}, 3));
        // Waiting with 0x04 finds an IC card; with 0x01 nothing is found and null comes back.
        assertEquals(CardType.IC_CARD, sdk.waitingCardSync((byte) 0x04, 3));
        assertNull(sdk.waitingCardSync((byte) 0x01, 3));
    }

    @Test
    public void emvAndContactlessTradesWithOfflineRecords() throws Exception {
        Vi218Reader reader = new Vi218Reader();
        WelberaSDK sdk = Readers.overUsb(reader);
        // Both startEMVTradeSync overloads are expected to return the reader's PAN; the second one
        // takes an extra argument, here 0.
        StartEMVTradeResult start = sdk.startEMVTradeSync((byte) 0, 20000, new Date(), true, 3);
        assertEquals(reader.pan, start.getPan());
        assertEquals(reader.pan, sdk.startEMVTradeSync((byte) 0, 20000, 0, new Date(), true, 3).getPan());
        assertEquals(EMVContinueTradeOption.ONLINE_REQUEST, sdk.EMVContinueTradeSync(3).getOption());
        assertEquals(MPosListeners.AC.AC_APPROVE, sdk.EMVCompleteSync("123456".getBytes(), "00".getBytes(), null, null, null, 3).getAC());
        // After the approved completion, the balance has dropped by the 20000 of the trade.
        assertEquals(1000000 - 20000, reader.balance);
        // With the trade finished, continuing again returns null.
        assertNull(sdk.EMVContinueTradeSync(3));

        // 500 is approved offline and stored, while 50000 must go online and adds no record, so
        // the count afterwards is 1.
        assertEquals(MPosListeners.RFCardStartTradeResult.OFFLINE_APPROVE, sdk.RFCardStartTradeSync(500, new Date(), 3));
        assertEquals(MPosListeners.RFCardStartTradeResult.TURN_ONLINE, sdk.RFCardStartTradeSync(50000, new Date(), 3));
        assertEquals(1, sdk.getOfflineRecordNumberSync(3));
        OfflineRecord record = sdk.readAOfflineRecordSync(1, 3);
        // The amount comes back zero-padded to 12 digits, so 500 reads as 000000000500.
        assertEquals("000000000500", record.getAmount());
        assertEquals(reader.pan, record.getCardNumber());
        assertEquals(8, record.getDate().length());
        assertEquals(6, record.getTime().length());
        assertTrue(sdk.deleteAOfflineRecordSync(1, 3));
        assertEquals(0, sdk.getOfflineRecordNumberSync(3));
        // Once deleted, the count is 0 and record 1 reads as null.
        assertNull(sdk.readAOfflineRecordSync(1, 3));
    }

    @Test
    public void cardDataPinMacAndDes() throws Exception {
        Vi218Reader reader = new Vi218Reader();
        WelberaSDK sdk = Readers.overUsb(reader);
        assertEquals(reader.pan, sdk.getCardNumberSync(false, 3));
        Track track = sdk.getTrackSync(false, 0, 3);
        assertTrue(new String(track.getTrack2()).startsWith(reader.pan + "="));
        assertNull(track.getTrack3());
        assertEquals(reader.pin, sdk.getPinPlainSync(3));

        // Before loadKeySync, getPinSync returns null; after it, getPinSync returns one 8-byte
        // block.
        assertNull(sdk.getPinSync(1, 3));
        assertTrue(sdk.loadKeySync((byte) 2, KEY, kcv(KEY), (byte) 1, (byte) 0, 3));
        assertEquals(8, sdk.getPinSync(1, 3).length);
        assertNotNull(sdk.getTrackSync(true, 1, 3).getEncryptedTrack());
        byte[] data = "12345678".getBytes();
        // computeMACSync returns uppercase hex text, expected to equal Util.BytesToString of DES
        // over the 8-byte data.
        assertEquals(com.welbera.util.Util.BytesToString(des(data)), new String(sdk.computeMACSync(data, 1, 3)));
        // Mode 1 is expected to encrypt and mode 0 to decrypt, each matching the reference DES.
        assertArrayEquals(des(data), sdk.calcDESSync(data, 1, (byte) 1, 3));
        assertArrayEquals(data, sdk.calcDESSync(des(data), 1, (byte) 0, 3));
        // Index -1 is refused, and the error code becomes 0xF249.
        assertNull(sdk.calcDESSync(data, -1, (byte) 1, 3));
        assertEquals(0xF249, sdk.getErrCode());

        // The asynchronous getPinPlain answers through its listener, so a one-slot queue hands the
        // value to the test thread, and the poll waits for it.
        final BlockingQueue<String> pins = new ArrayBlockingQueue<>(1);
        sdk.getPinPlain(3, new MPosListeners.GetPinPlainListener() {
            @Override
            public void onSucc(String pinPlain) {
                pins.add(pinPlain);
            }

            @Override
            public void onFail(int errcode, String msg) {
                pins.add(msg);
            }
        });
        assertEquals(reader.pin, pins.poll(10, TimeUnit.SECONDS));
    }
}
