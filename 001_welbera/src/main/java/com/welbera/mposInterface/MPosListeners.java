/*
 * Callback contracts and option enums for the asynchronous device calls in MPosInterface, where
 * each non-Sync method takes one of these listeners instead of returning a value. Most listeners
 * combine three base interfaces: OnFailListener for an error code and message, onSuccListener for
 * a success with no payload, and onTransResultListener for a success carrying a TransResult.
 * Listeners whose success returns other data declare their own typed onSucc beside onFail. The
 * enums name the choices passed into or reported from those calls, and some carry a fixed order or
 * byte code that matches the documented numbers.
 */
package com.welbera.mposInterface;

import com.welbera.transaction.DeviceInfo;
import com.welbera.transaction.EMVCompleteResult;
import com.welbera.transaction.EMVContinueTradeResult;
import com.welbera.transaction.OfflineRecord;
import com.welbera.transaction.StartEMVTradeResult;
import com.welbera.transaction.Track;
import com.welbera.transaction.TransResult;

public interface MPosListeners {



    /**
     * Extends only onSuccListener, so closeDevice has no failure callback here; with a single
     * abstract method it can be written as a lambda.
     */
    interface USBCloseDeviceListener extends onSuccListener {

    }

    /**
     * Like most combined listeners here, it has two abstract methods (onFail and onSucc), so it
     * cannot be a lambda and needs an anonymous or named implementing class.
     */
    interface USBOpenDeviceListener extends OnFailListener, onSuccListener {

    }

    interface DisplayTextListener extends OnFailListener, onSuccListener {

    }

    interface DeleteAOfflineRecordListener extends OnFailListener, onSuccListener {

    }


    /**
     * Typed success variant: onSucc hands over the OfflineRecord read by readAOfflineRecord,
     * whereas the Sync form returns null on failure.
     */
    interface ReadAOfflineRecordListener extends OnFailListener {

        public void onSucc(OfflineRecord offlineRecord);
    }


    interface BandingListener extends OnFailListener, onSuccListener {

    }

    interface LogInListener extends OnFailListener, onSuccListener {

    }

    interface LogOutListener extends OnFailListener, onSuccListener {

    }

    interface ClearEMVDataListener extends OnFailListener, onSuccListener {

    }

    interface UpdateAIDListener extends OnFailListener, onSuccListener {

    }

    interface UpdatePublicKeyListener extends OnFailListener, onSuccListener {

    }

    interface UpdateBlacklistListener extends OnFailListener, onSuccListener {
    }


    /**
     * The count arrives as an int here, while getOfflineRecordNumberSync reports failure as -1
     * instead of through onFail.
     */
    interface GetOfflineRecordNumberListener extends OnFailListener {

        public void onSucc(int aofRecordNumber);
    }


    /**
     * Shared success side for the transaction calls (sale, refund, pre-auth, sign-in and the rest)
     * and for doSelfDefinedCommand; it has no failure method, so each of those listeners also
     * extends OnFailListener.
     */
    interface onTransResultListener {

        public void onSucc(TransResult result);
    }

    interface SignInListener extends onTransResultListener, OnFailListener {
    }

    interface SignOutListener extends onTransResultListener, OnFailListener {

    }

    interface PreAuthVoidListener extends onTransResultListener, OnFailListener {

    }

    interface PreAuthCompleteVoidListener extends onTransResultListener, OnFailListener {

    }


    interface PreAuthCompleteListener extends onTransResultListener, OnFailListener {

    }

    interface PreAuthListener extends onTransResultListener, OnFailListener {

    }

    interface QpbocQueryBalanceListener extends onTransResultListener, OnFailListener {
    }

    interface QpbocSaleListener extends onTransResultListener, OnFailListener {

    }

    interface SaleListener extends onTransResultListener, OnFailListener {

    }

    interface SaleVoidListener extends onTransResultListener, OnFailListener {

    }

    interface RefundListener extends onTransResultListener, OnFailListener {

    }

    interface QueryBalanceListener extends onTransResultListener, OnFailListener {

    }


    interface AuthenticateDeviceListener extends OnFailListener, onSuccListener {

    }

    interface ConfigDOLListener extends OnFailListener, onSuccListener {

    }

    /**
     * Common failure callback mixed into the per-call listeners; among those, only
     * USBCloseDeviceListener, StopSearchListener and StopBluetoothListener lack it.
     */
    interface OnFailListener {

        void onFail(int errcode, String msg);
    }



    interface RFCardStartTradeListener extends OnFailListener {
        void onSucc(RFCardStartTradeResult result);
    }

    public interface QueryKeyInfoListener extends OnFailListener {
        public void onSucc(byte[] outInfo);
    }

    public interface WaitingCardListener extends OnFailListener {
        public void onSucc(CardType cardType);
    }

    public interface EMVContinueTradeListener extends OnFailListener {
        public void onSucc(EMVContinueTradeResult result);
    }

    public interface EMVCompleteListener extends OnFailListener {
        public void onSucc(EMVCompleteResult transresult);
    }


    public interface StartEMVTradeListener extends OnFailListener {
        public void onSucc(StartEMVTradeResult transresult);
    }


    public interface ResetDeviceListener extends OnFailListener, onSuccListener {
    }

    public interface PowerOnIccListener extends OnFailListener, onSuccListener {
    }

    public interface PowerOffIccListener extends OnFailListener, onSuccListener {
    }

    public interface SendApduListener extends OnFailListener {
        public void onSucc(byte[] response);
    }

    public interface GetPinPlainListener extends OnFailListener {
        public void onSucc(String pinPlain);
    }

    public interface GetPinListener extends OnFailListener {
        public void onSucc(byte[] pinBloc);
    }

    public interface GetTrackListener extends OnFailListener {
        public void onSucc(Track track);
    }

    public interface GetCardNumberListener extends OnFailListener {
        public void onSucc(String cardNo);
    }

    public interface ComputeMACListener extends OnFailListener {
        public void onSucc(byte[] mac);
    }

    public interface CalcDESListener extends OnFailListener {
        public void onSucc(byte[] result);
    }

    /**
     * Shared by updateFirmware, updateFont, updateCert and updateISP; besides onFail it reports
     * progress through two separate callbacks, overall size and progress in onDownloadSpeed and a
     * read length and position in onDownloadProgress, and it ends with onDownloadComplete rather
     * than onSucc.
     */
    public interface UpdateFileListener extends OnFailListener {
        public void onDownloadSpeed(long totalFileSize, long totalProgress);

        public void onDownloadProgress(int readLength, int pos);

        public void onDownloadComplete();
    }

    public interface GetDeviceInfoListener extends OnFailListener {
        public void onSucc(DeviceInfo deviceInfo);
    }

    public interface GetDeviceElectricityListener extends OnFailListener {
        public void onSucc(DeviceElectricity deviceElectricity);
    }

    public interface GetSafeCodeListener extends OnFailListener {
        public void onSucc(String saofecode);
    }

    public interface FactoryResetListener extends OnFailListener, onSuccListener {
    }

    public interface SetDevicePromptMessageListener extends OnFailListener, onSuccListener {
    }

    public interface GetDevicePromptMessageListener extends OnFailListener {
        public void onSucc(String msg);
    }

    public interface SetDeviceDataListener extends OnFailListener, onSuccListener {
    }

    public interface GetDeviceDataListener extends OnFailListener {
        public void onSucc(String deviceData);
    }

    public interface SetDeviceSerialNumberListener extends OnFailListener, onSuccListener {
    }

    public interface GetDeviceSerialNumberListener extends OnFailListener {
        public void onSucc(String serialnumber);
    }


    public interface DoSelfDefinedCommandListener extends onTransResultListener, OnFailListener {
    }

    public interface SetPhoneTypeListener extends OnFailListener, onSuccListener {
    }


    public interface GetRandomDataListener extends OnFailListener {
        public void onSucc(byte[] randomdata);
    }

    public interface ElecSignUploadListener extends OnFailListener, onSuccListener {
    }

    public interface OfflineUploadListener extends OnFailListener, onSuccListener {
    }

    public interface TCUploadListener extends OnFailListener, onSuccListener {
    }

    public interface GetUploadStateListener extends OnFailListener {
        public void onSucc(byte uploadState);
    }

    public interface BeepListener extends OnFailListener, onSuccListener {

    }


    public interface ConnectionTestListener extends OnFailListener, onSuccListener {

    }

    public interface LoadKeyListener extends OnFailListener, onSuccListener {
    }


    /**
     * Search reports results piecemeal: onDiscoverOneDevice for a found device's name and address,
     * onDiscoverComplete at the end, and onFail for search errors.
     */
    public interface StartSearchListener extends OnFailListener {

        public void onDiscoverOneDevice(String name, String address);

        public void onDiscoverComplete();
    }

    /**
     * The stop callbacks use onStopSucc rather than onSucc and have no failure method, unlike
     * StartBluetoothListener on the start side.
     */
    public interface StopSearchListener {

        public void onStopSucc();
    }


    public interface StartBluetoothListener extends onSuccListener, OnFailListener {


    }


    public interface onSuccListener {
        void onSucc();
    }

    public interface StopBluetoothListener {

        public void onStopSucc();

    }


    /**
     * 通过文件更新EMV数据
     */
    public interface UpdateEMVDataByFileListener extends OnFailListener, onSuccListener {


    }

    public interface ReconfirmListener extends OnFailListener, onSuccListener {

    }

    public interface ClearVoidInfoListener extends OnFailListener, onSuccListener {

    }


    public interface SaveVoidInfoListener extends OnFailListener, onSuccListener {

    }


    public interface GetVoidInfoListener extends OnFailListener {

        public void onSucc(byte[] Voidinfo);
    }


    public interface GetElecSignFeatureCodeListener extends OnFailListener {

        public void onSucc(byte[] featurecode);

    }

    /**
     * Result of waitingCard and waitingCardSync; the request side takes a byte mask of allowed
     * card types, not this enum.
     */
    public enum CardType {
        MAGNETIC_CARD,
        IC_CARD,
        RF_CARD,
        INPUT_CARD
    }

    /**
     * Ordinals match the codes in MPosInterface's docs, CONTACT_PARA 0 and CONTACTLESS_PARA 1, so
     * reordering the constants would break that match.
     */
    public enum EMVParaType {

        CONTACT_PARA,//联系
        CONTACTLESS_PARA;//非接触

    }

    /**
     * Same ordinal convention as the ClearEMVData docs: AID 0, PUBLICKEY 1, BLACKLIST 2.
     */
    public enum EMVDataType {


        AID,
        PUBLICKEY,
        BLACKLIST
    }

    public enum DOLType {
        ONLINE_DOL,                // 联机 DOL
        RESPONSE_DOL,                // 响应 DOL
        CONTACTLESS_ONLINE_DOL,    // 非接触联机DOL
        CONTACTLESS_RESPONSE_DOL;    // 非接触响应DOL
    }

    /**
     * Unlike the plain enums, these constants carry explicit byte codes 1 to 4 read through
     * value(), so their declaration order does not decide the code.
     */
    public enum CardHolderAuthenticationType {
        ONLINE_PIN_AUTH((byte) 1),
        OFFLINE_PIN_AUTH((byte) 2),
        CREDENTIAL_AUTH((byte) 3),
        IC_FALL_BACK((byte) 4);

        private byte value;

        private CardHolderAuthenticationType(byte value) {
            this.value = value;
        }

        public byte value() {
            return this.value;
        }
    }

    /**
     * Explicit byte codes 1 to 3, exposed via value(); the field is set only in the constructor
     * and never reassigned.
     */
    public enum CardHolderAuthenticationResult {
        VALID_CANCEL((byte) 1),
        COMPLETE((byte) 2),
        CREDENTIAL_INVAILD((byte) 3);

        private byte value;

        private CardHolderAuthenticationResult(byte value) {
            this.value = value;
        }

        public byte value() {
            return this.value;
        }
    }

    /**
     * EMVContinueTrade takes an int option whose doc points to this enum; the enum itself carries
     * no explicit codes, and its ordinals run APPROVE 0 to IC_FALL_BACK 3.
     */
    public enum EMVContinueTradeOption {
        APPROVE,            // 批准交易
        DENIAL,                // 拒绝交易
        ONLINE_REQUEST,        // 请求联机
        IC_FALL_BACK;        // 降级交易
    }

    /**
     * AC类型
     */
    public enum AC {
        AC_DENIAL,        // 拒绝
        AC_APPROVE,        // 批准
        IC_TRADE_FAILED;    // 交易失败
    }

    /**
     * Argument to setDataTransmissionMode; the two constants correspond to the two byte-level send
     * and receive pairs on MPosInterface, bluetoothSend/bluetoothRecv and usbSend/usbRecv.
     */
    public enum DataTransmissionMode {
        BLUETOOTH,
        USB;
    }

    /**
     * Ordinals 0 to 5 line up with the codes listed for getDeviceElectricitySync (charging 0
     * through full 5); GET_ELECTRICITY_FAIL, ordinal 6, stands for the doc's "any other" value.
     */
    public enum DeviceElectricity {
        IS_CHARGING,        //正在充电
        NEED_CHARGE,    //需要充电
        LOW_BATTERY,    // 低电量
        NORMAL_BATTERY,//正常电量
        HIGH_BATTERY,//高电量
        FULL_BATTERY,//满电量
        GET_ELECTRICITY_FAIL;//获取电量失败

    }

    /**
     * Outcome of RFCardStartTrade, delivered through RFCardStartTradeListener.onSucc; TURN_ONLINE
     * and RFCARD_TRADE_FAILED arrive as successful callbacks, so callers must switch on the value
     * rather than rely on onFail alone.
     */
    public enum RFCardStartTradeResult {

        OFFLINE_APPROVE,        // 离线批准
        OFFLINE_REFUSE,    // 离线拒绝
        TURN_ONLINE,    //转联机交易
        OFFLINE_FLOW_FULL,//离线流水已满
        RFCARD_TRADE_FAILED;//非接交易失败

    }

    public enum CommunicationMode {

        /**
         * 平台发送指令给刷卡器，刷卡器再将指令转发给POS设备。
         */
        Socket,
        /**
         * 平台将指令发送给POS设备。POS设备将指令再下发给刷卡器。
         */
        Http,
        /**
         * 利用https加密对POS设备进行安全性加强
         */
        Https;
    }


}
