package com.welbera.mposInterface;

import android.hardware.usb.UsbDevice;

import com.welbera.bluetooth.BluetoothManager;
import com.welbera.transaction.DeviceInfo;
import com.welbera.transaction.EMVCompleteResult;
import com.welbera.transaction.EMVContinueTradeResult;
import com.welbera.transaction.OfflineRecord;
import com.welbera.transaction.StartEMVTradeResult;
import com.welbera.transaction.Track;
import com.welbera.transaction.TransResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Most operations come in pairs: one form reports through an MPosListeners callback, and a ...Sync
 * form with the same arguments minus the listener returns the result directly.
 */
public interface MPosInterface {

    /**
     * 圈存查询余额
     *
     * @param loadDate 清空日期，格式YYYYMMDD,如20160301
     * @param termNum  圈存终端机编号：6字节
     */
    void qpbocQueryBalance(Date loadDate, int termNum, MPosListeners.QpbocQueryBalanceListener listener);

    /**
     * Returning form of qpbocQueryBalance with the same loadDate and termNum arguments.
     */
    TransResult qpbocQueryBalanceSync(Date loadDate, int termNum);

    /**
     * 圈存
     */
    void qpbocSale(long money, Date date, int termNum, MPosListeners.QpbocSaleListener listener);

    /**
     * Returning form of qpbocSale with the same arguments.
     */
    TransResult qpbocSaleSync(long money, Date date, int termNum);

    /**
     * 删除单个AOF记录
     *
     * @param aofRecordIndex AOF记录索引
     * @param nTimeout       超时时间（秒）
     */
    void deleteAOfflineRecord(final int aofRecordIndex, final int nTimeout, MPosListeners.DeleteAOfflineRecordListener listener);

    /**
     * 删除单个AOF记录
     *
     * @param aofRecordIndex AOF记录索引
     * @param nTimeout       超时时间（秒）
     * @return boolean: true 成功，false: 失败
     */
    boolean deleteAOfflineRecordSync(final int aofRecordIndex, final int nTimeout);


    /**
     * 读取单个AOF记录
     */
    void readAOfflineRecord(final int aofRecordIndex, int nTimeout, MPosListeners.ReadAOfflineRecordListener listener);

    /**
     * 读取单个AOF记录
     *
     * @return 返回值为null 则表示查询失败：查询失败请查看错误信息
     */
    OfflineRecord readAOfflineRecordSync(final int aofRecordIndex, int nTimeout);


    /**
     * 获取AOF记录数量
     *
     * @param nTimeout 超时时间（秒）
     */
    void getOfflineRecordNumber(int nTimeout, MPosListeners.GetOfflineRecordNumberListener listener);

    /**
     * 获取AOF记录数量
     *
     * @param nTimeout 超时时间（秒）
     * @return 返回-1 表示获取失败
     */
    int getOfflineRecordNumberSync(int nTimeout);

    /**
     * 开启用蓝牙与设备进行通讯，并上报开启蓝牙的结果。
     */

    boolean startBluetoothSync(String bluetoothManager, String bluetoothAddress);

    /**
     * 接收蓝牙数据
     */
    byte[] bluetoothRecv(int length);

    /**
     * Async form of startBluetoothSync. The first argument is a String here, not the
     * BluetoothManager object handled by getBluetoothManager and setBluetoothManager.
     */
    void startBluetooth(String bluetoothManager, String bluetoothAddress, MPosListeners.StartBluetoothListener listener);

    /**
     * 断开蓝牙连接，并上报断开蓝牙的结果。
     */
    boolean stopBluetoothSync();

    /**
     * 断开蓝牙连接，并上报断开蓝牙的结果。
     */
    void stopBluetooth(MPosListeners.StopBluetoothListener listener);

    /**
     * Accessor pair for the BluetoothManager object. The String passed to startBluetooth is a
     * separate value.
     */
    BluetoothManager getBluetoothManager();

    /**
     * Replaces the object that getBluetoothManager returns.
     */
    void setBluetoothManager(BluetoothManager bluetoothManager);

    /**
     * 获取蓝牙错误信息
     */
    String getBluetoothErrMsg();

    /**
     * 获取蓝牙错误码
     */

    int getBluetoothErrCode();


    /**
     * Takes one of the two DataTransmissionMode values, BLUETOOTH or USB. The boolean result is
     * the only outcome; there is no listener form.
     */
    public abstract boolean setDataTransmissionMode(MPosListeners.DataTransmissionMode mode);


    /**
     * 连接状态
     */
    public abstract boolean isBTConnected();

    /**
     * 指定设备的连接状态
     */
    public abstract boolean isBTConnected(String address);

    /**
     * 搜索启动
     */
    public abstract void startSearch(MPosListeners.StartSearchListener listener);

    /**
     * 搜索停止
     */
    public abstract void stopSearch(MPosListeners.StopSearchListener listener);


    /**
     * 写入
     */
    public abstract boolean bluetoothSend(byte[] arrayMsg);

    /**
     * 发送指令
     */
    public abstract boolean usbSend(byte[] data);

    /**
     * Receive counterpart of usbSend, shaped like bluetoothRecv: the caller passes the length to
     * read.
     */
    public abstract byte[] usbRecv(int length);

    /**
     * Async form of preAuthCompleteSync. oldAuthSerial sits where the Sync form has
     * originalSerialNum.
     */
    public abstract void preAuthComplete(byte cardType, String account, Date expired, long money, int oldAuthSerial, final MPosListeners.PreAuthCompleteListener listener);

    /**
     * 预授权完成（指定原交易流水号）
     */
    public abstract TransResult preAuthCompleteSync(byte cardType, String account, Date expired, long money, int originalSerialNum);

    /**
     * Async form of preAuthCompleteVoidSync. oldAuthSerial fills the originalSerialNum slot.
     */
    public abstract void preAuthCompleteVoid(byte cardType, String account, final Date expired, final int oldAuthSerial, final MPosListeners.PreAuthCompleteVoidListener listener);

    /**
     * 预授权完成撤销（指定原交易流水号）
     */
    public abstract TransResult preAuthCompleteVoidSync(byte cardType, String account, Date expired, int originalSerialNum);

    /**
     * Async form of preAuthSync. Unlike the complete and void calls, it takes no account argument.
     */
    public abstract void preAuth(byte cardType, final long money, Date expired, int oldAuthSerial, final MPosListeners.PreAuthListener listener);


    /**
     * 预授权（指定原交易流水号）
     */
    public abstract TransResult preAuthSync(byte cardType, long money, Date expired, int originalSerialNum);

    /**
     * Async form of preAuthVoidSync. serialNum fills the originalSerialNum slot.
     */
    public abstract void preAuthVoid(byte cardType, String account, final Date expired, final long money, final int serialNum, final MPosListeners.PreAuthVoidListener listener);

    /**
     * 预授权撤销（指定原交易流水号）
     */
    public abstract TransResult preAuthVoidSync(byte cardType, String account, Date expired, long money, int originalSerialNum);


    /**
     * 退货（指定原交易流水号）
     *
     * @param cardType          读卡器允许的卡类型，可复合
     * @param pin               持卡人密码
     * @param expired           此卡的过期时间
     * @param originalSerialNum 原交易流水号
     */
    public abstract void refund(byte cardType, String pin, Date expired, int originalSerialNum, final MPosListeners.RefundListener listener);

    /**
     * The refund takes no amount; it is identified only by originalSerialNum.
     */
    public abstract TransResult refundSync(byte cardType, String pin, Date expired, int originalSerialNum);


    /**
     * Async form of saleVoidSync. originalAuthSerial fills the originalSerialNum slot.
     */
    public abstract void saleVoid(byte cardType, String pin, Date expired, final int originalAuthSerial, final MPosListeners.SaleVoidListener listener);

    /**
     * 消费撤销（撤销交易需要执行之前的执行过刷卡交易）
     */
    public abstract TransResult saleVoidSync(byte cardType, String pin, Date expired, int originalSerialNum);

    /**
     * Async form of saleSync. Per saleSync's doc, money is in fen, so 9 means 0.09 yuan and 100
     * means 1.00 yuan.
     */
    public abstract void sale(byte cardType, final long money, Date expired, int oldSerialNum, final MPosListeners.SaleListener listener);

    /**
     * 消费（不完全交易）
     *
     * @param cardType  读卡器允许的卡类型，可复合（eg.(byte)(DevConst.ctMag|DevConst.ctIcc)）
     * @param money     金额 单位为分  9分等于0.09元
     * @param expired   卡的过期时间
     * @param serialNum 交易流水
     */
    public abstract TransResult saleSync(byte cardType, long money, Date expired, int serialNum);


    /**
     * Async form of queryBalanceSync with the same cardType, expired and serialNum.
     */
    public abstract void queryBalance(byte cardType, Date expired, int serialNum, final MPosListeners.QueryBalanceListener listener);

    /**
     * 查询余额
     */
    public abstract TransResult queryBalanceSync(byte cardType, Date expired, int serialNum);


    /**
     * Async form of signInSync. The result comes as a TransResult through onTransResultListener.
     */
    public abstract void signIn(int serialNum, final MPosListeners.SignInListener listener);

    /**
     * 签到
     */
    public abstract TransResult signInSync(int serialNum);


    /**
     * Async form of signOutSync.
     */
    public abstract void signOut(int serialNum, final MPosListeners.SignOutListener listener);

    /**
     * 签退
     */
    public abstract TransResult signOutSync(int serialNum);


    /**
     * Async form of bandingSync; timeout is in seconds, as documented there.
     */
    public abstract void banding(final int timeout, final MPosListeners.BandingListener listener);

    /**
     * 绑定
     *
     * @param timeout 超时时间（秒）
     */
    public abstract boolean bandingSync(int timeout);

    /**
     * Async form of logInSync; timeout is in seconds.
     */
    public abstract void logIn(String operator, String pwd, final int timeout, final MPosListeners.LogInListener listener);

    /**
     * 登陆
     *
     * @param operator 操作员号
     * @param pwd      操作员密码
     * @param timeout  超时时间（秒）
     */
    public abstract boolean logInSync(String operator, String pwd, int timeout);


    /**
     * Async form of logOutSync; timeout is in seconds.
     */
    public abstract void logOut(String operator, final int timeout, final MPosListeners.LogOutListener listener);

    /**
     * 退出
     *
     * @param operator 操作员号
     * @param timeout  超时时间（秒）
     */
    public abstract boolean logOutSync(String operator, int timeout);


    /**
     * 清空终端EMV流程所需要的数据项
     *
     * @param parametertype 0：联系  1：非接
     * @param datatype      0：AID 1:公钥 2：黑名单
     * @param timeout       超时时间（秒）
     */

    public abstract void ClearEMVData(MPosListeners.EMVParaType parametertype, MPosListeners.EMVDataType datatype, int timeout, final MPosListeners.ClearEMVDataListener listener);

    /**
     * The doc's numeric codes line up with the enum declaration order. Contact is 0 and
     * contactless is 1; AID is 0, PUBLICKEY 1 and BLACKLIST 2.
     */
    public abstract boolean ClearEMVDataSync(MPosListeners.EMVParaType parametertype, MPosListeners.EMVDataType datatype, int timeout);


    /**
     * 更新AID参数
     *
     * @param parametertype 参数类型 EMVParaType:0 联系 1：非接
     * @param info          指令内容
     * @param timeout       超时时间
     */
    public abstract void updateAID(MPosListeners.EMVParaType parametertype, byte[] info, boolean ontinueDate, int timeout, final MPosListeners.UpdateAIDListener listener);


    /**
     * Returning form of updateAID. The boolean flag and timeout keep the same positions.
     */
    public abstract boolean updateAIDSync(MPosListeners.EMVParaType parametertype, byte[] info, boolean ontinueDate, final int timeout);


    /**
     * 更新公钥参数
     *
     * @param parametertype 参数类型 EMVParaType:0 联系 1：非接
     * @param info          更新数据
     * @param timeout       超时时间（秒）
     */
    public abstract void updatePublicKey(MPosListeners.EMVParaType parametertype, byte[] info, boolean ontinueDate, final int timeout, MPosListeners.UpdatePublicKeyListener listener);


    /**
     * Returning form of updatePublicKey. The argument list matches updateAIDSync.
     */
    public abstract boolean updatePublicKeySync(MPosListeners.EMVParaType parametertype, byte[] info, boolean ontinueDate, final int timeout);

    /**
     * 功能描述 ：更新黑名单
     *
     * @param parametertype 参数类型 EMVParaType->0 联系 1：非接
     * @param info          数据 指定如何解析指令
     * @param timeout       超时时间（秒）
     */
    public abstract void updateBlacklist(MPosListeners.EMVParaType parametertype, byte[] info, boolean ontinueDate, final int timeout, MPosListeners.UpdateBlacklistListener listener);


    /**
     * Returning form of updateBlacklist. The argument list matches updateAIDSync.
     */
    public abstract boolean updateBlacklistSync(MPosListeners.EMVParaType parametertype, byte[] info, boolean ontinueDate, final int timeout);

    /**
     * 通过文件更新EMV数据
     *
     * @param filePath 文件路径
     * @param datatype 数据类型
     * @param timeout  超时时间（秒）
     */
    public abstract void updateEMVDataByFile(String filePath, MPosListeners.EMVDataType datatype, int timeout, MPosListeners.UpdateEMVDataByFileListener listener);

    /**
     * Returning form of updateEMVDataByFile; datatype selects AID, PUBLICKEY or BLACKLIST.
     */
    public abstract boolean updateEMVDataByFileSync(String filePath, MPosListeners.EMVDataType datatype, int timeout);


    /**********************
     * 通用功能部分
     ********************/
    public abstract byte[] getResponseData();

    /**
     * Keyed variant of getResponseData. Each String key maps to raw bytes.
     */
    public abstract Hashtable<String, byte[]> getResponseDataTable();

    /**
     * 获取错误码
     */
    public abstract int getErrCode();

    /**
     * 获取错误信息
     */
    public abstract String getErrMsg();


    /**
     * 功能描述 ：向设备发送APDU命令
     *
     * @param sendData APDU命令
     * @param timeout  超时时间
     * @return APDU响应
     */

    public abstract byte[] sendApduSync(final byte[] sendData, final int timeout);


    /**
     * Async form of sendApduSync. The APDU response arrives in SendApduListener.onSucc.
     */
    public abstract void sendApdu(final byte[] sendData, final int timeout, final MPosListeners.SendApduListener listener);

    /**
     * 下电IC卡
     *
     * @param timeout 超时时间（秒）
     */

    public abstract boolean powerOffIccSync(final int timeout);


    /**
     * Async form of powerOffIccSync; timeout is in seconds.
     */
    public abstract void powerOffIcc(final int timeout, final MPosListeners.PowerOffIccListener listener);

    /**
     * 上电IC卡
     *
     * @param timeout 超时时间（秒）
     */
    public abstract boolean powerOnIccSync(final int timeout);


    /**
     * Async form of powerOnIccSync; timeout is in seconds.
     */
    public abstract void powerOnIcc(final int timeout, MPosListeners.PowerOnIccListener listener);

    /**
     * 复位设备
     *
     * @param timeout 超时时间（秒）
     */
    public abstract boolean resetDeviceSync(final int timeout);


    /**
     * Async form of resetDeviceSync; timeout is in seconds.
     */
    public abstract void resetDevice(final int timeout, MPosListeners.ResetDeviceListener listener);

    /**
     * 获取当前状态的电量信息
     *
     * @param timeout 超时时间（秒）
     * @listener listener函数回调数据描述：正在充电--0，需要充电--1，低电量--2，正常电量--3，高电量--4，满电量--5，获取电量失败--其它
     */
    public abstract MPosListeners.DeviceElectricity getDeviceElectricitySync(final int timeout);


    /**
     * The doc codes follow DeviceElectricity declaration order. For example, code 3 is
     * NORMAL_BATTERY and 5 is FULL_BATTERY. Any other code corresponds to GET_ELECTRICITY_FAIL.
     */
    public abstract void getDeviceElectricity(final int timeout, MPosListeners.GetDeviceElectricityListener listener);


    /**
     * 获取硬件信息
     *
     * @param timeout 超时时间（秒）
     */
    public abstract DeviceInfo getDeviceInfoSync(final int timeout);


    /**
     * Async form of getDeviceInfoSync.
     */
    public abstract void getDeviceInfo(final int timeout, MPosListeners.GetDeviceInfoListener listener);

    /**
     * 更新固件
     */
    public abstract void  updateFirmware(String firmWearPath, MPosListeners.UpdateFileListener listener);

    /**
     *更新字库
     */
    public abstract void updateFont(String fontsPath,MPosListeners.UpdateFileListener listener);

    /**
     * 更新证书
     */
    public abstract void updateCert(String certPath, MPosListeners.UpdateFileListener listener);
    


    /**
     * No payload: success is reported through a no-argument onSucc.
     */
    public abstract void connectionTest(final int timeout, MPosListeners.ConnectionTestListener listener);

    /**
     * Returning form of connectionTest.
     */
    public abstract boolean connectionTestSync(final int timeout);


    /**********************
     * 安全部分
     ********************/
    /**
     * 下载密钥接口
     *
     * @param keyType     desede、dek 或 sm4
     * @param keyData     密钥值
     * @param keyCheck    密钥校验值（3个字节）
     * @param keyIndex    密钥索引（1-20）
     * @param masterIndex 主密钥索引（1-20），特殊说明，两种情况为0：1、DES明文密钥下载  2、一次下载密钥且密钥使用通用密钥加密 3、SM4明文密钥下载
     * @param timeout     超时时间
     */
    public abstract boolean loadKeySync(final byte keyType, final byte[] keyData, final byte[] keyCheck, final byte keyIndex, final byte masterIndex, int timeout);


    /**
     * Same rules as loadKeySync. keyIndex is 1-20. masterIndex is 1-20, or 0 for plaintext DES or
     * SM4 keys and for keys encrypted with the common key. keyCheck is 3 bytes.
     */
    public abstract void loadKey(final byte keyType, final byte[] keyData, final byte[] keyCheck, final byte keyIndex, final byte masterIndex, final int timeout, MPosListeners.LoadKeyListener listener);


    /**
     * 使用PIN密钥加解密数据
     *
     * @param data    要进行运算的数据
     * @param keyUsed 使用何种密钥（0：主密钥 1：工作密钥 2：PIN密钥）
     * @param dataLen 数据长度（4～8KB）
     * @param keyDex  密钥索引，1~20
     */
    public abstract byte[] calcDESSync(final byte[] data, final int keyUsed, final byte dataLen, final int keyDex);


    /**
     * Async form of calcDESSync. keyUsed 0, 1 and 2 select the master, working and PIN key.
     */
    public abstract void calcDES(final byte[] data, final int keyUsed, final byte dataLen, final int keyDex, MPosListeners.CalcDESListener listener);


    /**
     * 计算MAC
     *
     * @param data     用于计算 MAC 的报文
     * @param keyIndex 密钥索引，1~20
     * @param keyUsed  使用何种密钥（0：MAC通用密钥 1：MAC工作密钥）
     */
    public abstract byte[] computeMACSync(final byte[] data, final int keyIndex, final int keyUsed);


    /**
     * Async form of computeMACSync. keyIndex is 1-20; keyUsed 0 selects the MAC common key and 1
     * the MAC working key.
     */
    public abstract void computeMAC(final byte[] data, final int keyIndex, final int keyUsed, MPosListeners.ComputeMACListener listener);

    /**
     * 获取随机数
     *
     * @param datalen 随机数长度，最多256字节
     */
    public abstract void getRandomData(final int datalen, MPosListeners.GetRandomDataListener listener);

    /**
     * Returning form of getRandomData; datalen is at most 256 bytes.
     */
    public abstract byte[] getRandomDataSync(final int datalen);

    /**
     * 身份认证
     *
     * @param reqDetails 身份认证的请求数据
     * @param timeout    超时时间（秒）
     * @return 返回值说明：认证通过返回true，认证失败返回false
     */
    public abstract boolean authenticateDeviceSync(byte[] reqDetails, int timeout);


    /**
     * Async form of authenticateDeviceSync; timeout is in seconds.
     */
    public abstract void authenticateDevice(byte[] reqDetails, int timeout, MPosListeners.AuthenticateDeviceListener listener);


    /**
     * 获取PIN密文
     *
     * @param indexUsed 使用何种密钥计算PIN密文，此数据为密钥索引，0表示不加密直接返回.
     * @param timeout   超时时间（秒）
     */
    public abstract byte[] getPinSync(final int indexUsed, final int timeout);


    /**
     * Async form of getPinSync. indexUsed 0 returns the PIN without encryption.
     */
    public abstract void getPin(final int indexUsed, final int timeout, MPosListeners.GetPinListener listener);

    /**
     * 获取PIN明文
     *
     * @param timeout 超时时间（秒）
     */
    public abstract String getPinPlainSync(final int timeout);


    /**
     * Async form of getPinPlainSync. The PIN arrives as a String.
     */
    public abstract void getPinPlain(final int timeout, MPosListeners.GetPinPlainListener listener);

    /**
     * 获取磁道信息
     *
     * @param needEncry 是否加密
     * @param timeout   超时时间（秒）
     */
    public abstract Track getTrackSync(final boolean needEncry, final int trackIndex, final int timeout);


    /**
     * Async form of getTrackSync. The result is a Track object.
     */
    public abstract void getTrack(final boolean needEncry, final int trackIndex, final int timeout, MPosListeners.GetTrackListener listener);

    /**
     * 获取卡号
     *
     * @param needEncry 是否需要加密，true:加密  false:不加密
     * @param timeout   超时时间（秒）
     */
    public abstract String getCardNumberSync(final boolean needEncry, final int timeout);


    /**
     * Async form of getCardNumberSync. needEncry true requests the encrypted number.
     */
    public abstract void getCardNumber(final boolean needEncry, final int timeout, MPosListeners.GetCardNumberListener listener);

    /**
     * 清除冲正（撤销）信息
     *
     * @param timeout 超时时间（秒）
     */
    public abstract boolean clearVoidInfoSync(final int timeout);


    /**
     * Async form of clearVoidInfoSync.
     */
    public abstract void clearVoidInfo(final int timeout, final MPosListeners.ClearVoidInfoListener listener);

    /**
     * 保存冲正（撤销）信息
     *
     * @param timeout 超时时间（秒）
     */
    public abstract boolean saveVoidInfoSync(final int timeout);


    /**
     * Async form of saveVoidInfoSync.
     */
    public abstract void saveVoidInfo(final int timeout, final MPosListeners.SaveVoidInfoListener listener);

    /**
     * 获取冲正（撤销）信息
     *
     * @param timeout 超时时间
     */
    public abstract byte[] getVoidInfoSync(final int timeout);


    /**
     * Async form of getVoidInfoSync. The stored data arrives as bytes.
     */
    public abstract void getVoidInfo(final int timeout, final MPosListeners.GetVoidInfoListener listener);

    /**
     * 配置DOL
     *
     * @param type DOL类型
     */

    public abstract void configDOL(final MPosListeners.DOLType type, final byte[] allData, final int ontinueData, final MPosListeners.ConfigDOLListener listener);


    /**
     * Returning form of configDOL. Here the continuation argument is an int, while the update
     * calls take a boolean.
     */
    public abstract boolean configDOLSync(final MPosListeners.DOLType type, final byte[] allData, final int ontinueData);


    /**
     * 寻卡
     *
     * @param timeout 超时时间（秒）
     */
    public abstract void waitingCard(final byte cardType, final int timeout, MPosListeners.WaitingCardListener listener);

    /**
     * Returns a single CardType. The cardType byte may combine several types, as described for
     * saleSync.
     */
    public abstract MPosListeners.CardType waitingCardSync(final byte cardType, final int timeout);


    /**
     * 发起EMV交易
     *
     * @param cardType    交易类型（只有接触和非接触有交易）
     * @param amount      交易金额
     * @param transaction 交易类型
     * @param date        交易日期
     * @param timeout     超时时间
     */
    public abstract void startEMVTrade(byte cardType, long amount, long transaction, final Date date, final boolean isforce, int timeout, MPosListeners.StartEMVTradeListener listener);

    /**
     * Returning form of startEMVTrade with an explicit transaction argument.
     */
    public abstract StartEMVTradeResult startEMVTradeSync(byte cardType, long amount, long transaction, final Date date, final boolean isforce, int timeout);


    /**
     * Overload without the transaction argument.
     */
    public abstract void startEMVTrade(byte cardType, long amount, final Date date, final boolean isforce, int timeout, MPosListeners.StartEMVTradeListener listener);

    /**
     * Returning form of the overload without transaction.
     */
    public abstract StartEMVTradeResult startEMVTradeSync(byte cardType, long amount, final Date date, final boolean isforce, int timeout);


    /**
     * EMV继续交易
     *
     * @param option 具体参考枚举类
     */

    public abstract void EMVContinueTrade(final int option, MPosListeners.EMVContinueTradeListener listener);

    /**
     * option is an int that the doc ties to an enum. EMVContinueTradeOption declares no explicit
     * values, so nothing here fixes which int each constant maps to.
     */
    public abstract EMVContinueTradeResult EMVContinueTradeSync(final int option);

    /**
     * 完成EMV交易
     *
     * @param resContent     交易内容
     * @param nIAD           设备和发卡行认证信息
     * @param scriptResult   脚本处理结果
     * @param trustStateCode 交易状态信息
     * @param cfmResult      持卡人认证结果
     * @param timeout        超时时间（秒）
     */
    public abstract void EMVComplete(byte[] resContent, byte[] nIAD, final byte[] scriptResult, byte[] trustStateCode, byte[] cfmResult, final int timeout, MPosListeners.EMVCompleteListener listener);


    /**
     * Returning form of EMVComplete with the same five byte arrays and timeout.
     */
    public abstract EMVCompleteResult EMVCompleteSync(byte[] resContent, byte[] nIAD, final byte[] scriptResult, byte[] trustStateCode, byte[] cfmResult, final int timeout
    );


    /**
     * Takes no timeout, unlike most device calls. The outcome is one RFCardStartTradeResult
     * constant.
     */
    public abstract void RFCardStartTrade(final long amount, final Date date, final int flowNumber, MPosListeners.RFCardStartTradeListener listener);

    /**
     * Returning form of RFCardStartTrade.
     */
    public abstract MPosListeners.RFCardStartTradeResult RFCardStartTradeSync(final long amount, final Date date, final int flowNumber);


    /**
     * No payload: success is a no-argument onSucc.
     */
    public abstract void TCUpload(int timeout, MPosListeners.TCUploadListener listener);

    /**
     * Returning form of TCUpload.
     */
    public abstract boolean TCUploadSync(int timeout);


    /**
     * 数据上传接口
     */
    public abstract void offlineUpload(int timeout, MPosListeners.OfflineUploadListener listener);

    /**
     * Returning form of offlineUpload.
     */
    public abstract boolean offlineUploadSync(final int timeout);

    /**
     * 电子签名上传
     */
    public abstract void elecSignUpload(int timeout, MPosListeners.ElecSignUploadListener listener);

    /**
     * Returning form of elecSignUpload.
     */
    public abstract boolean elecSignUploadSync(int timeout);

    /**
     * 再次确认
     */
    public abstract void reconfirm(String data, int timeout, MPosListeners.ReconfirmListener listener);

    /**
     * Returning form of reconfirm.
     */
    public abstract boolean reconfirmSync(String data, int timeout);


    /**
     * 查询密钥信息
     *
     * @param type 密钥类型参见DevKeyId定义
     * @param idx  密钥索引，从1开始，公钥用于国密证书索引
     */
    public abstract void queryKeyInfo(byte type, int idx, byte flag, int timeout, MPosListeners.QueryKeyInfoListener listener);

    /**
     * Returning form of queryKeyInfo. idx starts at 1.
     */
    public abstract byte[] queryKeyInfoSync(byte type, int idx, byte flag, int timeout);


    /**
     * Both keys and values of sendData are Strings. The result comes back as a TransResult, like
     * the transaction calls.
     */
    public abstract void doSelfDefinedCommand(final String cmd_mode, final Hashtable<String, String> sendData, final int timeout, MPosListeners.DoSelfDefinedCommandListener listener);

    /**
     * Returning form of doSelfDefinedCommand.
     */
    public abstract TransResult doSelfDefinedCommandSync(final String cmd_mode, final Hashtable<String, String> sendData, final int timeout);


    /**
     * * 设定设备电话类型
     *
     * @param type    电话类型
     * @param timeout 超时时间（秒）
     */
    public abstract boolean setPhoneTypeSync(byte type, int timeout);


    /**
     * Async form of setPhoneTypeSync; timeout is in seconds.
     */
    public abstract void setPhoneType(byte type, int timeout, MPosListeners.SetPhoneTypeListener listener);


    /**
     * 获取防拆电码
     *
     * @param timeout 小时单位，最大为48
     */
    public abstract void getSafeCode(int timeout, MPosListeners.GetSafeCodeListener listener);

    /**
     * Unlike the other calls, timeout here is in hours, with a maximum of 48.
     */
    public abstract String getSafeCodeSync(final int timeout);


    /**
     * 恢复出厂设置
     *
     * @param timeout 超时时间（秒）
     */
    public abstract void factoryReset(int timeout, MPosListeners.FactoryResetListener listener);

    /**
     * Returning form of factoryReset.
     */
    public abstract boolean factoryResetSync(int timeout);


    /**
     * 设定提示信息
     *
     * @param offset  偏移
     * @param msg     消息内容
     * @param timeout 超时时间（秒）
     */
    public abstract void setDevicePromptMessage(int offset, String msg, int timeout, final MPosListeners.SetDevicePromptMessageListener listener);

    /**
     * Returning form of setDevicePromptMessage; alertMessage takes the place of msg.
     */
    public abstract boolean setDevicePromptMessageSync(int offset, String alertMessage, int timeout);


    /**
     * 获取提示信息
     *
     * @param offset  偏移
     * @param length  长度
     * @param timeout 超时时间（秒）
     */

    public abstract void getDevicePromptMessage(int offset, final int length, MPosListeners.GetDevicePromptMessageListener listener);

    /**
     * The second argument is a timeout here. The async form takes a length in this position and no
     * timeout.
     */
    public abstract String getDevicePromptMessageSync(int offset, int timeout);

    /**
     * 信息显示
     *
     * @param mode    0-一屏显示 2-滚动显示
     * @param msg     提示信息的内容
     * @param timeout 超时时间（秒）
     * @param blank   是否需要空一行（当只有一行内容时，值为0,否则值为非0）
     */

    public abstract void displayText(int mode, final int line, final String msg, final boolean blank, final int timeout, final int tone, MPosListeners.DisplayTextListener listener);


    /**
     * Returning form of displayText. mode 0 shows one screen and 2 scrolls. blank is a boolean,
     * although the doc describes it as 0 or non-0.
     */
    public abstract boolean displayTextSync(int mode, final int line, final String msg, final boolean blank, final int timeout, final int tone);

    /**
     * 蜂鸣器动作
     *
     * @param tone           蜂鸣方式
     * @param delayMillisTTS 响铃延时
     */
    public abstract void beep(int tone, int delayMillisTTS, MPosListeners.BeepListener listener);


    /**
     * Returning form of beep.
     */
    public abstract boolean beepSync(int tone, int delayMillisTTS);


    /**
     * 设置设备序列号
     *
     * @param sn      序列号
     * @param timeout 超时时间（秒）
     */
    public abstract boolean setDeviceSerialNumberSync(String sn, int timeout);

    /**
     * Async form of setDeviceSerialNumberSync.
     */
    public abstract void setDeviceSerialNumber(String sn, int timeout, MPosListeners.SetDeviceSerialNumberListener listener);


    /**
     * 取设备序列号
     *
     * @param timeout 超时时间（秒）
     */


    public abstract void getDeviceSerialNumber(int timeout, MPosListeners.GetDeviceSerialNumberListener listener);

    /**
     * Returning form of getDeviceSerialNumber.
     */
    public abstract String getDeviceSerialNumberSync(final int timeout);

    /**
     * 保存和读取外部数据
     *
     * @param offset  保存位置
     * @param data    保存数据
     * @param timeout 超时时间
     */

    public abstract boolean setDeviceDataSync(final int offset, String data, int timeout);

    /**
     * Async form of setDeviceDataSync. offset is the storage position.
     */
    public abstract void setDeviceData(final int offset, String data, int timeout, MPosListeners.SetDeviceDataListener listener);


    /**
     * 保存和读取外部数据
     *
     * @param offset  保存位置
     * @param length  保存长度
     * @param timeout 超时时间（秒）
     */
    public abstract void getDeviceData(final int offset, final int length, MPosListeners.GetDeviceDataListener listener);

    /**
     * The second argument is a timeout here. The async form takes a length in this position and no
     * timeout.
     */
    public abstract String getDeviceDataSync(final int offset, final int timeout);

    /**
     * USB授权要求
     * 对于USB方式与设备通信的秘钥，如果没有添加设备过滤器，请求权限的目的就是向客户提供授权要求，并由客户确认是否允许这些应用程序来执行这些连接的USB设备上的操作。
     *
     * @param vendorID  厂商ID
     * @param productID 产品ID
     */
    public abstract void openUSBDevice(final String vendorID, final String productID, MPosListeners.USBOpenDeviceListener listener);


    /**
     * Android UsbDevice objects keyed by String.
     */
    public abstract HashMap<String, UsbDevice> getUSBDeviceList();

    /**
     * 获取USB错误信息
     */
    public abstract String getUSBErrorMessage();

    /**
     * 功能描述 ：关闭USB设备
     */
    public abstract void closeDevice(MPosListeners.USBCloseDeviceListener listener);

    /**
     * 更新文件
     *
     * @param file 文件
     */
    public abstract void updateISP(String file, MPosListeners.UpdateFileListener listener);


    /**
     * 获取电子签名特征码
     *
     * @param data    原始数据
     * @param timeout 超时时间（秒）
     */
    public abstract byte[] getElecSignFeatureCodeSync(final byte[] data, final int timeout);

    /**
     * Async form of getElecSignFeatureCodeSync.
     */
    public abstract void getElecSignFeatureCode(final byte[] data, final int timeout, MPosListeners.GetElecSignFeatureCodeListener listener);

    /**
     * 功能描述 ：获取上送状态
     *
     * @param timeout 超时时间（秒）
     */
    public abstract void getUploadState(int timeout, final MPosListeners.GetUploadStateListener listener);

    /**
     * The upload state is a raw byte; no enum is declared for it.
     */
    public abstract byte getUploadStateSync(final int timeout);

}
