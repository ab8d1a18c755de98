package com.welbera.sdk;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ReaderBluetoothSocket;
import stubs.Vi218Reader;

@RunWith(RobolectricTestRunner.class)
public class ScratchBtTest {
    @Test
    public void bt() throws Exception {
        WelberaSDK sdk = Readers.freshSdk();
        ReaderBluetoothSocket.pair(Readers.MAC, new Vi218Reader());
        boolean ok = sdk.startBluetoothSync("Vi218S", Readers.MAC);
        System.out.println("start " + ok + " " + sdk.getBluetoothErrMsg() + " " + sdk.getBluetoothErrCode());
        System.out.println("conn " + sdk.isBTConnected(Readers.MAC));
        System.out.println("test " + sdk.connectionTestSync(3) + sdk.getErrMsg());
        System.out.println("sn " + sdk.getDeviceSerialNumberSync(3));
        System.out.println("stop " + sdk.stopBluetoothSync() + sdk.isBTConnected());
    }
}
