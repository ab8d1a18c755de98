/*
 * AIDL service object that lets client apps run card sales, scan payments, QR-code payments,
 * reversals, sign-on, firmware updates and version queries on a USB payment device. Most public
 * methods follow the same path. checkDevice confirms a USB device is listed, and
 * checkRunningBusiness refuses work while another business singleton's flag is set. The device is
 * then opened, and on success the matching real* method runs on the shared thread pool. Every
 * result reaches the client through InteractionCallback as TipJson JSON tagged with one of the
 * type constants. realQrRequest stores the last order number in mOrderId so that a later
 * qrResultCheck can query it once.
 */
package com.welbera.vi218saidl.serv;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.RemoteException;
import android.text.TextUtils;

import com.welbera.mposInterface.MPosListeners;
import com.welbera.sdk.WelberaSDK;
import com.welbera.vi218saidl.InteractionCallback;
import com.welbera.vi218saidl.VI218AidlInterface;
import com.welbera.vi218saidl.business.BeScannedBusiness;
import com.welbera.vi218saidl.business.FirmwareBusiness;
import com.welbera.vi218saidl.business.ReverseBusiness;
import com.welbera.vi218saidl.business.SaleBusiness;
import com.welbera.vi218saidl.business.SignOnBusiness;
import com.welbera.vi218saidl.business.TwoCodeBusiness;
import com.welbera.vi218saidl.business.TwoCodeSearchBusiness;
import com.welbera.vi218saidl.utils.TipJson;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 类名称：Vi218Aidl   Vi218AIDL实现
 */
public class Vi218Aidl extends VI218AidlInterface.Stub  {

    private static final String TAG = "Vi218Aidl";

    /**
     * 交易标识
     * 0: 签到
     * 1: 消费
     * 2: 被扫
     * 3: 银联二维码
     * 4: 银联二维码结果查询
     * 5: 固件更新
     * 6: 设备版本
     * 7: 冲正
     */
    public static final int SIGN_ON = 0;
    public static final int SALE = 1;
    public static final int BE_SCANNED = 2;
    public static final int TWO_CODE = 3;
    public static final int SCAN_SEARCH = 4;
    public static final int FIRMWARE_UPDATE = 5;
    public static final int DEVICE_VERSION = 6;
    public static final int REVERSAL = 7;

    /**
     * Both identifiers are passed to every openUSBDevice call. checkDevice does not use them; it
     * only checks that some USB device is listed.
     */
    private static final String PRODUCT_ID = "0300";
    private static final String VENDOR_ID = "15A2";

    /** 交易流程在线程池中执行 */
    private static final ExecutorService CACHE_EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Written by realQrRequest on a pool thread and read by qrResultCheck; empty until a QR code
     * has been generated once.
     */
    private String mOrderId; // 扫二维码的单号, 根据单号在查一次结果
    private Context mContext;
    private WelberaSDK mWelberaSDK;

    public Vi218Aidl(Context context) {
        // The application context is kept, so this long-lived binder object holds no reference to
        // the caller's Activity.
        mContext = context.getApplicationContext();
        mWelberaSDK = WelberaSDK.getInstance(mContext);
        // The USB transport is chosen once here, before any open or command call on the SDK.
        mWelberaSDK.setDataTransmissionMode(MPosListeners.DataTransmissionMode.USB);
    }

    /**
     * 检查USB设备是否存在
     *
     * @return 未检测到设备时返回true
     */
    private boolean checkDevice(InteractionCallback callback) throws RemoteException{
        // An empty or null list reports failure as plain text, not as TipJson, and tells the
        // caller to stop.
        HashMap<String, UsbDevice> devList = mWelberaSDK.getUSBDeviceList();
        if (devList == null || devList.size() == 0) {
            callback.onFaile("未检测到设备");
            return true;
        }

        return false;
    }

    @Override
    public void signOn(final InteractionCallback callback) throws RemoteException{

        // 检查设备是否存在
        if (checkDevice(callback)) {
            return;
        }

        if (checkRunningBusiness(callback)) {
            return;
        }

        // The open is asynchronous. The sign-on itself runs on the pool so the listener thread is
        // not blocked by device commands.
        mWelberaSDK.openUSBDevice(VENDOR_ID, PRODUCT_ID, new MPosListeners.USBOpenDeviceListener() {
            @Override
            public void onSucc() {
                CACHE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        realSignOn(callback);
                    }
                });

            }

            @Override
            public void onFail(int i, String s) {
                sendFailure(callback, SIGN_ON, s);
            }
        });
    }

    private void realSignOn(InteractionCallback callback) {

        boolean signOnSuccess = false;
        SignOnBusiness signOnBusiness = SignOnBusiness.get();

        try {
            // Unlike checkSignOn, this reports the outcome of the sign-on itself to the client
            // under type SIGN_ON.
            signOnSuccess = signOnBusiness.doSignOn(mWelberaSDK);

            if (signOnSuccess) {
                sendSuccess(callback, SIGN_ON, "签到成功");
            } else {
                sendFailure(callback, SIGN_ON, "签到失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendFailure(callback, SIGN_ON, e.getMessage());
        }
    }

    @Override
    public void sale(final String amount, String qrCode, final InteractionCallback callback) throws RemoteException{

        if (checkDevice(callback)) {
            return;
        }

        final SaleBusiness saleBusiness = SaleBusiness.get();

        // Only the sale flag is checked here, so a sale can start while another business, such as
        // a QR poll, is running.
        if (saleBusiness.isRunning()) {
            sendFailure(callback, SALE, "正在消费中");
            return;
        }

        mWelberaSDK.openUSBDevice(VENDOR_ID, PRODUCT_ID, new MPosListeners.USBOpenDeviceListener() {
            @Override
            public void onSucc() {

                CACHE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        realSale(callback, saleBusiness, amount);
                    }
                });
            }

            @Override
            public void onFail(int i, String s) {
                sendFailure(callback, SALE, s);
            }
        });


    }

    private void realSale(InteractionCallback callback, SaleBusiness saleBusiness, String amount) {
        try {
            // Every sale signs on again first. A sign-on failure returns before stop(), which is
            // harmless because the sale's flag has not been set yet by this path.
            if (checkSignOn(callback)) {
                return;
            }

            sendTip(callback, "请放置银行卡");

            // A null result is read as no card presented. A non-null JSON object is forwarded to
            // the client unchanged.
            JSONObject jsonObject = saleBusiness.doCardTrans(amount, mWelberaSDK);
            if (jsonObject != null) {
                sendSuccess(jsonObject, callback);
            } else {
                sendFailure(callback, SALE, "未检测到卡");
            }

        } catch (Exception e) {
            e.printStackTrace();
            sendFailure(callback, SALE, e.getMessage());
        }

        saleBusiness.stop();
        // Also stops any QR-code polling, so a finished card sale ends a concurrent QR search at
        // its next loop check.
        TwoCodeSearchBusiness.get().stop();
    }

    @Override
    public void ScanPay(final String amount, final String qrCode, final InteractionCallback callback) throws RemoteException{
        if (checkDevice(callback)) {
            return;
        }

        final BeScannedBusiness beScannedBusiness = BeScannedBusiness.get();

        if (checkRunningBusiness(callback)) {
            return;
        }

        mWelberaSDK.openUSBDevice(VENDOR_ID, PRODUCT_ID, new MPosListeners.USBOpenDeviceListener() {
            @Override
            public void onSucc() {

                CACHE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        realScanPay(callback, beScannedBusiness, amount, qrCode);
                    }
                });
            }

            @Override
            public void onFail(int i, String s) {
                sendFailure(callback, BE_SCANNED, s);
            }
        });


    }

    /**
     * 真正开始被扫
     */
    private void realScanPay(InteractionCallback callback, BeScannedBusiness beScannedBusiness, String amount, String qrCode) {
        try {

            if (checkSignOn(callback)) {
                return;
            }
            // request only reports true or false, so the client gets fixed success or failure text
            // rather than the device's own reply.
            boolean success = beScannedBusiness.request(amount, qrCode, mWelberaSDK);

            if (success) {
                sendSuccess(TipJson.sucJsonString(BE_SCANNED, "银联二维码消费成功"), callback);
            } else {
                sendFailure(callback, BE_SCANNED, "银联二维码消费失败");
            }

        } catch (Exception e) {
            e.printStackTrace();
            sendFailure(callback, BE_SCANNED, e.getMessage());
        }

        beScannedBusiness.stop();
    }

    @Override
    public void stopTrans(InteractionCallback callback) throws RemoteException{

        if (checkDevice(callback)) {
            return;
        }

        // Only flips the running flags. Each worker ends on its own when it next checks isRunning;
        // for the QR poll that can take up to one 5-second pause.
        realStopTrans();
    }

    private void realStopTrans() {
        SaleBusiness.get().stop();
        TwoCodeBusiness.get().stop();
        TwoCodeSearchBusiness.get().stop();
        ReverseBusiness.get().stop();
    }

    @Override
    public void doReversal(final InteractionCallback callback) throws RemoteException{

        if (checkDevice(callback)) {
            return;
        }

        if (checkRunningBusiness(callback)) {
            return;
        }
        mWelberaSDK.openUSBDevice(VENDOR_ID, PRODUCT_ID, new MPosListeners.USBOpenDeviceListener() {
            @Override
            public void onSucc() {
                CACHE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        realReverse(callback);
                    }
                });
            }

            @Override
            public void onFail(int i, String s) {
                sendFailure(callback, REVERSAL, s);
            }
        });

    }

    /**
     * 真正开始冲正
     */
    private void realReverse(InteractionCallback callback) {

        if (checkSignOn(callback)) {
            return;
        }

        ReverseBusiness reverseBusiness = ReverseBusiness.get();

        try {
            JSONObject reverseSuccess = reverseBusiness.reverse(mWelberaSDK);
            // The business returns TipJson-style JSON, where code "00" means success and "msg"
            // carries the text sent on to the client.
            if ("00".equals(reverseSuccess.getString("code"))) {
                sendSuccess(callback, REVERSAL, reverseSuccess.getString("msg"));
            } else {
                sendFailure(callback, REVERSAL, reverseSuccess.getString("msg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendFailure(callback, REVERSAL, e.getMessage());
        }

        reverseBusiness.stop();
    }

    @Override
    public void qrRequest(final String amount, final int toatltime, int time, final InteractionCallback callback) throws RemoteException{


        if (checkDevice(callback)) {
            return;
        }

        if (checkRunningBusiness(callback)) {
            return;
        }

        mWelberaSDK.openUSBDevice(VENDOR_ID, PRODUCT_ID, new MPosListeners.USBOpenDeviceListener() {
            @Override
            public void onSucc() {
                CACHE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        realQrRequest(callback, amount, toatltime);
                    }
                });
            }

            @Override
            public void onFail(int i, String s) {
                sendFailure(callback, TWO_CODE, s);
            }
        });


    }

    /**
     * 请求生成二维码, 并轮询交易结果
     */
    private void realQrRequest(InteractionCallback callback, String amount, int toatltime) {

        if (checkSignOn(callback)) {
            return;
        }

        TwoCodeBusiness twoCodeBusiness = TwoCodeBusiness.get();
        TwoCodeSearchBusiness twoCodeSearchBusiness = TwoCodeSearchBusiness.get();

        try {

            // The device reply must contain "info" with "014" (the code) and "015" (the order
            // number). Missing keys throw and are reported under type TWO_CODE.
            JSONObject twoCode = twoCodeBusiness.getTwoCode(amount, mWelberaSDK);
            JSONObject info = twoCode.getJSONObject("info");
            String code = info.getString("014");
            String orderId = info.getString("015");
            this.mOrderId = orderId;
            // The client receives the code and order number before polling starts, so it can
            // display the QR code while the search runs.
            sendSuccess(TipJson.creatQRSuc(TWO_CODE, "生成二维码成功", code, orderId), callback);

            // Blocks this pool thread for up to toatltime seconds. A stopTrans from another call
            // ends it early with the termination message.
            JSONObject searchResult = twoCodeSearchBusiness.searchTwoCodeResult(orderId, mWelberaSDK, toatltime);
            SaleBusiness.get().stop();
            if ("00".equals(searchResult.getString("code"))) {
                sendSuccess(callback, SCAN_SEARCH, searchResult.getString("msg"));
            } else {
                sendFailure(callback, SCAN_SEARCH, searchResult.getString("msg"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Every exception is reported as TWO_CODE, even when it came from the search stage.
            sendFailure(callback, TWO_CODE, e.getMessage());
        }

        // Both flags are cleared on every path after the try, including failures, so
        // checkRunningBusiness does not keep refusing new work.
        twoCodeBusiness.stop();
        twoCodeSearchBusiness.stop();
    }

    @Override
    public void qrResultCheck(String order, final InteractionCallback callback) throws RemoteException{

        if (checkDevice(callback)) {
            return;
        }

        // Stops any running QR poll before the single query, and runs checkDevice a second time.
        stopTrans(callback);
        mWelberaSDK.openUSBDevice(VENDOR_ID, PRODUCT_ID, new MPosListeners.USBOpenDeviceListener() {
            @Override
            public void onSucc() {
                // Unlike the other operations, this work runs directly on the open listener's
                // thread rather than on CACHE_EXECUTOR.
                if (checkSignOn(callback)) {
                    return;
                }

                try {
                    if (TextUtils.isEmpty(mOrderId)) {
                        sendFailure(callback, SCAN_SEARCH, "请先获取二维码");
                        return;
                    }

                    // An interim success callback announcing the order being checked is sent
                    // before the real result. The client therefore gets two SCAN_SEARCH callbacks
                    // on this path.
                    sendSuccess(callback, SCAN_SEARCH, "获取订单号为" + mOrderId + "交易结果");
                    JSONObject searchResult = TwoCodeSearchBusiness.get().searchResultByOne(mOrderId, mWelberaSDK);

                    if ("00".equals(searchResult.getString("code"))) {
                        sendSuccess(callback, SCAN_SEARCH, searchResult.getString("msg"));
                    } else {
                        sendFailure(callback, SCAN_SEARCH, searchResult.getString("msg"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    sendFailure(callback, SCAN_SEARCH, e.getMessage());
                }
                TwoCodeSearchBusiness.get().stop();
            }

            @Override
            public void onFail(int i, String s) {
                sendFailure(callback, TWO_CODE, s);
            }
        });

    }

    /**
     * 固件升级
     */
    @Override
    public void updateFirmware(final String flag, final InteractionCallback callback) throws RemoteException{

        if (checkDevice(callback)) {
            return;
        }

        if (checkRunningBusiness(callback)) {
            return;
        }

        mWelberaSDK.openUSBDevice(VENDOR_ID, PRODUCT_ID, new MPosListeners.USBOpenDeviceListener() {
            @Override
            public void onSucc() {
                CACHE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        realUpdateFirmware(callback, flag);
                    }
                });
            }

            @Override
            public void onFail(int i, String s) {
                sendFailure(callback, FIRMWARE_UPDATE, s);
            }
        });
    }

    private void realUpdateFirmware(InteractionCallback callback, String flag) {
        FirmwareBusiness firmwareBusiness = FirmwareBusiness.get();
        // The callback is handed to FirmwareBusiness, which reports progress and the final result
        // itself. Only exceptions are reported here.
        firmwareBusiness.setCallback(callback);

        try {
            firmwareBusiness.updateFirmware(mContext, mWelberaSDK, flag);
        } catch (Exception e) {
            e.printStackTrace();
            sendFailure(callback, FIRMWARE_UPDATE, e.getMessage());
        }
    }

    /**
     * 获取设备版本
     */
    @Override
    public void queryVersionCode(final InteractionCallback callback)throws RemoteException{

        if (checkDevice(callback)) {
            return;
        }

        mWelberaSDK.openUSBDevice(VENDOR_ID, PRODUCT_ID, new MPosListeners.USBOpenDeviceListener() {
            @Override
            public void onSucc() {

                CACHE_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        realQueryVersionCode(callback);
                    }
                });
            }

            @Override
            public void onFail(int i, String s) {
                sendFailure(callback, DEVICE_VERSION, s);
            }
        });
    }

    private void realQueryVersionCode(InteractionCallback callback) {
        FirmwareBusiness firmwareBusiness = FirmwareBusiness.get();
        // The version is read through the application context and sent as a success message with
        // no failure path.
        String version = firmwareBusiness.getversion(mContext);
        sendSuccess(callback, DEVICE_VERSION, version);
    }

    @Override
    public void closeUsb(final InteractionCallback callback)throws RemoteException{
        if (checkDevice(callback)) {
            return;
        }

        // Closing is refused while a sale, QR generation, QR search or scan payment is flagged as
        // running. ReverseBusiness is not among these checks.
        if (SaleBusiness.get().isRunning() ||
                TwoCodeBusiness.get().isRunning() ||
                TwoCodeSearchBusiness.get().isRunning() ||
                BeScannedBusiness.get().isRunning()) {
            // This refusal, like the close success below, is plain text rather than TipJson JSON.
            callback.onFaile("交易进行中,请不要关闭串口");
            return;
        }

        mWelberaSDK.closeDevice(new MPosListeners.USBCloseDeviceListener() {
            @Override
            public void onSucc() {
                try {
                    callback.onSuccess("已关闭串口");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 签到检查操作
     *
     * @return 签到失败时返回true
     */
    private boolean checkSignOn(InteractionCallback callback) {

        boolean signOnSuccess = false;
        SignOnBusiness signOnBusiness = SignOnBusiness.get();

        try {
            // Signs on against the device before each protected operation.
            signOnSuccess = signOnBusiness.doSignOn(mWelberaSDK);
        } catch (Exception e) {
            e.printStackTrace();
            // When sign-on throws, the client receives two failure callbacks: the exception
            // message and then the fixed sign-on failure text.
            sendFailure(callback, SIGN_ON, e.getMessage());
        }

        if (!signOnSuccess) {
            sendFailure(callback, SIGN_ON, "签到失败");
            return true;
        }

        return false;
    }

    /**
     * 检查当前是否有交易在运行
     *
     * @return 有交易在运行时返回true
     */
    private boolean checkRunningBusiness(InteractionCallback callback) {
        String runningBus = "业务进行中";

        // Checked in a fixed order, and only the first running business found is reported, under
        // its own type code.
        if (SaleBusiness.get().isRunning()) {
            sendFailure(callback, SALE, runningBus);
            return true;
        }

        if (BeScannedBusiness.get().isRunning()) {
            sendFailure(callback, BE_SCANNED, runningBus);
            return true;
        }

        if (TwoCodeSearchBusiness.get().isRunning()) {
            sendFailure(callback, SCAN_SEARCH, runningBus);
            return true;
        }

        if (TwoCodeBusiness.get().isRunning()) {
            sendFailure(callback, TWO_CODE, runningBus);
            return true;
        }

        if (ReverseBusiness.get().isRunning()) {
            sendFailure(callback, REVERSAL, runningBus);
            return true;
        }

        return false;
    }

    /**
     * 向app调用方发送成功json
     */
    private void sendSuccess(InteractionCallback callback, int type, String msg) {
        try {
            // RemoteException from a client that has gone away is only logged, so a dead callback
            // never ends the worker thread or skips its stop() calls.
            callback.onSuccess(TipJson.sucJsonString(type, msg).toString());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void sendSuccess(JSONObject jsonObject, InteractionCallback callback) {
        try {
            callback.onSuccess(jsonObject.toString());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 向app调用方发送失败json
     */
    private void sendFailure(InteractionCallback callback, int type, String msg) {
        try {
            callback.onFaile(TipJson.errJsonString(type, msg).toString());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 提示操作
     */
    private void sendTip(InteractionCallback callback, String tip) {
        try {
            callback.tipAction(tip);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
