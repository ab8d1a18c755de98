package com.welbera.sdk;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Vi218Reader;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void usb() throws Exception {
        WelberaSDK sdk = Readers.overUsb(new Vi218Reader());
        assertTrue(sdk.getErrMsg(), sdk.connectionTestSync(3));
        System.out.println("SN " + sdk.getDeviceSerialNumberSync(3)); System.out.println(" info " + sdk.getDeviceInfoSync(3) + sdk.getErrCode() + sdk.getErrMsg());
        System.out.println("sale " + sdk.saleSync((byte)1, 1234, new java.util.Date(), 3));
    }
}
