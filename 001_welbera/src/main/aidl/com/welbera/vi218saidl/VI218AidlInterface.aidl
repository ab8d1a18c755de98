package com.welbera.vi218saidl;

import com.welbera.vi218saidl.InteractionCallback;

// The trades that the Vi218 service runs on the card reader.
interface VI218AidlInterface {
    void signOn(InteractionCallback callback);
    void sale(String amount, String qrCode, InteractionCallback callback);
    void ScanPay(String amount, String qrCode, InteractionCallback callback);
    void stopTrans(InteractionCallback callback);
    void doReversal(InteractionCallback callback);
    void qrRequest(String amount, int toatltime, int time, InteractionCallback callback);
    void qrResultCheck(String order, InteractionCallback callback);
    void updateFirmware(String flag, InteractionCallback callback);
    void queryVersionCode(InteractionCallback callback);
    void closeUsb(InteractionCallback callback);
}
