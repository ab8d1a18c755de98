/*
 * Routes every payment-terminal operation from the app to one of four back ends: a
 * BluetoothManager and three command objects (transactions, management, device) that all share
 * that same manager. The instance is a lazily built process-wide singleton. Each routed call first
 * writes managerType, then forwards its arguments unchanged. getErrCode and getErrMsg use
 * managerType to read the error from the back end used last, so they must be called before another
 * call changes it. Exceptions from a back end are caught and printed. Most paths then store error
 * code 62209 on that back end, and sync forms return null, false or -1. USB calls go to a separate
 * USBManagerInstance and never change managerType.
 */
package com.welbera.sdk;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.welbera.bluetooth.BluetoothManager;
import com.welbera.command.DeviceCommand;
import com.welbera.command.ManagementCommand;
import com.welbera.command.TransCommand;
import com.welbera.mposInterface.MPosInterface;
import com.welbera.mposInterface.MPosListeners;
import com.welbera.transaction.DeviceInfo;
import com.welbera.transaction.EMVCompleteResult;
import com.welbera.transaction.EMVContinueTradeResult;
import com.welbera.transaction.OfflineRecord;
import com.welbera.transaction.StartEMVTradeResult;
import com.welbera.transaction.Track;
import com.welbera.transaction.TransResult;
import com.welbera.usb.USBManagerInstance;
import com.welbera.util.LogUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONObject;

/* @class : SDK用户应该用SDK其中的sdk实例来提供transCommand、managementCommand、deviceCommand三个操作类的实例，
 * 		 		 然后完成交易、管理、设备的相关操作。
*/
public class WelberaSDK implements MPosInterface {
    /**
     * Holds the one shared instance. It is volatile so that a thread passing the unlocked null
     * check in getInstance sees a fully built object written inside the lock, which double-checked
     * locking depends on. destroy() resets it to null.
     */
    private static volatile WelberaSDK mWelberaSDK;
    /**
     * Transport object shared by reference with all three command objects. Replace it only through
     * setBluetoothManager, so that the facade and the command objects keep pointing at the same
     * manager.
     */
    private BluetoothManager btManager;
    /**
     * Back end for balance, sale, void, refund and pre-authorisation calls. Calls routed here set
     * managerType to TRANS, so getErrCode and getErrMsg then read this object's stored error.
     */
    private TransCommand transCommandManager;
    /**
     * Back end for sign-in, cashier login, EMV parameter loading, upload and key management calls.
     * Routed calls set managerType to MANAGEMENT before forwarding.
     */
    private ManagementCommand managementCommandManager;
    /**
     * Back end for card, PIN, EMV flow, crypto, device settings, self-defined commands and file
     * updates. Routed calls set managerType to DEVICE, including doCommand and the file update
     * methods.
     */
    private DeviceCommand deviceCommandManager;

    /**
     * Holds the application context taken in the constructor rather than the caller's context, so
     * the long-lived singleton does not keep an Activity alive. Every USB method also passes it to
     * USBManagerInstance.getInstance.
     */
    private Context mContext;
    /**
     * Records which back end the latest routed call used, and the error getters switch on it. It
     * is null until the first routed call and is overwritten by every later one. Pass-through
     * getters such as isBTConnected, getResponseData and all USB methods leave it untouched.
     */
    private ManagerType managerType;

    /**
     * Builds the instance on first use. The outer check skips the lock once the instance exists.
     * The inner check, made under the class lock, stops two threads that both saw null from
     * building two instances. Only the first call's context is used, and later calls ignore their
     * argument. A null context on the first call fails inside the constructor.
     */
    public static WelberaSDK getInstance(Context context) {
        if (mWelberaSDK == null) {
            synchronized (WelberaSDK.class) {
                if (mWelberaSDK == null) {
                    mWelberaSDK = new WelberaSDK(context);
                }
            }
        }
        return mWelberaSDK;
    }

    /**
     * Lists the four error sources that getErrCode and getErrMsg choose between. A null
     * managerType stands for "no routed call yet" and takes their fallback branch.
     */
    private enum ManagerType {
        TRANS, MANAGEMENT, DEVICE, BLUETOOTH;
    }

    private WelberaSDK() {
    }

    /**
     * Only clears the static reference. The old BluetoothManager and command objects are not
     * disconnected or stopped here, and callers still holding the old instance keep using it. The
     * next getInstance builds a fresh instance with a new BluetoothManager and resets the
     * transmission mode to Bluetooth.
     */
    public void destroy() {
        mWelberaSDK = null;
    }

    private WelberaSDK(Context context) {
        // getApplicationContext is used so that the singleton outlives whatever component first
        // called getInstance without holding a reference to it.
        mContext = context.getApplicationContext();
        // The manager must exist before the command objects are built, because each of them is
        // handed this same reference in its constructor.
        btManager = new BluetoothManager(mContext);// 新建蓝牙操作实例
        transCommandManager = new TransCommand(mContext, btManager);// 新建交易操作实例
        managementCommandManager = new ManagementCommand(mContext, btManager);// 新建管理操作实例
        deviceCommandManager = new DeviceCommand(mContext, btManager);// 新建设备操作实例
        // Runs last because setDataTransmissionMode calls into all three command objects, which
        // are still null before the lines above. Bluetooth is therefore the default mode until the
        // caller chooses USB.
        setDataTransmissionMode(MPosListeners.DataTransmissionMode.BLUETOOTH);
    }

    @Override
    public BluetoothManager getBluetoothManager() {
        // Setting BLUETOOTH here means a later getErrCode returns btManager's code, even though
        // fetching the manager runs no Bluetooth operation itself.
        managerType = ManagerType.BLUETOOTH;
        return btManager;
    }

    @Override
    public void setBluetoothManager(BluetoothManager btManager) {
        // Swaps the transport and pushes the same object into all three command objects, so that
        // every later command sends through it. The previous manager is not closed here, and
        // managerType is not changed. A null argument is passed on unchanged.
        this.btManager = btManager;
        transCommandManager.setBluetoothManager(btManager);
        managementCommandManager.setBluetoothManager(btManager);
        deviceCommandManager.setBluetoothManager(btManager);
    }

    /**
     * 获取应用过程中的蓝牙实例.
     *
     * @return 蓝牙Socket
     */
    public BluetoothSocket getBluetoothSocket() {
        // Marks BLUETOOTH as the error source, then returns whatever socket btManager currently
        // holds. This layer adds no connection check, so the caller must handle whatever the
        // manager returns.
        managerType = ManagerType.BLUETOOTH;
        return btManager.getBluetoothSocket();
    }

    /******************************************* 蓝牙连接操作 *******************************************/

    /**************************************************************************************************
     * @function:启动搜索蓝牙设备</b>
     * <p>
     * @param listener 启动蓝牙搜索的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void startSearch(MPosListeners.StartSearchListener listener) {
        // On an exception the failure goes to the listener's onFail with code 62209 and the
        // exception message, which may be null. Nothing is stored on btManager, so getErrCode does
        // not show this failure. The listener must be non-null, or the catch block itself throws.
        managerType = ManagerType.BLUETOOTH;
        try {
            btManager.startSearch(listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFail(62209, e.getMessage());
        }
    }

    /**************************************************************************************************
     * @function:停止搜索蓝牙设备</b>
     * <p>
     * @param listener 停止蓝牙搜索的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void stopSearch(MPosListeners.StopSearchListener listener) {
        managerType = ManagerType.BLUETOOTH;
        try {
            btManager.stopSearch(listener);
        } catch (Exception e) {
            e.printStackTrace();
            // Even when stopping throws, the listener receives onStopSucc, so from the caller's
            // side a stop request always finishes. No error code is kept for the failure.
            listener.onStopSucc();

        }

    }


    /**************************************************************************************************
     * @function:开启蓝牙连接回调接口</b>
     * <p>
     * @param deviceName       设备名称
     * @param deviceIdentifier 设备ID
     * @param listener         蓝牙连接的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void startBluetooth(String deviceName, String deviceIdentifier, MPosListeners.StartBluetoothListener listener) {
        managerType = ManagerType.BLUETOOTH;
        try {
            // Connection attempts go to btManager with the name and identifier unchanged. As with
            // startSearch, a thrown exception becomes onFail(62209, message) on the listener
            // rather than a stored error.
            btManager.startBluetooth(deviceName, deviceIdentifier, listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFail(62209, e.getMessage());
        }

    }

    /**************************************************************************************************
     * @function:开启蓝牙连接阻塞接口</b>
     * <p>
     * @param deviceName       设备名称
     * @param deviceIdentifier 设备ID
     * @return true(sucess)/false
     **************************************************************************************************/
    @Override
    public boolean startBluetoothSync(String deviceName, String deviceIdentifier) {
        managerType = ManagerType.BLUETOOTH;
        try {
            // Returns btManager's own answer. For example, if the connect call throws with message
            // "socket closed", the catch stores (62209, "socket closed") on btManager and returns
            // false. managerType is already BLUETOOTH, so getErrCode then returns 62209.
            return btManager.startBluetoothSync(deviceName, deviceIdentifier);
        } catch (Exception e) {
            e.printStackTrace();
            btManager.setError(62209, e.getMessage());
            return false;
        }
    }

    /**************************************************************************************************
     * @function:断开蓝牙设备回调接口</b>
     * <p>
     * @param listener 蓝牙断开连接的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void stopBluetooth(MPosListeners.StopBluetoothListener listener) {
        managerType = ManagerType.BLUETOOTH;
        try {
            // Uses the same pattern as stopSearch: an exception still ends in
            // listener.onStopSucc(), so the caller's disconnect flow continues and no error is
            // stored.
            btManager.stopBluetooth(listener);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onStopSucc();
        }

    }


    /**************************************************************************************************
     * @function:断开蓝牙设备阻塞接口</b>
     * <p>
     * @return true(sucess)/false
     **************************************************************************************************/
    @Override
    public boolean stopBluetoothSync() {
        managerType = ManagerType.BLUETOOTH;
        try {
            // A false result has two sources: btManager reporting failure, in which case the
            // manager sets its own code, or a caught exception, which stores 62209. Read
            // getErrCode to tell the two apart.
            return btManager.stopBluetoothSync();
        } catch (Exception e) {
            e.printStackTrace();
            btManager.setError(62209, e.getMessage());
            return false;
        }

    }


    /**************************************************************************************************
     * @function:发送数据</b>
     * <p>
     * @param sendData 发送的数据
     * @return true(sucess)/false
     **************************************************************************************************/
    @Override
    public boolean bluetoothSend(byte[] sendData) {
        managerType = ManagerType.BLUETOOTH;
        try {
            // The byte array goes to btManager as is, and this layer does no framing or length
            // check. An exception returns false with 62209 stored on the Bluetooth manager.
            return btManager.bluetoothSend(sendData);
        } catch (Exception e) {
            e.printStackTrace();
            btManager.setError(62209, e.getMessage());
            return false;
        }

    }

    /**************************************************************************************************
     * @function:接收数据</b>
     * <p>
     * @param timeOut 超时时间
     * @return 返回接收的数据
     **************************************************************************************************/
    @Override
    public byte[] bluetoothRecv(int timeOut) {
        managerType = ManagerType.BLUETOOTH;
        try {
            // Blocks in btManager for up to timeOut, in the manager's own unit. Null is returned
            // when an exception is caught, so callers must null-check before reading the array.
            return btManager.bluetoothRecv(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            btManager.setError(62209, e.getMessage());
            return null;
        }
    }


    /**************************************************************************************************
     * @function:获取接收数据</b>
     * <p>
     * @return 返回接收到的数据
     **************************************************************************************************/
    @Override
    public byte[] getResponseData() {
        // Plain pass-through with no try/catch and no managerType change. An exception from
        // btManager reaches the caller directly, and the last recorded error source stays as it
        // was.
        return btManager.getResponseData();
    }


    /**************************************************************************************************
     * @function:获取存储的返回数据</b>
     * <p>
     * @return 返回的数据表
     **************************************************************************************************/
    @Override
    public Hashtable<String, byte[]> getResponseDataTable() {
        // Returns the manager's table directly; this method makes no copy of its own. Like
        // getResponseData, it neither catches exceptions nor changes managerType.
        return btManager.getResponseDataTable();
    }

    @Override
    public int getBluetoothErrCode() {
        // Always reads btManager's code regardless of managerType, unlike getErrCode, which may
        // point at a command object instead.
        return btManager.getBluetoothErrCode();
    }


    /**************************************************************************************************
     * @function:获取蓝牙错误信息</b>
     * <p>
     * @return String
     **************************************************************************************************/
    @Override
    public String getBluetoothErrMsg() {
        // Always reads btManager's message, whichever back end was used last; use getErrMsg for
        // the message of the most recent routed call.
        return btManager.getBluetoothErrMsg();
    }


    /**************************************************************************************************
     * @function:查看连接状态</b>
     * <p>
     * @return true(connected)/false(not connected)
     **************************************************************************************************/
    @Override
    public boolean isBTConnected() {
        // Queries btManager without a try/catch and without marking BLUETOOTH, so calling it
        // between an operation and getErrCode does not change which error is reported.
        return btManager.isBTConnected();
    }


    /**************************************************************************************************
     * @function:查看连接状态</b>
     * <p>
     * @param deviceName 设备名称
     * @return true(connected)/false(not connected)
     **************************************************************************************************/
    @Override
    public boolean isBTConnected(String deviceName) {
        // Same as the no-argument check, but btManager is asked about the named device. The name
        // is forwarded unchanged, null included.
        return btManager.isBTConnected(deviceName);
    }
    /******************************************* 蓝牙连接操作 end *******************************************/


    /******************************************* 交易操作 *******************************************/

    /**************************************************************************************************
     * @function:查询余额回调接口
     * <p>
     * @param enterType        刷卡输入类型
     * @param transactionTime  交易时间
     * @param timeOut          超时时间
     * @param queryBalListener 查询余额交易的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void queryBalance(byte enterType, Date transactionTime, int timeOut, MPosListeners.QueryBalanceListener queryBalListener) {
        // Marks TRANS before the try, so a later getErrCode reads transCommandManager even when
        // the call throws at once. On that path the listener is not called from here, and the
        // caller learns of the failure only by polling getErrCode or getErrMsg.
        managerType = ManagerType.TRANS;
        try {
            transCommandManager.queryBalance(enterType, transactionTime, timeOut, queryBalListener);
        } catch (Exception e) {
            e.printStackTrace();
            // Example: the back end throws with message "busy". The catch calls setError(62209,
            // "busy"), and because managerType is TRANS, getErrCode() returns 62209 and
            // getErrMsg() returns "busy" until a later call changes the source or the stored
            // error.
            transCommandManager.setError(62209, e.getMessage());

        }
    }


    /**************************************************************************************************
     * @function:查询余额阻塞接口
     * <p>
     * @param enterType       刷卡输入类型
     * @param transactionTime 交易时间
     * @param timeOut         超时时间
     * @return null(error)
     **************************************************************************************************/
    @Override
    public TransResult queryBalanceSync(byte enterType, Date transactionTime, int timeOut) {
        managerType = ManagerType.TRANS;
        try {
            // Returns the TransResult built by the back end. Null here means an exception was
            // caught and its reason is stored. enterType, transactionTime and timeOut are
            // forwarded with no checks in this layer.
            return transCommandManager.queryBalanceSync(enterType, transactionTime, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());

            return null;
        }
    }

    /**************************************************************************************************
     * @function:消费回调函数
     * <p>
     * @param enterType       刷卡输入类型
     * @param amount          交易金额
     * @param transactionTime 交易时间
     * @param timeOut         超时时间
     * @param saleListener    消费交易的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void sale(byte enterType, long amount, Date transactionTime, int timeOut, MPosListeners.SaleListener saleListener) {
        // The amount is a long passed through unchanged. No sign or range check happens here, so
        // zero or negative values reach TransCommand as given.
        managerType = ManagerType.TRANS;
        try {
            transCommandManager.sale(enterType, amount, transactionTime, timeOut, saleListener);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());

        }
    }


    /**************************************************************************************************
     * @function:消费阻塞接口
     * <p>
     * @param enterType       刷卡输入类型
     * @param amount          交易金额
     * @param transactionTime 交易时间
     * @param timeOut         超时时间
     * @return TransResult
     **************************************************************************************************/
    @Override
    public TransResult saleSync(byte enterType, long amount, Date transactionTime, int timeOut) {
        managerType = ManagerType.TRANS;
        try {
            // Blocking sale. The result comes straight from transCommandManager.saleSync, and null
            // signals a caught exception with code 62209 stored on the transaction back end.
            return transCommandManager.saleSync(enterType, amount, transactionTime, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());

            return null;
        }
    }


    /**************************************************************************************************
     * @function:消费撤销回调函数
     * <p>
     * @param enterType              刷卡输入类型
     * @param ori_RefNo              原参考号
     * @param transactionTime        交易时间
     * @param timeOut                超时时间
     * @param saleVoidTradeListener  撤销交易的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void saleVoid(byte enterType, String ori_RefNo, Date transactionTime, int timeOut, MPosListeners.SaleVoidListener saleVoidTradeListener) {
        // ori_RefNo names the transaction to void. A null or empty value is forwarded as is, and
        // any checking of it is left to TransCommand.
        managerType = ManagerType.TRANS;
        try {
            transCommandManager.saleVoid(enterType, ori_RefNo, transactionTime, timeOut, saleVoidTradeListener);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());

        }
    }


    /**************************************************************************************************
     * @function:消费撤销阻塞接口
     * <p>
     * @param enterType       刷卡输入类型
     * @param ori_RefNo       原参考号
     * @param transactionTime 交易时间
     * @param timeOut         超时时间
     * @return TransResult
     **************************************************************************************************/
    @Override
    public TransResult saleVoidSync(byte enterType, String ori_RefNo, Date transactionTime, int timeOut) {
        managerType = ManagerType.TRANS;
        try {
            // Blocking void. A null return means an exception was caught; a non-null result still
            // has to be inspected for the back end's own outcome.
            return transCommandManager.saleVoidSync(enterType, ori_RefNo, transactionTime, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());
            return null;
        }
    }


    /**************************************************************************************************
     * @function:退货回调接口
     * <p>
     * @param enterType        刷卡输入类型
     * @param ori_RefNo        原参考号
     * @param transactionTime  交易时间
     * @param timeOut          超时时间
     * @param refundTradeListener 退货交易的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void refund(byte enterType, String ori_RefNo, Date transactionTime, int timeOut, MPosListeners.RefundListener refundTradeListener) {
        managerType = ManagerType.TRANS;
        try {
            // Refund uses the same argument shape as saleVoid, with no amount. The original
            // reference number alone identifies what is refunded at this layer.
            transCommandManager.refund(enterType, ori_RefNo, transactionTime, timeOut, refundTradeListener);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());

        }
    }


    /**************************************************************************************************
     * @function:退货阻塞接口
     * <p>
     * @param enterType       刷卡输入类型
     * @param ori_RefNo       原参考号
     * @param transactionTime 交易时间
     * @param timeOut         超时时间
     * @return TransResult
     **************************************************************************************************/
    @Override
    public TransResult refundSync(byte enterType, String ori_RefNo, Date transactionTime, int timeOut) {
        managerType = ManagerType.TRANS;
        try {
            // Blocking refund. On an exception, 62209 is stored on transCommandManager and null
            // returned, and managerType is already TRANS for the follow-up error read.
            return transCommandManager.refundSync(enterType, ori_RefNo, transactionTime, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());
            return null;
        }
    }


    /**************************************************************************************************
     * @function:快速支付之消费回调接口
     * <p>
     * @param amount          交易金额
     * @param transactionTime 交易时间
     * @param timeOut         超时时间
     * @param qpbocSaleListener     快速消费的交易的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void qpbocSale(long amount, Date transactionTime, int timeOut, MPosListeners.QpbocSaleListener qpbocSaleListener) {
        managerType = ManagerType.TRANS;
        try {
            // Unlike sale, this call takes no enterType argument, so nothing here selects a card
            // entry method; the amount, time and timeout pass through unchanged.
            transCommandManager.qpbocSale(amount, transactionTime, timeOut, qpbocSaleListener);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());

        }
    }


    /**************************************************************************************************
     * @function:快速支付之消费阻塞接口
     * <p>
     * @param amount          交易金额
     * @param transactionTime 交易时间
     * @param timeOut         超时时间
     * @return TransResult
     **************************************************************************************************/
    @Override
    public TransResult qpbocSaleSync(long amount, Date transactionTime, int timeOut) {
        managerType = ManagerType.TRANS;
        try {
            // Blocking quick-pay sale. The result or null comes from transCommandManager, with
            // 62209 recorded there when an exception is caught.
            return transCommandManager.qpbocSaleSync(amount, transactionTime, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());
            return null;
        }
    }


    /**************************************************************************************************
     * @function:快速支付之查询余额回调接口
     * <p>
     * @param transactionTime 交易时间
     * @param timeOut         超时时间
     * @param qpbocQueryBalanceListener   快速支付的查询余额的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void qpbocQueryBalance(Date transactionTime, int timeOut, MPosListeners.QpbocQueryBalanceListener qpbocQueryBalanceListener) {
        managerType = ManagerType.TRANS;
        try {
            // Takes only the time and timeout, with no amount or entry type. Failures follow the
            // transaction pattern: stored, not delivered to the listener.
            transCommandManager.qpbocQueryBalance(transactionTime, timeOut, qpbocQueryBalanceListener);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());

        }
    }


    /**************************************************************************************************
     * @function:快速支付之查询余额阻塞接口
     * <p>
     * @param transactionTime 交易时间
     * @param timeOut         超时时间
     * @return TransResult
     **************************************************************************************************/
    @Override
    public TransResult qpbocQueryBalanceSync(Date transactionTime, int timeOut) {
        managerType = ManagerType.TRANS;
        try {
            // Blocking quick-pay balance query. Null means an exception was caught; read getErrMsg
            // for the exception text.
            return transCommandManager.qpbocQueryBalanceSync(transactionTime, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());
            return null;
        }
    }


    /**************************************************************************************************
     * @function:预授权回调接口
     * <p>
     * @param enterType       刷卡输入类型
     * @param amount          交易金额
     * @param transactionTime 交易时间
     * @param timeOut         超时时间
     * @param preAuthListener       预授权交易的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void preAuth(byte enterType, long amount, Date transactionTime, int timeOut, MPosListeners.PreAuthListener preAuthListener) {
        managerType = ManagerType.TRANS;
        try {
            // Pre-authorisation takes the same arguments as sale, in the same order, and goes to
            // transCommandManager.preAuth unchanged.
            transCommandManager.preAuth(enterType, amount, transactionTime, timeOut, preAuthListener);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());
        }
    }


    /**************************************************************************************************
     * @function:预授权阻塞接口
     * <p>
     * @param enterType       刷卡输入类型
     * @param amount          交易金额
     * @param transactionTime 交易时间
     * @param timeOut         超时时间
     * @return TransResult
     **************************************************************************************************/
    @Override
    public TransResult preAuthSync(byte enterType, long amount, Date transactionTime, int timeOut) {
        managerType = ManagerType.TRANS;
        try {
            // Blocking pre-authorisation. The result or null comes from the back end, and the
            // error source is TRANS for any follow-up read.
            return transCommandManager.preAuthSync(enterType, amount, transactionTime, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());
            return null;
        }
    }

    /**************************************************************************************************
     * @function:预授权完成回调接口
     * <p>
     * @param enterType       刷卡输入类型
     * @param authCode        授权码
     * @param transactionTime 交易时间
     * @param amount 		  交易金额
     * @param timeOut         超时时间
     * @param preAuthCompleteListener  预授权完成交易的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void preAuthComplete(byte enterType, String authCode, Date transactionTime, long amount, int timeOut, MPosListeners.PreAuthCompleteListener preAuthCompleteListener) {
        managerType = ManagerType.TRANS;
        try {
            // The argument order here is authCode, transactionTime, amount, timeOut: the Date
            // comes before the long, the reverse of sale and preAuth. A swap fails to compile
            // because the types differ.
            transCommandManager.preAuthComplete(enterType, authCode, transactionTime, amount, timeOut, preAuthCompleteListener);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());

        }
    }

    /**************************************************************************************************
     * @function:预授权完成阻塞接口
     * <p>
     * @param enterType       刷卡输入类型
     * @param authCode        授权码
     * @param transactionTime 交易时间
     * @param amount 		  交易金额
     * @param timeOut         超时时间
     * @return TransResult
     **************************************************************************************************/
    @Override
    public TransResult preAuthCompleteSync(byte enterType, String authCode, Date transactionTime, long amount, int timeOut) {
        managerType = ManagerType.TRANS;
        try {
            // Blocking completion, with the same argument order as the callback form. Null marks a
            // caught exception with 62209 stored on transCommandManager.
            return transCommandManager.preAuthCompleteSync(enterType, authCode, transactionTime, amount, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());

            return null;
        }


    }

    /**************************************************************************************************
     * @function:预授权完成撤销回调接口
     * <p>
     * @param enterType       刷卡输入类型
     * @param code            原交易码
     * @param transactionTime 交易时间
     * @param timeOut         超时时间
     * @param preAuthCompleteVoidListener 预授权完成撤销交易的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void preAuthCompleteVoid(byte enterType, String code, Date transactionTime, int timeOut, MPosListeners.PreAuthCompleteVoidListener preAuthCompleteVoidListener) {
        managerType = ManagerType.TRANS;
        try {
            // Voiding a completion takes a code string and no amount. The string goes to the back
            // end unchanged, null included.
            transCommandManager.preAuthCompleteVoid(enterType, code, transactionTime, timeOut, preAuthCompleteVoidListener);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());
        }
    }

    /**************************************************************************************************
     * @function:预授权完成撤销阻塞接口
     * <p>
     * @param enterType       刷卡输入类型
     * @param code            原交易码
     * @param transactionTime 交易时间
     * @param timeOut         超时时间
     * @return TransResult
     **************************************************************************************************/
    @Override
    public TransResult preAuthCompleteVoidSync(byte enterType, String code, Date transactionTime, int timeOut) {
        managerType = ManagerType.TRANS;
        try {
            // Blocking completion void. A null return means an exception was caught; check
            // getErrCode before calling anything that changes managerType.
            return transCommandManager.preAuthCompleteVoidSync(enterType, code, transactionTime, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());

            return null;
        }
    }


    /**************************************************************************************************
     * @function:预授权撤销回调接口
     * <p>
     * @param enterType       刷卡输入类型
     * @param authCode        授权码
     * @param transactionTime 交易时间
     * @param amount 		  交易金额
     * @param timeOut         超时时间
     * @param preAuthVoidListener  预授权撤销交易的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void preAuthVoid(byte enterType, String authCode, Date transactionTime, long amount, int timeOut, MPosListeners.PreAuthVoidListener preAuthVoidListener) {
        managerType = ManagerType.TRANS;
        try {
            // Voiding a pre-authorisation carries both the authorisation code and the amount, in
            // the same order as preAuthComplete.
            transCommandManager.preAuthVoid(enterType, authCode, transactionTime, amount, timeOut, preAuthVoidListener);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());

        }
    }

    /**************************************************************************************************
     * @function:预授权撤销阻塞接口
     * <p>
     * @param enterType       刷卡输入类型
     * @param authCode        授权码
     * @param transactionTime 交易时间
     * @param amount 		  交易金额
     * @param timeOut         超时时间
     * @return TransResult
     **************************************************************************************************/
    @Override
    public TransResult preAuthVoidSync(byte enterType, String authCode, Date transactionTime, long amount, int timeOut) {
        managerType = ManagerType.TRANS;
        try {
            // Blocking pre-authorisation void. The result is forwarded or null is returned,
            // following the same error pattern as the other transaction calls.
            return transCommandManager.preAuthVoidSync(enterType, authCode, transactionTime, amount, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            transCommandManager.setError(62209, e.getMessage());

            return null;
        }
    }


    /******************************************* 交易操作 end *******************************************/


    /****************************************** 管理操作 ************************************************/


    /**************************************************************************************************
     * @function:签到回调接口
     * <p>
     * @param timeOut 超时时间
     * @param signInListener 签到交易的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void signIn(int timeOut, MPosListeners.SignInListener signInListener) {
        // Marks MANAGEMENT before forwarding, so a failure stored by the catch below is what
        // getErrCode returns next. The listener is not told about exceptions caught here.
        managerType = ManagerType.MANAGEMENT;
        try {
            managementCommandManager.signIn(timeOut, signInListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());

        }
    }

    /**************************************************************************************************
     * @function:签退回调接口
     * <p>
     * @param timeOut 超时时间
     * @param signOutListener 签退交易的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void signOut(int timeOut, MPosListeners.SignOutListener signOutListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Sign-out uses the same shape as sign-in, with only a timeout and a listener. Errors
            // land on managementCommandManager.
            managementCommandManager.signOut(timeOut, signOutListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());

        }
    }


    /**************************************************************************************************
     * @function:签到阻塞接口
     * <p>
     * @param timeOut 超时时间
     * @return TransResult
     **************************************************************************************************/
    @Override
    public TransResult signInSync(int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Though routed to the management back end, this returns the same TransResult type as
            // the transaction calls. Null marks a caught exception.
            return managementCommandManager.signInSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());

            return null;
        }
    }


    /**************************************************************************************************
     * @function:签退阻塞接口
     * <p>
     * @param timeOut 超时时间
     * @return TransResult
     **************************************************************************************************/
    @Override
    public TransResult signOutSync(int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Blocking sign-out. The result or null comes from
            // managementCommandManager.signOutSync, with 62209 stored on an exception.
            return managementCommandManager.signOutSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            return null;
        }

    }


    /**************************************************************************************************
     * @function:绑定回调接口
     * <p>
     * @param timeOut                超时时间
     * @param bandingListener        绑定交易的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void banding(int timeOut, MPosListeners.BandingListener bandingListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Binding forwards only the timeout and listener; the facade supplies no device or
            // account data of its own.
            managementCommandManager.banding(timeOut, bandingListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());

        }

    }


    /**************************************************************************************************
     * @function:绑定阻塞接口
     * <p>
     * @param timeOut 超时时间
     * @return true(success) / false(failed)
     **************************************************************************************************/
    @Override
    public boolean bandingSync(int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // A false result covers both a back-end refusal and a caught exception. Only the
            // latter is sure to leave code 62209, so read getErrCode to tell them apart.
            return managementCommandManager.bandingSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            return false;
        }
    }


    /**************************************************************************************************
     * @function:登入回调接口
     * <p>
     * @param cashierNo     登录的用户名
     * @param cashierPwd 	登入的密码
     * @param timeOut       超时时间
     * @param logInListener 登入交易的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void logIn(String cashierNo, String cashierPwd, int timeOut, MPosListeners.LogInListener logInListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // The cashier number and password are forwarded as plain Strings. This layer neither
            // stores nor logs them, and the catch prints only the exception.
            managementCommandManager.logIn(cashierNo, cashierPwd, timeOut, logInListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());

        }

    }


    /**************************************************************************************************
     * @function:登入阻塞接口
     * <p>
     * @param cashierNo  登录的用户名
     * @param cashierPwd 登入的密码
     * @param timeOut    超时时间
     * @return true(success) / false(failed)
     **************************************************************************************************/
    @Override
    public boolean logInSync(String cashierNo, String cashierPwd, int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Blocking login, returning the back end's boolean or false on an exception, with the
            // error source set to MANAGEMENT.
            return managementCommandManager.logInSync(cashierNo, cashierPwd, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            return false;
        }

    }


    /**************************************************************************************************
     * @function:登出回调接口
     * <p>
     * @param cashierNo      登出的用户名
     * @param timeOut        超时时间
     * @param logOffListener 登出交易的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void logOut(String cashierNo, int timeOut, MPosListeners.LogOutListener logOffListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Logout sends only the cashier number, with no password. On an exception the listener
            // is not called, and the error is stored instead.
            managementCommandManager.logOut(cashierNo, timeOut, logOffListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());

        }

    }

    /**************************************************************************************************
     * @function:登出阻塞接口
     * <p>
     * @param cashierNo      登出的用户名
     * @param timeOut        超时时间
     * @return true(success) / false(failed)
     **************************************************************************************************/
    @Override
    public boolean logOutSync(String cashierNo, int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {

            // Blocking logout. A false result is ambiguous between a refusal and an exception
            // until getErrCode is read.
            return managementCommandManager.logOutSync(cashierNo, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());

            return false;
        }
    }


    /**************************************************************************************************
     * @function:IC卡AID，公钥，黑名单清除回调接口
     * <p>
     * @param eMVParaType                  EMV参数类型
     * @param ClearEMVDataType             要清除的EMV数据类型
     * @param timeOut                      支持超时 不支持为0
     * @param clearEmvDataListener         清除结果的监听者
     * @return void
     **************************************************************************************************/
    @Override
    public void ClearEMVData(MPosListeners.EMVParaType eMVParaType, MPosListeners.EMVDataType ClearEMVDataType, int timeOut, MPosListeners.ClearEMVDataListener clearEmvDataListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Both enum selectors are forwarded unchecked, so a null for either reaches
            // ManagementCommand, where any resulting exception becomes code 62209.
            managementCommandManager.ClearEMVData(eMVParaType, ClearEMVDataType, timeOut, clearEmvDataListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());

        }
    }


    /**************************************************************************************************
     * @function:IC卡AID，公钥，黑名单清除阻塞接口
     * <p>
     * @param eMVParaType      EMV参数类型
     * @param ClearEMVDataType 要清除的EMV数据类型
     * @param timeOut          支持超时 不支持为0
     * @return true(success) / false(failed)
     **************************************************************************************************/
    @Override
    public boolean ClearEMVDataSync(MPosListeners.EMVParaType eMVParaType, MPosListeners.EMVDataType ClearEMVDataType, int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Blocking clear of the selected EMV data. It returns the back end's boolean, or false
            // with 62209 stored when an exception is caught.
            return managementCommandManager.ClearEMVDataSync(eMVParaType, ClearEMVDataType, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            return false;
        }
    }


    /**************************************************************************************************
     * @function:IC卡AID灌装回调函数
     * <p>
     * @param eMVParaType EMV参数类型
     * @param bps         下传数据
     * @param isFinished  是否是最后一包
     * @param timeOut     支持超时 不支持为0
     * @param updateAidListener UPDATE AID的回调
     * @return void
     **************************************************************************************************/
    @Override
    public void updateAID(MPosListeners.EMVParaType eMVParaType, byte[] bps, boolean isFinished, int timeOut, MPosListeners.UpdateAIDListener updateAidListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // The facade keeps no packet state between calls. Splitting the data into packets,
            // calling once per packet in order and setting isFinished on the last one is the
            // caller's job.
            managementCommandManager.updateAID(eMVParaType, bps, isFinished, timeOut, updateAidListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());

        }

    }


    /**************************************************************************************************
     * @function:IC卡AID灌装函数
     * <p>
     * @param eMVParaType EMV参数类型
     * @param bps         下传数据
     * @param isFinished  是否是最后一包
     * @param timeOut     支持超时 不支持为0
     * @return true(success) / false(failed)
     **************************************************************************************************/
    @Override
    public boolean updateAIDSync(MPosListeners.EMVParaType eMVParaType, byte[] bps, boolean isFinished, int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Returns per packet. Because nothing here tracks progress, a caller that gets false
            // mid-sequence decides whether to stop or resend; the facade will not roll back
            // earlier packets.
            return managementCommandManager.updateAIDSync(eMVParaType, bps, isFinished, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            return false;
        }

    }


    /**************************************************************************************************
     * @function:IC卡公钥灌装回调函数
     * <p>
     * @param eMVParaType    EMV参数类型
     * @param bps            下传数据
     * @param isFinished     是否是最后一包
     * @param timeOut        支持超时 不支持为0
     * @param updatePKListner    UPDATE KEY的回调
     * @return void
     **************************************************************************************************/
    @Override
    public void updatePublicKey(MPosListeners.EMVParaType eMVParaType, byte[] bps, boolean isFinished, int timeOut, MPosListeners.UpdatePublicKeyListener updatePKListner) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Public key loading uses the same packet-by-packet pattern as updateAID, with the
            // caller driving the sequence through isFinished.
            managementCommandManager.updatePublicKey(eMVParaType, bps, isFinished, timeOut, updatePKListner);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());

        }
    }


    /**************************************************************************************************
     * @function:IC卡公钥灌装函数
     * <p>
     * @param eMVParaType EMV参数类型
     * @param bps         下传数据
     * @param isFinished  是否是最后一包
     * @param timeOut     支持超时 不支持为0
     * @return true(success) / false(failed)
     **************************************************************************************************/
    @Override
    public boolean updatePublicKeySync(MPosListeners.EMVParaType eMVParaType, byte[] bps, boolean isFinished, int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Blocking public key packet load. It returns false on an exception, with 62209 stored
            // on managementCommandManager.
            return managementCommandManager.updatePublicKeySync(eMVParaType, bps, isFinished, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            return false;
        }
    }


    /**************************************************************************************************
     * @function:IC卡黑名单灌装回调函数
     * <p>
     * @param eMVParaType    EMV参数类型
     * @param bps            下传数据
     * @param isFinished     是否是最后一包
     * @param timeOut        支持超时 不支持为0
     * @param updateBLListener   UPDATE 黑名单的回调
     * @return void
     **************************************************************************************************/
    @Override
    public void updateBlacklist(MPosListeners.EMVParaType eMVParaType, byte[] bps, boolean isFinished, int timeOut, MPosListeners.UpdateBlacklistListener updateBLListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Blacklist loading again follows the packet pattern. The array is handed over by
            // reference, with no length check in this layer.
            managementCommandManager.updateBlacklist(eMVParaType, bps, isFinished, timeOut, updateBLListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());

        }
    }


    /**************************************************************************************************
     * @function:IC卡黑名单灌装函数
     * <p>
     * @param eMVParaType EMV参数类型
     * @param bps         下传数据
     * @param isFinished  是否是最后一包
     * @param timeOut     支持超时 不支持为0
     * @return true(success) / false(failed)
     **************************************************************************************************/
    @Override
    public boolean updateBlacklistSync(MPosListeners.EMVParaType eMVParaType, byte[] bps, boolean isFinished, int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Blocking blacklist packet load. The result comes straight from the back end, and
            // false alone does not say whether an exception occurred.
            return managementCommandManager.updateBlacklistSync(eMVParaType, bps, isFinished, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            return false;
        }

    }


    /**************************************************************************************************
     * @function:IC卡AID，公钥，黑名单文件灌装回调函数
     * <p>
     * @param filePath                      AID，公钥或黑名单的文件路径
     * @param emvDataType                   emv数据类型
     * @param timeOut                       支持超时 不支持为0
     * @param updateEmvDataByFileListener   UPDATE 文件的回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void updateEMVDataByFile(String filePath, MPosListeners.EMVDataType emvDataType, int timeOut, MPosListeners.UpdateEMVDataByFileListener updateEmvDataByFileListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Only the path string crosses this layer. Opening, reading and splitting the file
            // happen below it, so a missing or unreadable file shows up as a back-end error, or as
            // 62209 if it throws.
            managementCommandManager.updateEMVDataByFile(filePath, emvDataType, timeOut, updateEmvDataByFileListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());

        }
    }


    /**************************************************************************************************
     * @function:IC卡AID，公钥，黑名单文件灌装函数
     * <p>
     * @param filePath    AID，公钥或黑名单的文件路径
     * @param emvDataType emv数据类型
     * @param timeOut     支持超时 不支持为0
     * @return true(success) / false(failed)
     **************************************************************************************************/
    @Override
    public boolean updateEMVDataByFileSync(String filePath, MPosListeners.EMVDataType emvDataType, int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Blocking file load. It returns the back end's boolean, with the MANAGEMENT error
            // source set for follow-up reads.
            return managementCommandManager.updateEMVDataByFileSync(filePath, emvDataType, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            return false;
        }

    }


    /**************************************************************************************************
     * @function:重新确认交易回调函数
     * <p>
     * @param method             交易方式
     * @param timeOut            支持超时 不支持为0
     * @param reconfirmListener  回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void reconfirm(String method, int timeOut, MPosListeners.ReconfirmListener reconfirmListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // The method string is forwarded as given. This layer attaches no meaning to its
            // values and does not check them.
            managementCommandManager.reconfirm(method, timeOut, reconfirmListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());

        }

    }


    /**************************************************************************************************
     * @function:重新确认交易函数
     * <p>
     * @param method    交易方式
     * @param timeOut   支持超时 不支持为0
     * @return true(success) / false(failed)
     **************************************************************************************************/
    @Override
    public boolean reconfirmSync(String method, int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Blocking reconfirmation. False may mean refusal or a caught exception; getErrCode
            // separates them.
            return managementCommandManager.reconfirmSync(method, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            return false;
        }

    }


    /**************************************************************************************************
     * @function:获取电子签名特征码回调函数
     * <p>
     * @param assignedMessage    指定数据
     * @param timeOut            支持超时 不支持为0
     * @param elecSignListener   获取特征码回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void getElecSignFeatureCode(byte[] assignedMessage, int timeOut, MPosListeners.GetElecSignFeatureCodeListener elecSignListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // The caller's byte array goes to the back end by reference. The feature code itself
            // arrives through the listener, not through a return value.
            managementCommandManager.getElecSignFeatureCode(assignedMessage, timeOut, elecSignListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
        }

    }


    /**************************************************************************************************
     * @function:获取电子签名特征码函数
     * <p>
     * @param assignedMessage  指定数据
     * @param timeOut          支持超时 不支持为0
     * @return byte[]
     **************************************************************************************************/
    @Override
    public byte[] getElecSignFeatureCodeSync(byte[] assignedMessage, int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Returns the feature code bytes from the back end, or null when an exception was
            // caught here.
            return managementCommandManager.getElecSignFeatureCodeSync(assignedMessage, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            return null;
        }
    }

    /**************************************************************************************************
     * @function:获取削单信息回调函数
     * <p>
     * @param timeOut            支持超时 不支持为0
     * @param getVoidInfoListener   获取削单信息回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void getVoidInfo(int timeOut, MPosListeners.GetVoidInfoListener getVoidInfoListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Fetches stored void information through the listener. Exceptions are stored on the
            // management back end, not passed to the listener.
            managementCommandManager.getVoidInfo(timeOut, getVoidInfoListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
        }

    }


    /**************************************************************************************************
     * @function:获取削单信息函数
     * <p>
     * @param timeOut  支持超时 不支持为0
     * @return byte[]
     **************************************************************************************************/
    @Override
    public byte[] getVoidInfoSync(int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Returns the void information bytes, or null on a caught exception. An empty array,
            // if the back end returns one, is passed through as is.
            return managementCommandManager.getVoidInfoSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            return null;
        }
    }


    /**************************************************************************************************
     * @function:存储削单信息回调函数
     * <p>
     * @param timeOut          支持超时 不支持为0
     * @param saveVoidInfoListener 存储削单信息回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void saveVoidInfo(int timeOut, MPosListeners.SaveVoidInfoListener saveVoidInfoListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Takes no data argument, so what gets saved is decided below this layer; the facade
            // only supplies the timeout.
            managementCommandManager.saveVoidInfo(timeOut, saveVoidInfoListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
        }
    }


    /**************************************************************************************************
     * @function:存储削单信息函数
     * <p>
     * @param timeOut    支持超时 不支持为0
     * @return boolean
     **************************************************************************************************/
    @Override
    public boolean saveVoidInfoSync(int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Blocking save, returning the back end's boolean or false after an exception.
            return managementCommandManager.saveVoidInfoSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            return false;
        }
    }


    /**************************************************************************************************
     * @function:清空削单信息回调函数
     * <p>
     * @param timeOut              支持超时 不支持为0
     * @param clearVoidInfoListener 清空削单信息回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void clearVoidInfo(int timeOut, MPosListeners.ClearVoidInfoListener clearVoidInfoListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Clearing void information takes only a timeout. Failures land on
            // managementCommandManager.
            managementCommandManager.clearVoidInfo(timeOut, clearVoidInfoListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
        }
    }


    /**************************************************************************************************
     * @function:清空削单信息函数
     * <p>
     * @param timeOut            支持超时 不支持为0
     * @return boolean
     **************************************************************************************************/
    @Override
    public boolean clearVoidInfoSync(int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Blocking clear. False is returned on an exception, with 62209 stored for getErrCode.
            return managementCommandManager.clearVoidInfoSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            return false;
        }

    }


    /**************************************************************************************************
     * @function:获取上送信息回调函数
     * <p>
     * @param timeOut          支持超时 不支持为0
     * @param getUploadStateListener   获取上送信息回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void getUploadState(int timeOut, MPosListeners.GetUploadStateListener getUploadStateListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // The upload state is delivered through the listener. This layer only routes the call
            // and records the error source.
            managementCommandManager.getUploadState(timeOut, getUploadStateListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
        }

    }


    /**************************************************************************************************
     * @function:获取上送信息函数
     * <p>
     * @param timeOut           支持超时 不支持为0
     * @return byte
     **************************************************************************************************/
    @Override
    public byte getUploadStateSync(int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            return managementCommandManager.getUploadStateSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            // -1 marks the exception path. As a byte it is the same bit pattern as 0xFF, so a
            // back-end state with that value would look identical; read getErrCode to confirm
            // which case occurred.
            return -1;
        }

    }


    /**************************************************************************************************
     * @function:TC上送回调函数
     * <p>
     * @param timeOut                 支持超时 不支持为0
     * @param tcUploadListener        TC上送回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void TCUpload(int timeOut, MPosListeners.TCUploadListener tcUploadListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // TC upload forwards only the timeout, and any records to send are chosen below this
            // layer.
            managementCommandManager.TCUpload(timeOut, tcUploadListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
        }

    }


    /**************************************************************************************************
     * @function:TC上送函数
     * <p>
     * @param timeOut         支持超时 不支持为0
     * @return boolean
     **************************************************************************************************/
    @Override
    public boolean TCUploadSync(int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Blocking TC upload, returning the back end's boolean, or false with 62209 stored
            // when an exception is caught.
            return managementCommandManager.TCUploadSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            return false;
        }

    }


    /**************************************************************************************************
     * @function:脱机上送回调函数
     * <p>
     * @param timeOut               支持超时 不支持为0
     * @param offlineUploadListener 脱机上送回调
     * @return void
     **************************************************************************************************/
    @Override
    public void offlineUpload(int timeOut, MPosListeners.OfflineUploadListener offlineUploadListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Offline upload uses the same shape as TC upload: a timeout and a listener, with the
            // error source set to MANAGEMENT.
            managementCommandManager.offlineUpload(timeOut, offlineUploadListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());

        }
    }


    /**************************************************************************************************
     * @function:脱机上送函数
     * <p>
     * @param timeOut          支持超时 不支持为0
     * @return boolean
     **************************************************************************************************/
    @Override
    public boolean offlineUploadSync(int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Blocking offline upload. A caught exception yields false.
            return managementCommandManager.offlineUploadSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            return false;
        }

    }


    /**************************************************************************************************
     * @function:电子签名上送回调函数
     * <p>
     * @param timeOut                    支持超时 不支持为0
     * @param elecSignUploadListener     电子签名上送回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void elecSignUpload(int timeOut, MPosListeners.ElecSignUploadListener elecSignUploadListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Electronic signature upload, routed like the other uploads. The listener is not
            // called from here when an exception is caught.
            managementCommandManager.elecSignUpload(timeOut, elecSignUploadListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());

        }

    }


    /**************************************************************************************************
     * @function:电子签名上送函数
     * <p>
     * @param timeOut 支持超时 不支持为0
     * @return boolean
     **************************************************************************************************/
    @Override
    public boolean elecSignUploadSync(int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Blocking signature upload. It returns the back end's boolean, or false after a
            // caught exception.
            return managementCommandManager.elecSignUploadSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());

            return false;
        }

    }


    /**************************************************************************************************
     * @function:查询密钥信息的回调函数
     * <p>
     * @param keyType             密钥类型
     * @param MKSKIndex           密钥索引
     * @param queryKeyInfoMode    查询模式
     * @param timeOut             支持超时 不支持为0
     * @param queryKeyInfoListener 查询密钥信息的回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void queryKeyInfo(byte keyType, int MKSKIndex, byte queryKeyInfoMode, int timeOut, MPosListeners.QueryKeyInfoListener queryKeyInfoListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // MKSKIndex is an int while keyType and the query mode are bytes. All three go through
            // with no range check in this layer.
            managementCommandManager.queryKeyInfo(keyType, MKSKIndex, queryKeyInfoMode, timeOut, queryKeyInfoListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
        }
    }


    /**************************************************************************************************
     * @function:查询密钥信息的函数
     * <p>
     * @param keyType        密钥类型
     * @param MKSKIndex      密钥索引
     * @param queryKeyInfoMode    查询模式
     * @param timeOut        支持超时 不支持为0
     * @return byte[]
     **************************************************************************************************/
    @Override
    public byte[] queryKeyInfoSync(byte keyType, int MKSKIndex, byte queryKeyInfoMode, int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Returns the key information bytes, or null on a caught exception.
            return managementCommandManager.queryKeyInfoSync(keyType, MKSKIndex, queryKeyInfoMode, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            return null;
        }

    }


    /**************************************************************************************************
     * @function:密钥灌装的回调函数
     * <p>
     * @param keyType             密钥类型
     * @param key                 密钥
     * @param checkValue          校验值
     * @param keyID               密钥索引
     * @param decryptKeyID        解密密钥索引
     * @param timeOut             支持超时 不支持为0
     * @param loadKeyListener    密钥灌装的回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void loadKey(byte keyType, byte[] key, byte[] checkValue, byte keyID, byte decryptKeyID, int timeOut, MPosListeners.LoadKeyListener loadKeyListener) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // The key and check value arrays are passed by reference. The facade does not verify
            // the check value against the key itself.
            managementCommandManager.loadKey(keyType, key, checkValue, keyID, decryptKeyID, timeOut, loadKeyListener);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());

        }
    }


    /**************************************************************************************************
     * @function:密钥灌装函数
     * <p>
     * @param keyType        密钥类型
     * @param key            密钥
     * @param checkValue     校验值
     * @param keyID          密钥索引
     * @param decryptKeyID   解密密钥索引
     * @param timeOut        支持超时 不支持为0
     * @return true(success) / false(failed)
     **************************************************************************************************/
    @Override
    public boolean loadKeySync(byte keyType, byte[] key, byte[] checkValue, byte keyID, byte decryptKeyID, int timeOut) {
        managerType = ManagerType.MANAGEMENT;
        try {
            // Blocking key load. False covers a back-end rejection as well as a caught exception.
            return managementCommandManager.loadKeySync(keyType, key, checkValue, keyID, decryptKeyID, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            managementCommandManager.setError(62209, e.getMessage());
            return false;
        }

    }


    /****************************************** 管理操作 end ************************************************/



    /****************************************** 设备操作 ************************************************/

    /**************************************************************************************************
     * @function:测试回调函数
     * <p>
     * @param timeOut            支持超时 不支持为0
     * @param connectionTestListener   测试回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void connectionTest(int timeOut, MPosListeners.ConnectionTestListener connectionTestListener) {
        // Marks DEVICE first, so a failure stored on deviceCommandManager by the catch is what
        // getErrCode reports. The listener is not called from this catch.
        managerType = ManagerType.DEVICE;
        try {
            deviceCommandManager.connectionTest(timeOut, connectionTestListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

        }

    }



    /**************************************************************************************************
     * @function:测试函数
     * <p>
     * @param timeOut 支持超时 不支持为0
     * @return boolean
     **************************************************************************************************/
    @Override
    public boolean connectionTestSync(int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Blocking link test. It returns the back end's boolean, or false with 62209 stored
            // when an exception is caught.
            return deviceCommandManager.connectionTestSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return false;
        }

    }


    /**************************************************************************************************
     * @function:获取设备信息回调函数
     * <p>
     * @param timeOut                   支持超时 不支持为0
     * @param deviceInfoCmdListener     获取设备信息回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void getDeviceInfo(int timeOut, MPosListeners.GetDeviceInfoListener deviceInfoCmdListener) {
        managerType = ManagerType.DEVICE;
        try {
            // Device information comes back through the listener. This layer only routes the call
            // and records any exception.
            deviceCommandManager.getDeviceInfo(timeOut, deviceInfoCmdListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

        }

    }



    /**************************************************************************************************
     * @function:获取设备信息函数
     * <p>
     * @param timeOut 		支持超时 不支持为0
     * @return DeviceInfo
     **************************************************************************************************/
    @Override
    public DeviceInfo getDeviceInfoSync(int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the DeviceInfo built by the back end, or null after a caught exception.
            return deviceCommandManager.getDeviceInfoSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }

    }


    /**************************************************************************************************
     * @function:获取电量回调函数
     * <p>
     * @param timeOut               支持超时 不支持为0
     * @param deviceElectricityListener    获取电量回调函数
     *
     * @return void
     **************************************************************************************************/
    @Override
    public void getDeviceElectricity(int timeOut, MPosListeners.GetDeviceElectricityListener deviceElectricityListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The battery reading arrives at the listener. Failures are stored, not reported to
            // the listener here.
            deviceCommandManager.getDeviceElectricity(timeOut, deviceElectricityListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

        }

    }


    /**************************************************************************************************
     * @function:获取电量函数
     * <p>
     * @param timeOut    支持超时 不支持为0
     * @return DeviceElectricity
     **************************************************************************************************/
    @Override
    public MPosListeners.DeviceElectricity getDeviceElectricitySync(int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the back end's MPosListeners.DeviceElectricity value, or null when an
            // exception was caught.
            return deviceCommandManager.getDeviceElectricitySync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }

    }


    /**************************************************************************************************
     * @function:设备重启回调函数
     * <p>
     * @param timeOut        支持超时 不支持为0
     * @param resetDeviceListener    设备重启回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void resetDevice(int timeOut, MPosListeners.ResetDeviceListener resetDeviceListener) {
        managerType = ManagerType.DEVICE;
        try {
            // Restart request with only a timeout. After a restart the Bluetooth link state is
            // whatever btManager reports; nothing here reconnects.
            deviceCommandManager.resetDevice(timeOut, resetDeviceListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

        }

    }


    /*
     * funtion: 设备重启函数
     * param timeOut 支持超时 不支持为0
     * return boolean
     */
    @Override
    public boolean resetDeviceSync(int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Blocking restart. The boolean comes from deviceCommandManager, and false is returned
            // on an exception.
            return deviceCommandManager.resetDeviceSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return false;
        }

    }



    /**************************************************************************************************
     * @function:IC卡上电回调函数
     * <p>
     * @param timeOut          支持超时 不支持为0
     * @param powerOnIccListener     IC卡上电回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void powerOnIcc(int timeOut, MPosListeners.PowerOnIccListener powerOnIccListener) {
        managerType = ManagerType.DEVICE;
        try {
            // Powers the IC card through the device back end. APDU exchange via sendApdu comes
            // after this in a card session.
            deviceCommandManager.powerOnIcc(timeOut, powerOnIccListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

        }

    }


    /**************************************************************************************************
     * @function:IC卡上电函数
     * <p>
     * @param timeOut   支持超时 不支持为0
     * @return boolean
     **************************************************************************************************/
    @Override
    public boolean powerOnIccSync(int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Blocking power-on. It returns the back end's boolean, or false when an exception was
            // caught.
            return deviceCommandManager.powerOnIccSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return false;
        }

    }

    /**************************************************************************************************
     * @function:IC卡下电回调函数
     * <p>
     * @param timeOut         支持超时 不支持为0
     * @param powerOffIccListener    IC卡下电回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void powerOffIcc(int timeOut, MPosListeners.PowerOffIccListener powerOffIccListener) {
        managerType = ManagerType.DEVICE;
        try {
            // Card power-off request, routed and error-recorded like the other device calls.
            deviceCommandManager.powerOffIcc(timeOut, powerOffIccListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }

    }


    /**************************************************************************************************
     * @function:IC卡下电函数
     * <p>
     * @param timeOut     支持超时 不支持为0
     * @return boolean
     **************************************************************************************************/
    @Override
    public boolean powerOffIccSync(int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Blocking power-off. False may mean refusal or a caught exception; getErrCode tells
            // which.
            return deviceCommandManager.powerOffIccSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

            return false;
        }

    }


    /**************************************************************************************************
     * @function:发送APDU指令回调函数
     * <p>
     * @param sendApduData 	APDU指令
     * @param timeOut       支持超时 不支持为0
     * @param sendApduListener    发送APDU指令回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void sendApdu(byte[] sendApduData, int timeOut, MPosListeners.SendApduListener sendApduListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The APDU bytes go to the back end by reference, with no length or format check in
            // this layer.
            deviceCommandManager.sendApdu(sendApduData, timeOut, sendApduListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }

    }



    /**************************************************************************************************
     * @function:发送APDU指令函数
     * <p>
     * @param sendApduData     APDU指令
     * @param timeOut   支持超时 不支持为0
     * @return byte[]
     **************************************************************************************************/
    @Override
    public byte[] sendApduSync(byte[] sendApduData, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the card's response bytes from the back end, or null on a caught exception.
            return deviceCommandManager.sendApduSync(sendApduData, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }

    }


    /**************************************************************************************************
     * @function:消息显示回调函数
     * <p>
     * @param row                       显示的行
     * @param col                       显示的列
     * @param text                      要显示的消息
     * @param isClearScreen             是否先清屏
     * @param displayTime               显示时间
     * @param timeOut                   支持超时 不支持为0
     * @param messageDisplayListener    消息显示回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void displayText(int row, int col, String text, boolean isClearScreen, int displayTime, int timeOut, MPosListeners.DisplayTextListener messageDisplayListener) {
        managerType = ManagerType.DEVICE;
        try {
            // Row, column and display time go through with no range check, and the text is not
            // trimmed or encoded here.
            deviceCommandManager.displayText(row, col, text, isClearScreen, displayTime, timeOut, messageDisplayListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }

    }



    /**************************************************************************************************
     * @function:消息显示函数
     * <p>
     * @param row           显示的行
     * @param col           显示的列
     * @param text          要显示的消息
     * @param isClearScreen 是否先清屏
     * @param displayTime   显示时间
     * @param timeOut       支持超时 不支持为0
     * @return boolean
     **************************************************************************************************/
    @Override
    public boolean displayTextSync(int row, int col, String text, boolean isClearScreen, int displayTime, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Blocking display. It returns the back end's boolean, or false when an exception was
            // caught.
            return deviceCommandManager.displayTextSync(row, col, text, isClearScreen, displayTime, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return false;
        }

    }



    /**************************************************************************************************
     * @function:蜂鸣器响一次
     * <p>
     * @param value           响一次的时间
     * @param timeOut	      支持超时 不支持为0
     * @param beepListener     蜂鸣器响一次的回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void beep(int value, int timeOut, MPosListeners.BeepListener beepListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The beep length, named value here, goes through unchanged; its unit is set by the
            // back end.
            deviceCommandManager.beep(value, timeOut, beepListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

        }

    }


    /**************************************************************************************************
     * @function:蜂鸣器响一次
     * <p>
     * @param time    响一次的时间
     * @param timeOut 支持超时 不支持为0
     * @return boolean
     **************************************************************************************************/
    @Override
    public boolean beepSync(int time, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // The same length is named time in this form and sits in the same position as value in
            // the callback form.
            return deviceCommandManager.beepSync(time, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return false;
        }
    }

    /**************************************************************************************************
     * @function:获取随机数回调函数
     * <p>
     * @param timeOut               支持超时 不支持为0
     * @param getRandomDataListener    获取随机数回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void getRandomData(int timeOut, MPosListeners.GetRandomDataListener getRandomDataListener) {
        managerType = ManagerType.DEVICE;
        try {
            // Random bytes arrive through the listener. This layer only routes the call and
            // records failures.
            deviceCommandManager.getRandomData(timeOut, getRandomDataListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

        }

    }


    /**************************************************************************************************
     * @function:获取随机数函数
     * <p>
     * @param timeOut 支持超时 不支持为0
     * @return byte[]
     **************************************************************************************************/
    @Override
    public byte[] getRandomDataSync(int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the random bytes from the back end, or null after a caught exception.
            return deviceCommandManager.getRandomDataSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }

    }
    /**************************************************************************************************
     * @function:设备鉴权回调函数
     * <p>
     * @param encrypedData 加密数据
     * @param timeOut              支持超时 不支持为0
     * @param deviceAuthenListener    设备鉴权回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void authenticateDevice(byte[] encrypedData, int timeOut, MPosListeners.AuthenticateDeviceListener deviceAuthenListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The encrypted data array is forwarded by reference. No cryptography happens in this
            // layer.
            deviceCommandManager.authenticateDevice(encrypedData, timeOut, deviceAuthenListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

        }

    }


    /**************************************************************************************************
     * @function:设备鉴权函数
     * <p>
     * @param encrypedData     加密数据
     * @param timeOut   支持超时 不支持为0
     * @return boolean
     **************************************************************************************************/
    @Override
    public boolean authenticateDeviceSync(byte[] encrypedData, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Blocking authentication, returning the back end's boolean, or false with 62209
            // stored when an exception is caught.
            return deviceCommandManager.authenticateDeviceSync(encrypedData, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

            return false;
        }

    }

    /**************************************************************************************************
     * @function:配置DOL回调函数
     * <p>
     * @param configDOLInfoType 	配置类型
     * @param configData 配置信息
     * @param timeOut        支持超时 不支持为0
     * @param configInfoListener    配置DOL回调函数
     *
     * @return void
     **************************************************************************************************/
    @Override
    public void configDOL(MPosListeners.DOLType configDOLInfoType, byte[] configData, int timeOut, MPosListeners.ConfigDOLListener configInfoListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The DOL type selects what is configured, and the data array is sent unchanged.
            // Neither is checked for null here.
            deviceCommandManager.configDOL(configDOLInfoType, configData, timeOut, configInfoListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

        }

    }


    /**************************************************************************************************
     * @function:配置DOL函数
     * <p>
     * @param configDOLInfoType 配置类型
     * @param configData        配置信息
     * @param timeOut           支持超时 不支持为0
     * @return boolean
     **************************************************************************************************/
    @Override
    public boolean configDOLSync(MPosListeners.DOLType configDOLInfoType, byte[] configData, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Blocking DOL configuration. False may come from the back end or from a caught
            // exception.
            return deviceCommandManager.configDOLSync(configDOLInfoType, configData, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return false;
        }

    }

    /**************************************************************************************************
     * @function:等待用户放卡回调函数
     * <p>
     * @param cardType                  等待的卡类型
     * @param timeOut                   支持超时 不支持为0
     * @param waitingUserCardListsener  等待用户放卡回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void waitingCard(byte cardType, int timeOut, MPosListeners.WaitingCardListener waitingUserCardListsener) {
        managerType = ManagerType.DEVICE;
        try {
            // The card type byte is forwarded as is. The listener reports the detected card, and
            // exceptions are stored instead.
            deviceCommandManager.waitingCard(cardType, timeOut, waitingUserCardListsener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

        }

    }



    /**************************************************************************************************
     * @function:等待用户放卡函数
     * <p>
     * @param cardType 	等待的卡类型
     * @param timeOut   支持超时 不支持为0
     * @return MPosListeners.CardType
     **************************************************************************************************/
    @Override
    public MPosListeners.CardType waitingCardSync(byte cardType, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the detected card type as an MPosListeners.CardType value, or null after a
            // caught exception, so a null check comes before any switch on the result.
            return deviceCommandManager.waitingCardSync(cardType, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }

    }

    /**************************************************************************************************
     * @function:EMV启动交易<1>回调函数
     * <p>
     * @param transactionType       交易类型
     * @param amount                交易的金额
     * @param transactionTime       交易的时间
     * @param isForceOnline         是否强制联机
     * @param timeOut               支持超时 不支持为0
     * @param emvTradeListener      EMV启动交易<1>回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void startEMVTrade(byte transactionType, long amount, Date transactionTime, boolean isForceOnline, int timeOut, MPosListeners.StartEMVTradeListener emvTradeListener) {
        managerType = ManagerType.DEVICE;
        try {
            // This first overload carries no second amount. The overload is chosen at compile time
            // by argument count: this one has six parameters, and the one further down has seven.
            deviceCommandManager.startEMVTrade(transactionType, amount, transactionTime, isForceOnline, timeOut, emvTradeListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

        }
    }

    /**************************************************************************************************
     * @function:EMV启动交易<1>函数
     * <p>
     * @param transactionType     交易类型
     * @param amount              交易的金额
     * @param transactionTime     交易的时间
     * @param isForceOnline       是否强制联机
     * @param timeOut             支持超时 不支持为0
     * @return StartEMVTradeResult
     **************************************************************************************************/
    @Override
    public StartEMVTradeResult startEMVTradeSync(byte transactionType, long amount, Date transactionTime, boolean isForceOnline, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the StartEMVTradeResult for the first stage of the EMV flow, or null when an
            // exception was caught.
            return deviceCommandManager.startEMVTradeSync(transactionType, amount, transactionTime, isForceOnline, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }
    }

    /**************************************************************************************************
     * @function:EMV启动交易<2>回调函数
     * <p>
     * @param transactionType 交易类型
     * @param amount 交易的金额
     * @param other  其他金额
     * @param transactionTime 交易的时间
     * @param isForceOnline 是否强制联机
     * @param timeOut        支持超时 不支持为0
     * @param emvTradeListener    EMV启动交易<2>回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void startEMVTrade(byte transactionType, long amount, long other, Date transactionTime, boolean isForceOnline, int timeOut, MPosListeners.StartEMVTradeListener emvTradeListener) {
        managerType = ManagerType.DEVICE;
        try {
            // This overload adds the other amount as a long right after the main amount. Both are
            // forwarded with no sign or range check.
            deviceCommandManager.startEMVTrade(transactionType, amount, other, transactionTime, isForceOnline, timeOut, emvTradeListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

        }
    }




    /**************************************************************************************************
     * @function:EMV启动交易<2>函数
     * <p>
     * @param transactionType 交易类型
     * @param amount 交易的金额
     * @param other 其他的金额
     * @param transactionTime 交易的时间
     * @param isForceOnline 是否强制联机
     * @param timeOut 支持超时 不支持为0
     * @return StartEMVTradeResult
     **************************************************************************************************/
    @Override
    public StartEMVTradeResult startEMVTradeSync(byte transactionType, long amount, long other, Date transactionTime, boolean isForceOnline, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Blocking form of the two-amount start. It follows the same null-on-exception rule as
            // the single-amount form.
            return deviceCommandManager.startEMVTradeSync(transactionType, amount, other, transactionTime, isForceOnline, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }
    }

    /**************************************************************************************************
     * @function: EMV继续交易回调函数
     * <p>
     * @param timeOut                      支持超时 不支持为0
     * @param continueEmvTradeListener    EMV继续交易回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void EMVContinueTrade(int timeOut, MPosListeners.EMVContinueTradeListener continueEmvTradeListener) {
        managerType = ManagerType.DEVICE;
        try {
            // No trade data is passed, so this call depends on an EMV trade started earlier
            // through startEMVTrade. The facade keeps no trade state of its own to check that
            // order.
            deviceCommandManager.EMVContinueTrade(timeOut, continueEmvTradeListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

        }

    }




    /**************************************************************************************************
     * @function: EMV继续交易函数
     * <p>
     * @param timeOut 支持超时 不支持为0
     * @return EMVContinueTradeResult
     **************************************************************************************************/
    @Override
    public EMVContinueTradeResult EMVContinueTradeSync(int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the EMVContinueTradeResult, or null after a caught exception, with the error
            // source set to DEVICE.
            return deviceCommandManager.EMVContinueTradeSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }

    }


    /**************************************************************************************************
     * @function: 完成交易回调函数
     * <p>
     * @param authorizationCode 授权码
     * @param authorizationRespCode 授权响应码
     * @param issuerAuthentication 发卡行认证数据
     * @param script71 71脚本
     * @param script72 72脚本
     * @param timeOut 支持超时 不支持为0
     * @param emvCompleteCmdListener 完成交易回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void EMVComplete(byte[] authorizationCode, byte[] authorizationRespCode, byte[] issuerAuthentication, byte[] script71, byte[] script72, int timeOut, MPosListeners.EMVCompleteListener emvCompleteCmdListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The five byte arrays are forwarded by reference in the order shown, with no null or
            // length checks, so the caller must pass them in exactly this order.
            deviceCommandManager.EMVComplete(authorizationCode, authorizationRespCode, issuerAuthentication, script71, script72, timeOut, emvCompleteCmdListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

        }

    }


    /**************************************************************************************************
     * @function: 完成交易函数
     * <p>
     * @param authorizationCode 授权码
     * @param authorizationRespCode 授权响应码
     * @param issuerAuthentication 发卡行认证数据
     * @param script71 71脚本
     * @param script72 72脚本
     * @param timeOut        支持超时 不支持为0
     * @return EMVCompleteResult
     **************************************************************************************************/
    @Override
    public EMVCompleteResult EMVCompleteSync(byte[] authorizationCode, byte[] authorizationRespCode, byte[] issuerAuthentication, byte[] script71, byte[] script72, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Blocking completion of the EMV flow. It returns the back end's EMVCompleteResult, or
            // null on a caught exception.
            return deviceCommandManager.EMVCompleteSync(authorizationCode, authorizationRespCode, issuerAuthentication, script71, script72, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }

    }

    /**************************************************************************************************
     * @function: 射频卡启动交易回调函数
     * <p>
     * @param amount 交易金额
     * @param tradeDate 交易日期
     * @param timeOut 		支持超时 不支持为0
     * @param rfCardStartTradeListener    射频卡启动交易回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void RFCardStartTrade(long amount, Date tradeDate, int timeOut, MPosListeners.RFCardStartTradeListener rfCardStartTradeListener) {
        managerType = ManagerType.DEVICE;
        try {
            // A contactless trade start takes an amount and a date. Both go through unchanged, and
            // failures are stored, not sent to the listener.
            deviceCommandManager.RFCardStartTrade(amount, tradeDate, timeOut, rfCardStartTradeListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

        }

    }


    /**************************************************************************************************
     * @function: 射频卡启动交易函数
     * <p>
     * @param amount 交易金额
     * @param dateTrade 交易日期
     * @param timeOut       支持超时 不支持为0
     * @return MPosListeners.RFCardStartTradeResult
     **************************************************************************************************/
    @Override
    public MPosListeners.RFCardStartTradeResult RFCardStartTradeSync(long amount, Date dateTrade, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns MPosListeners.RFCardStartTradeResult from the back end, or null after a
            // caught exception.
            return deviceCommandManager.RFCardStartTradeSync(amount, dateTrade, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }

    }


    /**************************************************************************************************
     * @function:获取卡号回调函数
     * <p>
     * @param isForceSwipe  是否强制刷卡
     * @param timeOut 支持超时   不支持为0
     * @param getCardNumberListener  获取卡号回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void getCardNumber(boolean isForceSwipe, int timeOut, MPosListeners.GetCardNumberListener getCardNumberListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The force-swipe flag is forwarded unchanged. The card number reaches the caller
            // through the listener.
            deviceCommandManager.getCardNumber(isForceSwipe, timeOut, getCardNumberListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());

        }

    }



    /**************************************************************************************************
     * @function:获取卡号
     * <p>
     * @param isForceSwipe  是否强制刷卡
     * @param timeOut 支持超时  不支持为0
     * @return String
     **************************************************************************************************/
    @Override
    public String getCardNumberSync(boolean isForceSwipe, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the card number String, or null after a caught exception; no masking happens
            // in this layer.
            return deviceCommandManager.getCardNumberSync(isForceSwipe, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }

    }


    /**************************************************************************************************
     * @function:获取磁道信息回调函数
     * <p>
     * @param isEncrypted    是否需要加密
     * @param encryptionKeyID 加密密钥的序号
     * @param timeOut        支持超时  不支持为0
     * @param getTrackListener  获取磁道信息回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void getTrack(boolean isEncrypted, int encryptionKeyID, int timeOut, MPosListeners.GetTrackListener getTrackListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The encryption flag and key number are forwarded as given. This layer does not check
            // that the key number is in use when encryption is off.
            deviceCommandManager.getTrack(isEncrypted, encryptionKeyID, timeOut, getTrackListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }

    }


    /**************************************************************************************************
     * @function:获取磁道信息函数
     * <p>
     * @param isEncrypted    是否需要加密
     * @param encryptionKeyID 加密密钥的序号
     * @param timeOut        支持超时  不支持为0
     * @return Track
     **************************************************************************************************/
    @Override
    public Track getTrackSync(boolean isEncrypted, int encryptionKeyID, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the Track object, or null on a caught exception, with the error source set
            // to DEVICE.
            return deviceCommandManager.getTrackSync(isEncrypted, encryptionKeyID, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }

    }


    /**************************************************************************************************
     * @function:获取明文pin回调函数
     * <p>
     * @param timeOut                                       支持超时 不支持为0
     * @param getPinPlainListener                         获取明文pin回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void getPinPlain(int timeOut, MPosListeners.GetPinPlainListener getPinPlainListener) {
        managerType = ManagerType.DEVICE;
        try {
            // Requests PIN entry whose result is delivered through the listener. The facade does
            // not hold the value.
            deviceCommandManager.getPinPlain(timeOut, getPinPlainListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }

    }


    /**************************************************************************************************
     * @function:获取明文pin函数
     * <p>
     * @param timeOut                               支持超时  不支持为0
     * @return String
     **************************************************************************************************/
    @Override
    public String getPinPlainSync(int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the PIN as a String from the back end. This layer neither stores nor logs
            // it; the catch prints only the exception.
            return deviceCommandManager.getPinPlainSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }

    }


    /**************************************************************************************************
     * @function:获取密文pin回调函数
     * <p>
     * @param keyIndex       秘钥序号
     * @param timeOut        支持超时  不支持为0
     * @param getPinListener    获取密文pin的回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void getPin(int keyIndex, int timeOut, MPosListeners.GetPinListener getPinListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The key index chooses the key the back end uses for the PIN block. It is forwarded
            // with no range check.
            deviceCommandManager.getPin(keyIndex, timeOut, getPinListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }

    }



    /**************************************************************************************************
     * @function:获取密文pin函数
     * <p>
     * @param keyIndex    秘钥索引
     * @param timeOut    支持超时 不支持为0
     * @return byte[]
     **************************************************************************************************/
    @Override
    public byte[] getPinSync(int keyIndex, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the encrypted PIN bytes, or null after a caught exception.
            return deviceCommandManager.getPinSync(keyIndex, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }
    }


    /**************************************************************************************************
     * @function:获取脱机记录数量回调函数
     * <p>
     * @param timeOut    支持超时 不支持为0
     * @param getOfflineRecordListener 获取脱机记录数量的回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void getOfflineRecordNumber(int timeOut, MPosListeners.GetOfflineRecordNumberListener getOfflineRecordListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The record count is delivered through the listener. Caught exceptions are stored on
            // deviceCommandManager.
            deviceCommandManager.getOfflineRecordNumber(timeOut, getOfflineRecordListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }

    }



    /**************************************************************************************************
     * @function:获取脱机记录数量函数
     * <p>
     * @param timeOut       支持超时 不支持为0
     * @return int
     **************************************************************************************************/
    @Override
    public int getOfflineRecordNumberSync(int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            return deviceCommandManager.getOfflineRecordNumberSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            // -1 marks the exception path here. Read getErrCode to confirm the cause before
            // treating the count as unavailable.
            return -1;
        }

    }



    /**************************************************************************************************
     * @function:读取一条脱机记录回调函数
     * <p>
     * @param offlineRecordIndex  脱机记录的序号
     * @param timeOut       支持超时不支持为0
     * @param readOfflineRecordListener 读取一条脱机记录的回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void readAOfflineRecord(int offlineRecordIndex, int timeOut, MPosListeners.ReadAOfflineRecordListener readOfflineRecordListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The record index is forwarded unchanged. Whether counting starts at zero or one is
            // settled by the back end, not here.
            deviceCommandManager.readAOfflineRecord(offlineRecordIndex, timeOut, readOfflineRecordListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }

    }


    /*
     * funtion: 读取一条脱机记录
     * param offlineRecordIndex 脱机记录的序号
     * param timeOut  支持超时 不支持为0
     * return OfflineRecord
     */
    @Override
    public OfflineRecord readAOfflineRecordSync(int offlineRecordIndex, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the OfflineRecord for the given index, or null after a caught exception.
            return deviceCommandManager.readAOfflineRecordSync(offlineRecordIndex, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }

    }


    /**************************************************************************************************
     * @function:删除脱机记录回调函数
     * <p>
     * @param offlineRecordIndex 脱机记录的序号
     * @param timeOut    支持超时 不支持为0
     * @param deleteOfflineRecordListener 删除脱机记录回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void deleteAOfflineRecord(int offlineRecordIndex, int timeOut, MPosListeners.DeleteAOfflineRecordListener deleteOfflineRecordListener) {
        managerType = ManagerType.DEVICE;
        try {
            // Deleting a record by index is routed like reading. The listener is not called from
            // this catch.
            deviceCommandManager.deleteAOfflineRecord(offlineRecordIndex, timeOut, deleteOfflineRecordListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }

    }



    /**************************************************************************************************
     * @function:删除脱机记录函数
     * <p>
     * @param offlineRecordIndex 脱机记录的序号
     * @param timeOut       支持超时 不支持为0
     * @return boolean
     **************************************************************************************************/
    @Override
    public boolean deleteAOfflineRecordSync(int offlineRecordIndex, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Blocking delete. False covers both a back-end refusal and a caught exception.
            return deviceCommandManager.deleteAOfflineRecordSync(offlineRecordIndex, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return false;
        }
    }


    /**************************************************************************************************
     * @function:计算MAC回调函数
     * <p>
     * @param inputData    待计算数据
     * @param keyId        密钥的ID
     * @param timeOut        支持超时  不支持为0
     * @param computeMACListener    计算MAC的回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void computeMAC(byte[] inputData, int keyId, int timeOut, MPosListeners.ComputeMACListener computeMACListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The input bytes and key id go to the back end, which computes the MAC. No padding is
            // applied in this layer.
            deviceCommandManager.computeMAC(inputData, keyId, timeOut, computeMACListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }

    }



    /**************************************************************************************************
     * @function:计算MAC函数
     * <p>
     * @param inputData      待计算数据
     * @param keyId          密钥的ID
     * @param timeOut        支持超时 不支持为0
     * @return byte[]
     **************************************************************************************************/
    @Override
    public byte[] computeMACSync(byte[] inputData, int keyId, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the MAC bytes, or null on a caught exception, with code 62209 stored on the
            // device back end.
            return deviceCommandManager.computeMACSync(inputData, keyId, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }

    }


    /**************************************************************************************************
     * @function:DES计算回调函数
     * <p>
     * @param inputData      待计算数据
     * @param keyId          密钥的ID
     * @param DESAlgorithm   计算模式
     * @param timeOut        支持超时 不支持为0
     * @param calcDESListener    DES计算回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void calcDES(byte[] inputData, int keyId, byte DESAlgorithm, int timeOut, MPosListeners.CalcDESListener calcDESListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The DESAlgorithm byte selects the computation mode and goes through unchanged,
            // together with the data and key id.
            deviceCommandManager.calcDES(inputData, keyId, DESAlgorithm, timeOut, calcDESListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }
    }


    /**************************************************************************************************
     * @function:DES计算函数
     * <p>
     * @param inputData      待计算数据
     * @param keyId          密钥的ID
     * @param DESAlgorithm   计算模式
     * @param timeOut        支持超时 不支持为0
     * @return byte[]
     **************************************************************************************************/
    @Override
    public byte[] calcDESSync(byte[] inputData, int keyId, byte DESAlgorithm, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the DES result bytes from the back end, or null after a caught exception.
            return deviceCommandManager.calcDESSync(inputData, keyId, DESAlgorithm, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }
    }


    /**************************************************************************************************
     * @function:获取设备序列号回调函数
     * <p>
     * @param timeOut                    支持超时 不支持为0
     * @param getDeviceSerialNumberListener    获取设备序列号回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void getDeviceSerialNumber(int timeOut, MPosListeners.GetDeviceSerialNumberListener getDeviceSerialNumberListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The serial number is delivered through the listener. This layer only sets the DEVICE
            // error source and records failures.
            deviceCommandManager.getDeviceSerialNumber(timeOut, getDeviceSerialNumberListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }
    }


    /**************************************************************************************************
     * @function:获取设备序列号函数
     * <p>
     * @param timeOut  支持超时 不支持为0
     * @return String
     **************************************************************************************************/
    @Override
    public String getDeviceSerialNumberSync(int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the serial number String, or null when an exception was caught.
            return deviceCommandManager.getDeviceSerialNumberSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }
    }


    /**************************************************************************************************
     * @function:设置设备序列号回调函数
     * <p>
     * @param sn                                设备序列号
     * @param timeOut                           支持超时 不支持为0
     * @param setDeviceSerialNumberListener    设置设备序列号回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void setDeviceSerialNumber(String sn, int timeOut, MPosListeners.SetDeviceSerialNumberListener setDeviceSerialNumberListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The new serial number is forwarded unchanged. Null or empty values are not rejected
            // here.
            deviceCommandManager.setDeviceSerialNumber(sn, timeOut, setDeviceSerialNumberListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }
    }



    /**************************************************************************************************
     * @function:设置设备序列号函数
     * <p>
     * @param serialNumber     设备序列号
     * @param timeOut   支持超时 不支持为0
     * @return boolean
     **************************************************************************************************/
    @Override
    public boolean setDeviceSerialNumberSync(String serialNumber, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Blocking serial number write. It returns the back end's boolean, or false on a
            // caught exception.
            return deviceCommandManager.setDeviceSerialNumberSync(serialNumber, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return false;
        }

    }

    /**************************************************************************************************
     * @function:获取数据回调函数
     * <p>
     * @param dataType    数据索引
     * @param time        支持超时 不支持为0
     * @param deviceDataCmdListener 获取数据回调函数
     *
     * @return void
     **************************************************************************************************/
    @Override
    public void getDeviceData(int dataType, int time, MPosListeners.GetDeviceDataListener deviceDataCmdListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The timeout argument is named time in this group of data and message calls but plays
            // the same role as timeOut elsewhere.
            deviceCommandManager.getDeviceData(dataType, time, deviceDataCmdListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }

    }




    /**************************************************************************************************
     * @function:获取数据函数
     * <p>
     * @param dataType    数据索引
     * @param time        支持超时 不支持为0
     * @return String
     **************************************************************************************************/
    @Override
    public String getDeviceDataSync(int dataType, int time) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the data String for the given index, or null after a caught exception.
            return deviceCommandManager.getDeviceDataSync(dataType, time);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }
    }




    /**************************************************************************************************
     * @function:设置数据回调函数
     * <p>
     * @param dataType  数据索引
     * @param data		数据
     * @param time      支持超时 不支持为0
     * @param deviceDataCmdListener    设置数据回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void setDeviceData(int dataType, String data, int time, MPosListeners.SetDeviceDataListener deviceDataCmdListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The index and data String pass through unchanged. Results come back through the
            // listener.
            deviceCommandManager.setDeviceData(dataType, data, time, deviceDataCmdListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }

    }


    /**************************************************************************************************
     * @function:设置数据
     * <p>
     * @param dataType  数据索引
     * @param data		数据
     * @param time      支持超时 不支持为0
     * @return boolean
     **************************************************************************************************/
    @Override
    public boolean setDeviceDataSync(int dataType, String data, int time) {
        managerType = ManagerType.DEVICE;
        try {
            // Blocking data write. False may mean refusal or a caught exception.
            return deviceCommandManager.setDeviceDataSync(dataType, data, time);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return false;
        }

    }


    /**************************************************************************************************
     * @function:获取提示消息回调函数
     * <p>
     * @param dataType          消息索引
     * @param time              支持超时 不支持为0
     * @param msgListener       获取提示消息接口
     * @return void
     **************************************************************************************************/
    @Override
    public void getDevicePromptMessage(int dataType, int time, MPosListeners.GetDevicePromptMessageListener msgListener) {
        managerType = ManagerType.DEVICE;
        try {
            // Prompt messages are fetched by index through the listener, with errors stored on the
            // device back end.
            deviceCommandManager.getDevicePromptMessage(dataType, time, msgListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }

    }



    /*
     * funtion: 获取提示消息
     * param dataType 	消息索引
     * param time  	支持超时 不支持为0
     * return String
     */
    @Override
    public String getDevicePromptMessageSync(int dataType, int time) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the prompt text, or null when an exception was caught.
            return deviceCommandManager.getDevicePromptMessageSync(dataType, time);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }
    }




    /**************************************************************************************************
     * @function:设置提示消息回调函数
     * <p>
     * @param dataType          消息索引
     * @param msg               消息文本
     * @param time              支持超时 不支持为0
     * @param msgListener       设置提示消息接口
     * @return void
     **************************************************************************************************/
    @Override
    public void setDevicePromptMessage(int dataType, String msg, int time, MPosListeners.SetDevicePromptMessageListener msgListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The index and message text go to the back end unchanged; this layer does no length
            // or encoding check.
            deviceCommandManager.setDevicePromptMessage(dataType, msg, time, msgListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }
    }




    /**************************************************************************************************
     * @function:设置提示消息函数
     * <p>
     * @param dataType   消息索引
     * @param msg        消息文本
     * @param time       支持超时 不支持为0
     * @return boolean
     **************************************************************************************************/
    @Override
    public boolean setDevicePromptMessageSync(int dataType, String msg, int time) {
        managerType = ManagerType.DEVICE;
        try {
            // Blocking prompt write, returning the back end's boolean, or false after a caught
            // exception.
            return deviceCommandManager.setDevicePromptMessageSync(dataType, msg, time);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return false;
        }
    }



    /**************************************************************************************************
     * @function:恢复出厂设置回调函数
     * <p>
     * @param time          支持超时 不支持为0
     * @param factoryResetListener    恢复出厂设置回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void factoryReset(int time, MPosListeners.FactoryResetListener factoryResetListener) {
        managerType = ManagerType.DEVICE;
        try {
            // A factory reset request with only a timeout. No facade state, such as managerType or
            // the transmission mode, is reset by it.
            deviceCommandManager.factoryReset(time, factoryResetListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }
    }


    /*
     * funtion: 恢复出厂设置
     * param timeOut          支持超时 不支持为0
     * return boolean
     */
    @Override
    public boolean factoryResetSync(int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Blocking factory reset. The boolean is forwarded, or false is returned with 62209
            // stored on an exception.
            return deviceCommandManager.factoryResetSync(timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return false;
        }
    }



    /**************************************************************************************************
     * @function:安全码输入回调函数
     * <p>
     * @param time    支持超时 不支持为0
     * @param safeCodeListener  安全码输入回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void getSafeCode(int time, MPosListeners.GetSafeCodeListener safeCodeListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The security code is collected through the listener, and the facade does not keep
            // it.
            deviceCommandManager.getSafeCode(time, safeCodeListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }
    }


    /**************************************************************************************************
     * @function:安全码函数
     * <p>
     * @param time  	支持超时 不支持为0
     * @return String
     **************************************************************************************************/
    @Override
    public String getSafeCodeSync(int time) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns the security code String, or null after a caught exception.
            return deviceCommandManager.getSafeCodeSync(time);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }
    }





    /**************************************************************************************************
     * @function:设置手机类型回调函数
     * <p>
     * @param phoneType          手机类型
     * @param timeOut            支持超时 不支持为0
     * @param phoneTypeListener  手机类型回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void setPhoneType(byte phoneType, int timeOut, MPosListeners.SetPhoneTypeListener phoneTypeListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The phone type byte is forwarded as given, and the outcome reaches the listener.
            deviceCommandManager.setPhoneType(phoneType, timeOut, phoneTypeListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }

    }


    /**************************************************************************************************
     * @function:设置手机类型函数
     * <p>
     * @param phoneType    手机类型
     * @param timeOut      支持超时 不支持为0
     * @return boolean
     **************************************************************************************************/
    @Override
    public boolean setPhoneTypeSync(byte phoneType, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Blocking phone type setting. False covers a refusal or a caught exception.
            return deviceCommandManager.setPhoneTypeSync(phoneType, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return false;
        }
    }
    /****************************************** 设备操作 end ************************************************/


    /******************************************* 非标命令 *******************************************/
    /**************************************************************************************************
     * @function:非标命令回调函数
     * <p>
     * @param command 扩展命令指令
     * @param extendedParameters 扩展命令参数
     * @param timeOut            支持超时 不支持为0
     * @param selfDefinedCommandListener 非标命令回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void doSelfDefinedCommand(String command, Hashtable<String, String> extendedParameters, int timeOut, MPosListeners.DoSelfDefinedCommandListener selfDefinedCommandListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The command name and parameter table go to the device back end unchanged. Because
            // the call is routed as DEVICE, its errors are read from deviceCommandManager.
            deviceCommandManager.doSelfDefinedCommand(command, extendedParameters, timeOut, selfDefinedCommandListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }

    }


    /**************************************************************************************************
     * @function:非标命令函数
     * <p>
     * @param command            扩展命令
     * @param extendedParameters 扩展命令参数
     * @param timeOut            支持超时 不支持为0
     * @return TransResult
     **************************************************************************************************/
    @Override
    public TransResult doSelfDefinedCommandSync(String command, Hashtable<String, String> extendedParameters, int timeOut) {
        managerType = ManagerType.DEVICE;
        try {
            // Returns a TransResult even though the call goes to the device back end. Null marks a
            // caught exception.
            return deviceCommandManager.doSelfDefinedCommandSync(command, extendedParameters, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }
    }

    /**
     * 通用命令调用接口
     *
     * @param commandBody 命令内容
     * @param timeOut     支持超时 不支持为0
     * @return 命令结果，异常时为null
     */
    public synchronized JSONObject doCommand(JSONObject commandBody, int timeOut) {
        // This is the only routed method declared synchronized, so two doCommand calls on the
        // instance run one at a time. Other unsynchronized methods can still change managerType
        // while it runs.
        managerType = ManagerType.DEVICE;
        try {
            // Calls the JSONObject overload of doSelfDefinedCommandSync, separate from the
            // String-and-Hashtable form above, and returns its JSONObject directly.
            return deviceCommandManager.doSelfDefinedCommandSync(commandBody, timeOut);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
            return null;
        }
    }
    /******************************************* 非标命令 end *******************************************/


    /******************************************* 文件相关操作 *******************************************/


    /**************************************************************************************************
     * @function:固件升级回调函数
     * <p>
     * @param filePath        固件文件路径
     * @param updateFileListener   固件升级回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void updateFirmware(String filePath, MPosListeners.UpdateFileListener updateFileListener) {
        managerType = ManagerType.DEVICE;
        try {

            // Clears the device error before starting, so that an error read after a firmware
            // update that started cleanly does not show a stale code left by an earlier device
            // command.
            deviceCommandManager.setError(0, "无异常");
            // Logs the device error state just after the reset, under the tag "Vi218", before the
            // update is handed to the back end.
            Log.d("Vi218", "WelberaSDK_updateFirmware:" + "Err=" + deviceCommandManager.getErrCode() +
                    "\nmsg=" + deviceCommandManager.getErrMsg());
            // The file path and listener go to deviceCommandManager, which drives the transfer.
            // Exceptions from it land in the catch below and replace the cleared error with 62209.
            deviceCommandManager.updateFirmware(filePath, updateFileListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }
    }


    /**************************************************************************************************
     * @function:字体文件回调函数
     * <p>
     * @param fontFilePath        字体文件
     * @param updateFileListener   字体文件回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void updateFont(String fontFilePath, MPosListeners.UpdateFileListener updateFileListener) {
        managerType = ManagerType.DEVICE;
        try {
            // Unlike updateFirmware, this does not clear the device error first, so a code from an
            // earlier device call stays in place unless the back end overwrites it.
            deviceCommandManager.updateFont(fontFilePath, updateFileListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }
    }

    /**************************************************************************************************
     * @function:证书文件回调函数
     * <p>
     * @param certFilePath        证书文件
     * @param updateFileListener   证书文件回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void updateCert(String certFilePath, MPosListeners.UpdateFileListener updateFileListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The certificate file path is forwarded unchanged, and progress and results are
            // reported through the listener passed in.
            deviceCommandManager.updateCert(certFilePath, updateFileListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }
    }


    /**************************************************************************************************
     * @function:ISP文件回调函数
     * <p>
     * @param ispFilePath     ISP文件
     * @param updateFileListener   ISP文件回调函数
     * @return void
     **************************************************************************************************/
    @Override
    public void updateISP(String ispFilePath, MPosListeners.UpdateFileListener updateFileListener) {
        managerType = ManagerType.DEVICE;
        try {
            // The ISP file update follows the font and certificate pattern: DEVICE error source,
            // no error reset, and 62209 stored on an exception.
            deviceCommandManager.updateISP(ispFilePath, updateFileListener);
        } catch (Exception e) {
            e.printStackTrace();
            deviceCommandManager.setError(62209, e.getMessage());
        }
    }
    /****************************************** 文件相关操作 end ***********************************************/


    /******************************************* 错误接口 *******************************************/

    /**************************************************************************************************
     * @function:错误码接口
     * <p>
     * @return int
     **************************************************************************************************/
    @Override
    public int getErrCode() {
        // Picks the back end by the latest routed call. For example, after a failed saleSync the
        // value is TRANS and this returns transCommandManager's code. For BLUETOOTH it uses
        // getBluetoothErrCode instead.
        if (managerType == ManagerType.TRANS) {
            return transCommandManager.getErrCode();
        } else if (managerType == ManagerType.MANAGEMENT) {
            return managementCommandManager.getErrCode();
        } else if (managerType == ManagerType.DEVICE) {
            return deviceCommandManager.getErrCode();
        } else if (managerType == ManagerType.BLUETOOTH) {
            return btManager.getBluetoothErrCode();
        } else {
            // Reached only while managerType is still null, that is before any routed call. A
            // message is logged with the current stack trace.
            LogUtil.logWithInfo("\u03b4\u05aa\u05b8\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", "e", Thread.currentThread().getStackTrace());
            // 65535 is returned as the code for "no error source recorded yet", so callers can
            // tell it apart from codes the back ends store.
            return 65535;
        }

    }


    /**************************************************************************************************
     * @function:错误信息接口
     * <p>
     * @return String
     **************************************************************************************************/
    @Override
    public String getErrMsg() {
        // Follows the same dispatch as getErrCode, so a code and message read one after the other
        // come from the same back end as long as no routed call runs in between.
        if (managerType == ManagerType.TRANS) {
            return transCommandManager.getErrMsg();
        } else if (managerType == ManagerType.MANAGEMENT) {
            return managementCommandManager.getErrMsg();
        } else if (managerType == ManagerType.DEVICE) {
            return deviceCommandManager.getErrMsg();
        } else if (managerType == ManagerType.BLUETOOTH) {
            return btManager.getBluetoothErrMsg();
        } else {
            LogUtil.logWithInfo("\u03b4\u05aa\u05b8\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", "e", Thread.currentThread().getStackTrace());
            // With no routed call yet, the message is null rather than text, so callers must
            // null-check before showing it.
            return null;
        }

    }
    /******************************************* 错误接口 end *******************************************/

    /****************************************** USBAPI ************************************************/

    /**
     * 获取usb设备列表
     *
     * @return USB设备列表
     */
    @Override
    public HashMap<String, UsbDevice> getUSBDeviceList() {
        // Each USB method fetches USBManagerInstance through the stored application context. None
        // of them change managerType, so USB errors come from getUSBErrorCode and
        // getUSBErrorMessage, not getErrCode.
        return USBManagerInstance.getInstance(mContext).getUSBDeviceList();
    }

    /**
     * 打开USB
     *
     * @param vid                设备厂商ID
     * @param pid                设备产品ID
     * @param openDeviceListener 打开设备的监听者
     */
    @Override
    public void openUSBDevice(String vid, String pid, MPosListeners.USBOpenDeviceListener openDeviceListener) {
        // The vendor and product ids are passed as Strings, unchanged. The open result arrives
        // through the listener, and no try/catch wraps the call here.
        USBManagerInstance.getInstance(mContext).openDevice(vid, pid, openDeviceListener);
    }

    /**
     * 发送USB数据
     *
     * @param sendData 发送的数据
     * @return true(success) / false(failed)
     */
    @Override
    public boolean usbSend(byte[] sendData) {
        // Sends through the USB instance. This does not depend on the command objects'
        // transmission mode; that has to be set separately with setDataTransmissionMode.
        return USBManagerInstance.getInstance(mContext).usbSend(sendData);
    }

    /**
     * 接收USB数据
     *
     * @param timeout 超时时间
     * @return 接收的数据
     */
    @Override
    public byte[] usbRecv(int timeout) {
        // Returns whatever the USB instance receives within the timeout. Exceptions are not caught
        // in this layer.
        return USBManagerInstance.getInstance(mContext).usbRecv(timeout);
    }

    /**
     * 关闭USB
     *
     * @param closeDeviceListener 关闭设备的监听者
     */
    @Override
    public void closeDevice(MPosListeners.USBCloseDeviceListener closeDeviceListener) {
        // Closes the USB device through the shared USB instance, with the outcome reported to the
        // listener.
        USBManagerInstance.getInstance(mContext).closeDevice(closeDeviceListener);
    }

    /**
     * 设置数据传输模式
     *
     * @param dataTransmissionMode 数据传输模式
     * @return 仅支持蓝牙与USB，其他模式返回false
     */
    @Override
    public boolean setDataTransmissionMode(
            MPosListeners.DataTransmissionMode dataTransmissionMode) {
        // Only BLUETOOTH and USB are accepted. Any other value, null included, returns false and
        // leaves all three command objects in their current mode.
        if (dataTransmissionMode == MPosListeners.DataTransmissionMode.BLUETOOTH
                || dataTransmissionMode == MPosListeners.DataTransmissionMode.USB) {
            // Each of the three command objects receives the mode; btManager is not told, since it
            // serves only the Bluetooth path.
            transCommandManager.setDataTransmissionMode(dataTransmissionMode);
            deviceCommandManager.setDataTransmissionMode(dataTransmissionMode);
            managementCommandManager.setDataTransmissionMode(dataTransmissionMode);
            // True means all three command objects now use the chosen transport for later
            // commands.
            return true;
        } else {
            // The rejected mode is not applied anywhere, so the transport in use stays whatever
            // was set before, Bluetooth by default.
            return false;
        }
    }

    /**
     * USB错误代码接口
     *
     * @return USB错误码
     */
    public int getUSBErrorCode() {
        // Reads the USB instance's error code directly, independent of managerType and getErrCode.
        return USBManagerInstance.getInstance(mContext).getErrorCode();
    }

    /**
     * USB错误信息接口
     *
     * @return USB错误信息
     */
    @Override
    public String getUSBErrorMessage() {
        // Reads the USB instance's error message, the counterpart to getUSBErrorCode, for failures
        // from the USB methods above.
        return USBManagerInstance.getInstance(mContext).getErrorMessage();

    }
}
