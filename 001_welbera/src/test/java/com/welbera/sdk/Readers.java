/*
 * Gives each test an SDK with no state left from earlier tests and, for USB, opens it on the given
 * reader before returning. freshSdk destroys the singleton and nulls USBManagerInstance's static
 * usbManager by reflection, so the next getInstance starts over. overUsb then attaches the reader,
 * selects USB mode and opens vendor 15A2, product 0300.
 */
package com.welbera.sdk;

import android.content.Context;

import com.welbera.mposInterface.MPosListeners;
import com.welbera.usb.USBManagerInstance;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import stubs.ReaderUsbConnection;
import stubs.Vi218Reader;

/** Test helper: a fresh SDK (its singletons live as long as the process) on a fresh reader. */
public final class Readers {
    public static final String MAC = "00:11:22:33:44:55";

    private Readers() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static WelberaSDK freshSdk() throws Exception {
        WelberaSDK.getInstance(context()).destroy();
        // The field is static, so passing null as the target object clears it for the whole
        // process.
        Field usb = USBManagerInstance.class.getDeclaredField("usbManager");
        usb.setAccessible(true);
        usb.set(null, null);
        return WelberaSDK.getInstance(context());
    }

    /** The SDK in USB mode with the reader attached and opened. */
    public static WelberaSDK overUsb(Vi218Reader reader) throws Exception {
        WelberaSDK sdk = freshSdk();
        ReaderUsbConnection.attach(context(), reader);
        sdk.setDataTransmissionMode(MPosListeners.DataTransmissionMode.USB);
        // The array lets the listener record success. The check after the call relies on
        // openUSBDevice reporting before it returns, and any failure is rethrown as an
        // AssertionError.
        final boolean[] opened = {false};
        sdk.openUSBDevice("15A2", "0300", new MPosListeners.USBOpenDeviceListener() {
            @Override
            public void onSucc() {
                opened[0] = true;
            }

            @Override
            public void onFail(int code, String msg) {
                throw new AssertionError(code + " " + msg);
            }
        });
        if (!opened[0]) {
            throw new AssertionError("not opened");
        }
        return sdk;
    }
}
