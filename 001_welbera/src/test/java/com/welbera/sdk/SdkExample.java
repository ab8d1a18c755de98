/*
 * Runs the SDK end to end over USB and prints what comes back: a connection test, the serial
 * number, the firmware version, a sale, the balance afterwards and the last error. The sale amount
 * comes from the amount system property, with 100 as the default. Nothing is asserted, and
 * Readers.freshSdk is not called, so the SDK singleton that already exists in the process is
 * reused.
 */
package com.welbera.sdk;

import com.welbera.mposInterface.MPosListeners;
import com.welbera.transaction.TransResult;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ReaderUsbConnection;
import stubs.Vi218Reader;

/**
 * The README's example: the SDK on a card reader stand-in attached over USB, with Robolectric as
 * the Android host. Run: mvn -q -pl 001_welbera surefire:test -Dtest=SdkExample -Damount=1234
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        ReaderUsbConnection.attach(Readers.context(), new Vi218Reader());
        WelberaSDK sdk = WelberaSDK.getInstance(Readers.context());
        sdk.setDataTransmissionMode(MPosListeners.DataTransmissionMode.USB);
        // An open failure is only printed; the calls after it still run and report their own
        // errors.
        sdk.openUSBDevice("15A2", "0300", new MPosListeners.USBOpenDeviceListener() {
            @Override
            public void onSucc() {
                System.out.println("USB device opened");
            }

            @Override
            public void onFail(int code, String msg) {
                System.out.println("open failed: " + code + " " + msg);
            }
        });
        System.out.println("connection test: " + sdk.connectionTestSync(3));
        System.out.println("serial number: " + sdk.getDeviceSerialNumberSync(3));
        System.out.println("firmware: " + sdk.getDeviceInfoSync(3).getDeviceSoftVer());
        // The amount is parsed as a long and sent unchanged; 1234 comes back from getAmount as the
        // 12-digit string 000000001234. The timeout here is 30 rather than the 3 used elsewhere.
        TransResult sale = sdk.saleSync((byte) 0x04, Long.parseLong(System.getProperty("amount", "100")), new Date(), 30);
        System.out.println("sale: code " + sale.getErrCode() + " " + sale.getErrMsg() + ", card " + sale.getCardNumber()
                + ", amount " + sale.getAmount() + ", reference " + sale.getRetrievalNumber());
        System.out.println("balance: " + sdk.queryBalanceSync((byte) 0x04, new Date(), 30).getAmount());
        System.out.println("last error: " + sdk.getErrCode() + " " + sdk.getErrMsg());
    }
}
