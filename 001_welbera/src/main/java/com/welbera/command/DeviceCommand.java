/*
 * Drives a card terminal over a BluetoothManager link through one CommandOperation. Each command
 * has a Sync method that checks its arguments, has CommandOperation build the request bytes, runs
 * the exchange with booleanBaseFlow (transBaseFlow for one custom-command form), then reads reply
 * fields by tag string from the manager's response table. Most listener methods start a new thread
 * that calls the matching Sync method and turn a null, false or negative result into onFail and
 * anything else into onSucc; the custom-command wrapper tests errCode instead, and the file-update
 * methods run on the caller's thread. Failures go into the shared errCode and errMsg fields, which
 * the wrappers and getErrCode/getErrMsg read after the call. Length-prefixed reply fields are
 * bound-checked by hasBytes and readFieldLength before copying, and updateFile sends a file as
 * 1000-byte packages in turn, resending on read timeout.
 */
package com.welbera.command;

import android.content.Context;
import android.util.Log;

import com.welbera.bluetooth.BluetoothManager;
import com.welbera.mposInterface.MPosListeners.*;
import com.welbera.transaction.DeviceCapability;
import com.welbera.transaction.DeviceInfo;
import com.welbera.transaction.EMVCompleteResult;
import com.welbera.transaction.EMVContinueTradeResult;
import com.welbera.transaction.OfflineRecord;
import com.welbera.transaction.StartEMVTradeResult;
import com.welbera.transaction.Track;
import com.welbera.transaction.TransResult;
import com.welbera.util.LogUtil;
import com.welbera.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one CommandOperation bound to the same BluetoothManager it keeps itself. Requests go out
 * through that object while replies are read from the manager's response table, so both must point
 * at the same link for any Sync method to see its own reply.
 */
public class DeviceCommand {
    /**
     * Kept only to hand to the CommandOperation constructor; nothing else in this class reads it.
     */
    private Context mContext;
    /**
     * Source of every reply: after a successful exchange, Sync methods call getResponseDataTable()
     * on it, a Hashtable keyed by tag strings such as "107" or "F55" whose values are the raw
     * reply bytes for that tag.
     */
    private BluetoothManager mBTManager;

    /**
     * Builds each request frame and runs the send/receive exchange; after a failed exchange its
     * getErrCode/getErrMsg values are copied into this class's own error fields.
     */
    private CommandOperation commandOperation;

    /**
     * Timeout handed to booleanBaseFlow for every package in updateFile, which takes no timeout
     * from the caller.
     */
    private final int UPDATE_TIMEOUT = 5;

    /**
     * Times a package whose reply timed out is sent again before the update fails.
     */
    private final int UPDATE_RESEND_TIMES = 3;

    /**
     * File bytes carried per package in packFileData; only the last package may be shorter, e.g. a
     * 2500-byte file gives packages of 1000, 1000 and 500 bytes.
     */
    private final int PACKAGE_LENGTH = 1000;
    public BluetoothManager getBluetoothManager() {
        return mBTManager;
    }
    /**
     * Swaps the link for both this object and commandOperation; changing only one would let
     * requests go out on one manager while replies are read from another manager's table.
     */
    public void setBluetoothManager(BluetoothManager mBTManager) {
        this.mBTManager = mBTManager;
        commandOperation.setBluetoothManager(mBTManager);
    }
    /**
     * Passed straight to commandOperation; this class never reads the mode itself.
     */
    public void setDataTransmissionMode(DataTransmissionMode mode){
        commandOperation.setDataTransmissionMode(mode);
    }
    /**
     * CommandOperation is created here with the same context and manager, so the send side and the
     * reply table start on one link.
     */
    public DeviceCommand(Context context, BluetoothManager btManager){
        this.mContext = context;
        this.mBTManager = btManager;

        commandOperation = new CommandOperation(mContext,mBTManager);
    }

    /**
     * Last failure code. Every Sync method writes it when it fails, and
     * doSelfDefinedCommandSync(String, ...) writes it on every call; other successful calls leave
     * it as it was, so after a success it may still hold an older failure. All threads started by
     * the async wrappers read and write this one field.
     */
    private int errCode;
    /**
     * Always written together with errCode, so the two describe the same failure.
     */
    private String errMsg = "";

    /**
     * Returns at once; the result arrives later on a newly started thread, so the listener
     * callbacks never run on the caller's thread.
     */
    public void connectionTest(int timeout,ConnectionTestListener listener){
        connectionTestAsync(timeout,listener);
    }

    /**
     * Blocks until the exchange ends. A timeout of 0 is replaced by 2 before the request is built,
     * so both the frame builder and the wait get 2; negative values pass through unchanged. On
     * failure commandOperation's code and message are copied into the shared fields.
     */
    public boolean connectionTestSync(int timeout){
        if(timeout==0){
            timeout = 2;
        }
        byte[] sendData = commandOperation.getConnectionTestData(timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(!isSucc){
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
            return false;
        }else{
            return true;
        }
    }
    /**
     * errCode and errMsg are read from the instance fields after the Sync call returns; any other
     * call on this object running at the same moment writes those same fields.
     */
    private void connectionTestAsync(final int timeout,final ConnectionTestListener listener){
        new Thread(){
            public void run(){
                boolean isSucc = connectionTestSync(timeout);
                if(!isSucc){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc();
                }
            }
        }.start();
    }

    public void getDeviceInfo(int timeout, GetDeviceInfoListener listener){
        getDeviceInfoAsync(timeout,listener);
    }

    /**
     * Each of tags "100" to "105" that is present fills one string field of DeviceInfo, decoded
     * with the platform default charset; an absent tag leaves its field unset. Only tag "106" lets
     * the call return a DeviceInfo: without it, even after a successful exchange, control falls to
     * the end and null comes back with commandOperation's error values copied.
     */
    public DeviceInfo getDeviceInfoSync(int timeout){
        byte[] sendData = commandOperation.getDeviceInfoData(timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        DeviceInfo deviceInfo = new DeviceInfo();
        if(isSucc){
            Hashtable<String,byte[]> transTable = mBTManager.getResponseDataTable();
            if(transTable.containsKey("100")){
                byte[] deviceSN = transTable.get("100");
                deviceInfo.setDeviceSN(new String(deviceSN));
            }
            if(transTable.containsKey("101")){
                byte[] hardwareSN = transTable.get("101");
                deviceInfo.setHardwareSN(new String(hardwareSN));
            }
            if(transTable.containsKey("102")){
                byte[] deviceSoftVer = transTable.get("102");
                deviceInfo.setDeviceSoftVer(new String(deviceSoftVer));
            }
            if(transTable.containsKey("103")){
                byte[] emvParamVersion = transTable.get("103");
                deviceInfo.setEmvParamVersion(new String(emvParamVersion));
            }
            if(transTable.containsKey("104")){
                byte[] publicKeyVersion = transTable.get("104");
                deviceInfo.setPublicKeyVersion(new String(publicKeyVersion));
            }
            if(transTable.containsKey("105")){
                byte[] blackListVersion = transTable.get("105");
                deviceInfo.setBlackListVersion(new String(blackListVersion));
            }
            if(transTable.containsKey("106")){
                byte[] capability = transTable.get("106");
                // Capability needs at least eight flag bytes, one per feature; a shorter value
                // fails with 0xF207 before any flag is read. Bytes past the eighth are ignored.
                if(capability.length<8) {
                    errCode = 0xF207;
                    errMsg = "device capability data length error";
                    return null;
                }
                DeviceCapability deviceCapability = new DeviceCapability();
                // A flag is false only when its byte is ASCII '0' (0x30); any other byte counts as
                // supported. Example: "10110000" sets audio, USB and magnetic card true and the
                // other five false.
                if(capability[0]!=0x30) {
                    deviceCapability.setSupportAudio(true);
                }else{
                    deviceCapability.setSupportAudio(false);
                }
                if(capability[1]!=0x30) {
                    deviceCapability.setSupportBlueTooth(true);
                }else{
                    deviceCapability.setSupportBlueTooth(false);
                }
                if(capability[2]!=0x30) {
                    deviceCapability.setSupportUSB(true);
                }else{
                    deviceCapability.setSupportUSB(false);
                }
                if(capability[3]!=0x30) {
                    deviceCapability.setSupportMagCard(true);
                }else{
                    deviceCapability.setSupportMagCard(false);
                }
                if(capability[4]!=0x30) {
                    deviceCapability.setSupportICCard(true);
                }else{
                    deviceCapability.setSupportICCard(false);
                }

                if(capability[5]!=0x30) {
                    deviceCapability.setSupportRFCard(true);
                }else{
                    deviceCapability.setSupportRFCard(false);
                }
                if(capability[6]!=0x30) {
                    deviceCapability.setSupportPrint(true);
                }else{
                    deviceCapability.setSupportPrint(false);
                }
                if(capability[7]!=0x30) {
                    deviceCapability.setSupportElecSign(true);
                }else{
                    deviceCapability.setSupportElecSign(false);
                }
                deviceInfo.setCapability(deviceCapability);
                return deviceInfo;
            }
        }
        // Reached when the exchange failed or when tag "106" was absent; in the latter case the
        // copied values are whatever commandOperation holds after its successful flow.
        errCode = commandOperation.getErrCode();
        errMsg = commandOperation.getErrMsg();
        return null;
    }

    /**
     * A null DeviceInfo is the failure signal; any non-null result goes to onSucc.
     */
    private void getDeviceInfoAsync(final int timeout, final GetDeviceInfoListener listener) {
        new Thread(){
            public void run(){
                DeviceInfo deviceInfo = getDeviceInfoSync(timeout);
                if(deviceInfo == null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(deviceInfo);
                }
            }
        }.start();
    }

    public void getDeviceElectricity(int timeout, GetDeviceElectricityListener listener){
        getDeviceElectricityAsync(timeout,listener);
    }

    /**
     * Returns null on every failure path: failed exchange, missing tag "107" (0xF208), or a value
     * that is not a known two-byte code (0xF209).
     */
    public DeviceElectricity getDeviceElectricitySync(int timeout){
        DeviceElectricity deviceElectricity = null;
        byte[] sendData = commandOperation.getDeviceElectricityData(timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc){
            Hashtable<String,byte[]> transTable = mBTManager.getResponseDataTable();
            if(transTable.containsKey("107")){
                byte[] electricity = transTable.get("107");
                // A value of any length other than two is reported as an unknown level (0xF209),
                // not as a missing tag.
                if(electricity.length!=2){
                    errCode = 0xF209;
                    errMsg = "unknown device electricity";
                }else{
                    // Both bytes are ASCII digits: "00" maps to IS_CHARGING and so on up to "06"
                    // for GET_ELECTRICITY_FAIL; bytes 0x30 0x33, for example, give NORMAL_BATTERY.
                    // Any other pair, including one whose first byte is not '0', sets 0xF209 and
                    // leaves the result null.
                    if(electricity[0]==0x30 && electricity[1]==0x30){
                        deviceElectricity = DeviceElectricity.IS_CHARGING;
                    }else if(electricity[0]==0x30 && electricity[1]==0x31){
                        deviceElectricity = DeviceElectricity.NEED_CHARGE;
                    }else if(electricity[0]==0x30 && electricity[1]==0x32){
                        deviceElectricity = DeviceElectricity.LOW_BATTERY;
                    }else if(electricity[0]==0x30 && electricity[1]==0x33){
                        deviceElectricity = DeviceElectricity.NORMAL_BATTERY;
                    }else if(electricity[0]==0x30 && electricity[1]==0x34){
                        deviceElectricity = DeviceElectricity.HIGH_BATTERY;
                    }else if(electricity[0]==0x30 && electricity[1]==0x35){
                        deviceElectricity = DeviceElectricity.FULL_BATTERY;
                    }else if(electricity[0]==0x30 && electricity[1]==0x36){
                        deviceElectricity = DeviceElectricity.GET_ELECTRICITY_FAIL;
                    }else{
                        errCode = 0xF209;
                        errMsg = "unknown device electricity";
                    }
                }
            }else{
                errCode = 0xF208;
                errMsg = "no device electricity tag";
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }

        return deviceElectricity;
    }

    private void getDeviceElectricityAsync(final int timeout, final GetDeviceElectricityListener listener) {
        new Thread(){
            public void run(){
                DeviceElectricity deviceElectricity = getDeviceElectricitySync(timeout);
                if(deviceElectricity == null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(deviceElectricity);
                }
            }
        }.start();
    }

    public void resetDevice(int timeout, ResetDeviceListener listener){
        resetDeviceAsync(timeout,listener);
    }

    /**
     * Uses commandOperation's reset flag as a busy marker: if it is already set, the call fails
     * with 0xF252 and nothing is sent. Otherwise the flag is raised for the length of the exchange
     * and lowered again whichever way it ends, so a failed reset does not leave it set.
     */
    public boolean resetDeviceSync(int timeout){
        byte[] sendData = commandOperation.getResetDeviceData(timeout);

        boolean isSucc = false;
        if(commandOperation.getResetFlag()){
            errCode = 0xF252;
            errMsg = "communication is busy";
        }else{
            commandOperation.setResetFlag(true);
            isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
            if(!isSucc){
                commandOperation.setResetFlag(false);
                errCode = commandOperation.getErrCode();
                errMsg = commandOperation.getErrMsg();
            }else{
                commandOperation.setResetFlag(false);
            }
        }
        return isSucc;
    }

    private void resetDeviceAsync(final int timeout, final ResetDeviceListener listener) {
        new Thread(){
            public void run(){
                boolean isSucc = resetDeviceSync(timeout);
                if(!isSucc){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc();
                }
            }
        }.start();
    }

    public void powerOnIcc(int timeout, PowerOnIccListener listener){
        powerOnIccAsync(timeout,listener);
    }

    /**
     * No reply tag is read; success is judged only by the boolean from booleanBaseFlow.
     */
    public boolean powerOnIccSync(int timeout){
        byte[] sendData = commandOperation.getPowerOnIccData(timeout);

        boolean isSucc = false;
        isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(!isSucc){
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }
        return isSucc;
    }

    private void powerOnIccAsync(final int timeout, final PowerOnIccListener listener) {
        new Thread(){
            public void run(){
                boolean isSucc = powerOnIccSync(timeout);
                if(!isSucc){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc();
                }
            }
        }.start();
    }

    public void powerOffIcc(int timeout, PowerOffIccListener listener){
        powerOffIccAsync(timeout,listener);
    }

    /**
     * Same shape as powerOnIccSync with the power-off frame; again only the exchange's boolean
     * matters.
     */
    public boolean powerOffIccSync(int timeout){
        byte[] sendData = commandOperation.getPowerOffIccData(timeout);

        boolean isSucc = false;
        isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(!isSucc){
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }
        return isSucc;
    }

    private void powerOffIccAsync(final int timeout, final PowerOffIccListener listener) {
        new Thread(){
            public void run(){
                boolean isSucc = powerOffIccSync(timeout);
                if(!isSucc){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc();
                }
            }
        }.start();
    }

    public void sendApdu(byte[] apdu,int timeout, SendApduListener listener){
        sendApduAsync(apdu,timeout,listener);
    }

    /**
     * The APDU is handed to commandOperation as given; on success the card's reply is returned as
     * the raw bytes of tag "421", and a missing tag gives 0xF210 with null.
     */
    public byte[] sendApduSync(byte[] apdu,int timeout){
        byte[] retData = null;

        byte[] sendData = commandOperation.getSendApduData(apdu,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc){
            Hashtable<String,byte[]> transTable = mBTManager.getResponseDataTable();
            if(transTable.containsKey("421")){
                retData = transTable.get("421");
            }else{
                errCode = 0xF210;
                errMsg = "no apdu tag";
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }

        return retData;
    }

    private void sendApduAsync(final byte[] apdu,final int timeout, final SendApduListener listener) {
        new Thread(){
            public void run(){
                byte[] retData = sendApduSync(apdu,timeout);
                if(retData == null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(retData);
                }
            }
        }.start();
    }

    public void displayText(final int row,final int col,final String text,final boolean isClearScreen,final int displayTime,final int timeout,final DisplayTextListener listener){
        displayTextAsync(row,col,text,isClearScreen,displayTime,timeout,listener);
    }

    /**
     * Checks run in a fixed order and the first that fails decides the error: negative row,
     * negative column, null text, displayTime of 0 or less, timeout of 0 or less, then displayTime
     * greater than timeout. Equal values pass: displayTime 5 with timeout 5 is sent, while 6 with
     * 5 fails with 0xF238. Nothing is sent until every check passes.
     */
    public boolean displayTextSync(int row,int col,String text,boolean isClearScreen,int displayTime,int timeout){
        if(row<0){
            errCode = 0xF234;
            errMsg = "cow error";
            return false;
        }
        if(col<0){
            errCode = 0xF235;
            errMsg = "column error";
            return false;
        }
        if(text==null){
            errCode = 0xF236;
            errMsg = "display text null";
            return false;
        }
        if(displayTime<=0){
            errCode = 0xF246;
            errMsg = "display time error";
            return false;
        }
        if(timeout<=0){
            errCode = 0xF105;
            errMsg = "timeout error";
            return false;
        }
        if(displayTime>timeout){
            errCode = 0xF238;
            errMsg = "the value of the timeout should larger than the value of the display time";
            return false;
        }
        byte[] sendData = commandOperation.getDisplayTextData(row,col,text,isClearScreen,displayTime,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(!isSucc){
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }
        return isSucc;
    }

    private void displayTextAsync(final int row,final int col,final String text,final boolean isClearScreen,
                                      final int displayTime,final int timeout,final DisplayTextListener listener) {
        new Thread(){
            public void run(){
                boolean isSucc = displayTextSync(row,col,text,isClearScreen,displayTime,timeout);
                if(!isSucc){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc();
                }
            }
        }.start();
    }

    public void beep(final int time,final int timeout,final BeepListener listener){
        beepAsync(time,timeout,listener);
    }

    /**
     * Unlike displayTextSync, the beep time must be strictly below the timeout: time 3 with
     * timeout 3 fails with 0xF239, time 2 with timeout 3 is sent. Every early return sets isSucc
     * to false before returning it.
     */
    public boolean beepSync(int time,int timeout){
        boolean isSucc = true;
        if(time<=0){
            isSucc = false;
            errCode = 0xF246;
            errMsg = "beep time error";
            return isSucc;
        }
        if(timeout<=0){
            isSucc = false;
            errCode = 0xF105;
            errMsg = "timeout error";
            return isSucc;
        }
        if(time>=timeout){
            isSucc = false;
            errCode = 0xF239;
            errMsg = "the value of the timeout should larger than the value of the beep time";
            return isSucc;
        }

        byte[] sendData = commandOperation.getBeepData(time,timeout);
        isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(!isSucc){
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }

        return isSucc;
    }

    private void beepAsync(final int time, final int timeout, final BeepListener listener) {
        new Thread(){
            public void run(){
                boolean isSucc = beepSync(time,timeout);
                if(!isSucc){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc();
                }
            }
        }.start();
    }

    public void getRandomData(int timeout,GetRandomDataListener listener){
        getRandomDataAsync(timeout,listener);
    }

    /**
     * Returns the raw bytes of tag "201" with no conversion; their length is whatever the device
     * sent. A missing tag gives 0xF211.
     */
    public byte[] getRandomDataSync(int timeout){
        byte[] retData = null;

        byte[] sendData = commandOperation.getRandomData(timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc){
            Hashtable<String,byte[]> transTable = mBTManager.getResponseDataTable();
            if(transTable.containsKey("201")){
                retData = transTable.get("201");
            }else{
                errCode = 0xF211;
                errMsg = "no random data tag";
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }

        return retData;
    }

    private void getRandomDataAsync(final int timeout, final GetRandomDataListener listener) {
        new Thread(){
            public void run(){
                byte[] retData = getRandomDataSync(timeout);
                if(retData == null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(retData);
                }
            }
        }.start();
    }

    public void authenticateDevice(final byte[] data,final int timeout, final AuthenticateDeviceListener listener){
        authenticateDeviceAsync(data,timeout,listener);
    }

    /**
     * data goes to the request builder with no check in this method; the outcome is only the
     * exchange's boolean, and no reply tag is read.
     */
    public boolean authenticateDeviceSync(byte[] data,int timeout){
        byte[] sendData = commandOperation.getAuthenticateDeviceData(data,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(!isSucc){
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }
        return isSucc;
    }

    private void authenticateDeviceAsync(final byte[] data, final int timeout, final AuthenticateDeviceListener listener) {
        new Thread(){
            public void run(){
                boolean isSucc = authenticateDeviceSync(data,timeout);
                if(!isSucc){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc();
                }
            }
        }.start();
    }

    public void configDOL(final DOLType dolType,final byte[] DOL,final int timeout,final ConfigDOLListener listener){
        configDOLAsync(dolType,DOL,timeout,listener);
    }

    /**
     * Sends the DOL for the given DOLType as given and reads no reply tag; success means only that
     * booleanBaseFlow returned true.
     */
    public boolean configDOLSync(DOLType type,byte[] DOL,int timeout){
        byte[] sendData = commandOperation.getConfigDOLData(type,DOL,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(!isSucc){
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }

        return isSucc;
    }

    private void configDOLAsync(final DOLType dolType,final byte[] DOL, final int timeout, final ConfigDOLListener listener) {
        new Thread(){
            public void run(){
                boolean isSucc = configDOLSync(dolType,DOL,timeout);
                if(!isSucc){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc();
                }
            }
        }.start();
    }

    public void waitingCard(final byte waitCardType,final int timeout, final WaitingCardListener listener){
        waitingCardAsync(waitCardType,timeout,listener);
    }

    /**
     * Maps the first byte of tag "202" to a CardType: 0x31 magnetic, 0x32 input, 0x34 IC, 0x38 RF.
     * Any other byte gives 0xF213 and a missing tag 0xF212; every failure path returns null, which
     * the async wrapper treats as failure.
     */
    public CardType waitingCardSync(byte waitCardType,int timeout){
        CardType cardType = null;
        byte[] sendData = commandOperation.getWaitingCardData(waitCardType,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc){
            Hashtable<String,byte[]> transTable = mBTManager.getResponseDataTable();
            if(transTable.containsKey("202")){
                byte[] bCardType = transTable.get("202");
                if(bCardType[0]==0x31){
                    cardType = CardType.MAGNETIC_CARD;
                }else if(bCardType[0]==0x34){
                    cardType = CardType.IC_CARD;
                }else if(bCardType[0]==0x38){
                    cardType = CardType.RF_CARD;
                }else if(bCardType[0]==0x32){
                    cardType = CardType.INPUT_CARD;
                }else{
                    errCode = 0xF213;
                    errMsg = "unknown card type";
                }

            }else{
                errCode = 0xF212;
                errMsg = "no card type tag";
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }

        return cardType;
    }

    private void waitingCardAsync(final byte waitCardType,final int timeout, final WaitingCardListener listener) {
        new Thread(){
            public void run(){
                CardType cardType = waitingCardSync(waitCardType,timeout);
                if(cardType == null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(cardType);
                }
            }
        }.start();
    }

    public void startEMVTrade(byte transactionType, long amount, Date time, boolean isForceOnline, int timeout, StartEMVTradeListener listener){
        startEMVTradeAsync(transactionType,amount,time,isForceOnline,timeout,listener);
    }

    /**
     * A negative amount fails with 0xF233 before any I/O; zero is allowed. This overload is
     * lenient: the result object exists as soon as the exchange succeeds, tag "205" and a zero
     * total length are both optional, and the other tags are copied when present. Only a truncated
     * "205" value or a failed exchange returns null.
     */
    public StartEMVTradeResult startEMVTradeSync(byte transactionType, long amount, Date time, boolean isForceOnline, int timeout){
        StartEMVTradeResult startEMVTradeResult;

        if(amount<0){
            errCode = 0xF233;
            errMsg = "amount error";
            return null;
        }
        byte[] sendData = commandOperation.getStartEMVTradeData(transactionType,amount,time,isForceOnline,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc){
            Hashtable<String,byte[]> transTable = mBTManager.getResponseDataTable();
            startEMVTradeResult = new StartEMVTradeResult();
            if(transTable.containsKey("205")){
                byte[] result = transTable.get("205");
                // Layout of tag "205": two length bytes for the whole value, then four fields,
                // each two length bytes followed by that many data bytes; the fourth field is the
                // PAN.
                int index = 0;
                // The two-byte total length must be present before it is read; a value of one byte
                // or less fails with 0xF217.
                if(!hasBytes(result,index,2)){
                    errCode = 0xF217;
                    errMsg = "emv process result error";
                    return null;
                }
                int totallLength = Util.hexByteStrigToInt(result,index);
                index+=2;
                int aLength = 0;
                // The total length is only tested for zero; it does not bound the field walk,
                // which relies on readFieldLength to stay inside the array.
                if(totallLength!=0){
                    // skip the length-prefixed fields that precede the PAN
                    for(int field = 0; field < 4; field++){
                        // readFieldLength gives -1 if the two header bytes or the data they
                        // announce run past the array, so the copy below stays in range. Trace
                        // with field lengths 0, 2, 0, 4: index moves to 4, 8 and 10, the PAN is
                        // copied from 12, and index ends at 16.
                        aLength = readFieldLength(result,index);
                        if(aLength<0){
                            errCode = 0xF217;
                            errMsg = "emv process result error";
                            return null;
                        }
                        index+=2;
                        if(field < 3){
                            if(aLength!=0){
                                index += aLength;
                            }
                        }else if(aLength!=0){
                            // PAN bytes are decoded with the platform default charset; a
                            // zero-length fourth field leaves the PAN unset.
                            byte[] bPan = new byte[aLength];
                            System.arraycopy(result,index,bPan,0,aLength);
                            startEMVTradeResult.setPan(new String(bPan));
                            index+=aLength;
                        }
                    }
                }
            }
            // These tags are stored as raw bytes with no length or format check; only tag "227" is
            // turned into a String.
            if(transTable.containsKey("202")){
                startEMVTradeResult.cardType = transTable.get("202");
            }
            if(transTable.containsKey("208")){
                startEMVTradeResult.trackData = transTable.get("208");
            }
            if(transTable.containsKey("204")){
                startEMVTradeResult.field55 = transTable.get("204");
            }
            if(transTable.containsKey("224")){
                startEMVTradeResult.effectiveTime = transTable.get("224");
            }
            if(transTable.containsKey("225")){
                startEMVTradeResult.sequenceNumber = transTable.get("225");
            }
            if(transTable.containsKey("226")){
                startEMVTradeResult.serviceCode = transTable.get("226");
            }
            if(transTable.containsKey("210")){
                startEMVTradeResult.pin = transTable.get("210");
            }
            if(transTable.containsKey("223")){
                startEMVTradeResult.ownerName = transTable.get("223");
            }
            if(transTable.containsKey("227")){
                byte[] appLabel = transTable.get("227");
                if(appLabel!=null){
                    startEMVTradeResult.applicationLabel = new String(appLabel);
                }
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
            return null;
        }

        return startEMVTradeResult;
    }

    private void startEMVTradeAsync(final byte transactionType,final long amount,final Date time,final boolean isForceOnline,final int timeout, final StartEMVTradeListener listener) {
        new Thread(){
            public void run(){
                StartEMVTradeResult startEMVTradeResult = startEMVTradeSync(transactionType,amount,time,isForceOnline,timeout);
                if(startEMVTradeResult == null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(startEMVTradeResult);
                }
            }
        }.start();
    }
    /**
     * Overload that also sends otherAmount; its Sync method is stricter than the one without
     * otherAmount.
     */
    public void startEMVTrade(byte transactionType, long amount, long otherAmount, Date time, boolean isForceOnline, int timeout, StartEMVTradeListener listener){
        startEMVTradeAsync(transactionType,amount,otherAmount,time,isForceOnline,timeout,listener);
    }

    /**
     * Stricter than the overload without otherAmount: tag "205" must be present (else 0xF216) and
     * its total length non-zero (else 0xF217). Only the PAN is filled; card type, track, field 55
     * and the other tags read by the first overload are not copied here. otherAmount has no range
     * check in this method.
     */
    public StartEMVTradeResult startEMVTradeSync(byte transactionType, long amount, long otherAmount, Date time, boolean isForceOnline, int timeout){
        StartEMVTradeResult startEMVTradeResult = null;

        if(amount<0){
            errCode = 0xF233;
            errMsg = "amount error";
            return null;
        }
        byte[] sendData = commandOperation.getStartEMVTradeData(transactionType,amount,otherAmount,time,isForceOnline,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc){
            Hashtable<String,byte[]> transTable = mBTManager.getResponseDataTable();
            if(transTable.containsKey("205")){
                byte[] result = transTable.get("205");
                int index = 0;
                if(!hasBytes(result,index,2)){
                    errCode = 0xF217;
                    errMsg = "emv process result error";
                    return null;
                }
                int totallLength = Util.hexByteStrigToInt(result,index);
                index+=2;
                // The result object is made only after the header check, so every early return
                // above and below yields null.
                startEMVTradeResult = new StartEMVTradeResult();
                int aLength = 0;
                if(totallLength!=0){
                    // skip the length-prefixed fields that precede the PAN
                    for(int field = 0; field < 4; field++){
                        aLength = readFieldLength(result,index);
                        if(aLength<0){
                            errCode = 0xF217;
                            errMsg = "emv process result error";
                            return null;
                        }
                        index+=2;
                        if(field < 3){
                            if(aLength!=0){
                                index += aLength;
                            }
                        }else if(aLength!=0){
                            byte[] bPan = new byte[aLength];
                            System.arraycopy(result,index,bPan,0,aLength);
                            startEMVTradeResult.setPan(new String(bPan));
                            index+=aLength;
                        }
                    }
                }else{
                    // A zero total length, which the other overload accepts, is an error here.
                    errCode = 0xF217;
                    errMsg = "emv process result error";
                    return null;
                }
            }else{
                errCode = 0xF216;
                errMsg = "no emv process result tag";
                return null;
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
            return null;
        }

        return startEMVTradeResult;
    }
    private void startEMVTradeAsync(final byte transactionType,final long amount,final long otherAmount,final Date time,final boolean isForceOnline,final int timeout, final StartEMVTradeListener listener) {
        new Thread(){
            public void run(){
                StartEMVTradeResult startEMVTradeResult = startEMVTradeSync(transactionType,amount,otherAmount,time,isForceOnline,timeout);
                if(startEMVTradeResult == null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(startEMVTradeResult);
                }
            }
        }.start();
    }
    public void EMVContinueTrade(int timeout, EMVContinueTradeListener listener){
        EMVContinueTradeAsync(timeout,listener);
    }

    /**
     * Needs both tag "206" and tag "204"; either one missing gives 0xF218 and null. The first byte
     * of "206" picks the option: '0' approve, '1' denial, '2' online request, '3' IC fall back;
     * any other byte gives 0xF219.
     */
    public EMVContinueTradeResult EMVContinueTradeSync(int timeout){
        EMVContinueTradeResult result;
        byte[] sendData = commandOperation.getEMVContinueTradeData(timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc){
            Hashtable<String,byte[]> transTable = mBTManager.getResponseDataTable();
            result = new EMVContinueTradeResult();
            if(transTable.containsKey("206")) {
                byte[] bResult = transTable.get("206");
                if (bResult[0] == 0x30) {
                    result.setOption(EMVContinueTradeOption.APPROVE);
                } else if (bResult[0] == 0x31) {
                    result.setOption(EMVContinueTradeOption.DENIAL);
                } else if (bResult[0] == 0x32) {
                    result.setOption(EMVContinueTradeOption.ONLINE_REQUEST);
                } else if (bResult[0] == 0x33) {
                    result.setOption(EMVContinueTradeOption.IC_FALL_BACK);
                } else {
                    errCode = 0xF219;
                    errMsg = "emv continue trade result error";
                    return null;
                }
                if(transTable.containsKey("204")) {
                    byte[] bDOL = transTable.get("204");
                    // Tag "204" arrives as text; it is decoded with the default charset and passed
                    // through Util.StringToBytes before being stored as the DOL.
                    result.setDOL(Util.StringToBytes(new String(bDOL)));
                    // The PIN from tag "210" is read only inside the "204" branch and stored as
                    // raw bytes; its absence is not an error.
                    if(transTable.containsKey("210")) {
                        byte[] pin = transTable.get("210");
                        result.setPin(pin);
                    }
                }else{
                    errCode = 0xF218;
                    errMsg = "no emv continue trade result tag";
                    return null;
                }
            }else{
                errCode = 0xF218;
                errMsg = "no emv continue trade result tag";
                return null;
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
            return null;
        }
        return result;
    }

    private void EMVContinueTradeAsync(final int timeout, final EMVContinueTradeListener listener) {
        new Thread(){
            public void run(){
                EMVContinueTradeResult tradeResult = EMVContinueTradeSync(timeout);
                if(tradeResult == null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(tradeResult);
                }
            }
        }.start();
    }

    public void EMVComplete(final byte[] authorizationCode,final byte[] authorizationRespCode,
                            final byte[] issuerAuthentication,final byte[] script71,final byte[] script72,final int timeout,final EMVCompleteListener listener){
        EMVCompleteAsync(authorizationCode,authorizationRespCode,issuerAuthentication,script71,script72,timeout,listener);
    }

    /**
     * The caller's authorization and script fields go into the request; reply tag "207" carries a
     * result byte, a length and an optional response DOL. A missing tag gives 0xF220; an unknown
     * result byte or a DOL that does not fit gives 0xF221.
     */
    public EMVCompleteResult EMVCompleteSync(byte[] authorizationCode, byte[] authorizationRespCode, byte[] issuerAuthentication, byte[] script71, byte[] script72, int timeout){
        EMVCompleteResult result;
        byte[] sendData = commandOperation.getEMVCompleteData(authorizationCode,authorizationRespCode,issuerAuthentication,script71,script72,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc){
            Hashtable<String,byte[]> transTable = mBTManager.getResponseDataTable();
            if(transTable.containsKey("207")){
                byte[] bResult = transTable.get("207");
                result = new EMVCompleteResult();
                // Result byte mapping here is 0x31 approve, 0x30 denial, 0x32 IC trade failed,
                // unlike EMVContinueTradeSync, where 0x30 means approve.
                if(bResult[0]==0x31){
                    result.setAC(AC.AC_APPROVE);
                }else if(bResult[0]==0x30){
                    result.setAC(AC.AC_DENIAL);
                }else if(bResult[0]==0x32){
                    result.setAC(AC.IC_TRADE_FAILED);
                }else{
                    errCode = 0xF221;
                    errMsg = "emv complete result error";
                    return null;
                }
                int len = 0;
                // The length is read from byte 1 onward; any exception from Util.hexByteStrigToInt
                // is printed and leaves len at 0, so the result comes back without a response DOL
                // instead of failing.
                try {
                    len = Util.hexByteStrigToInt(bResult,1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(len != 0) {
                    // The DOL starts at offset 3 and must fit whole: with a 10-byte value, len 7
                    // uses offsets 3 to 9 and passes, while len 8 fails with 0xF221.
                    if(!hasBytes(bResult,3,len)){
                        errCode = 0xF221;
                        errMsg = "emv complete result error";
                        return null;
                    }
                    byte[] DOL = new byte[len];
                    System.arraycopy(bResult, 3, DOL, 0, len);
                    result.setResponseDOL(DOL);
                }
            }else{
                errCode = 0xF220;
                errMsg = "no emv complete result tag";
                return null;
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
            return null;
        }

        return result;
    }

    private void EMVCompleteAsync(final byte[] authorizationCode, final byte[] authorizationRespCode, final byte[] issuerAuthentication, final byte[] script71,
                                      final byte[] script72, final int timeout, final EMVCompleteListener listener) {
        new Thread(){
            public void run(){
                EMVCompleteResult result = EMVCompleteSync(authorizationCode,authorizationRespCode,issuerAuthentication,script71,script72,timeout);
                if(result == null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(result);
                }
            }
        }.start();
    }

    public void RFCardStartTrade(long amount,Date time,int timeout,RFCardStartTradeListener listener){
        RFCardStartTradeAsync(amount,time,timeout,listener);
    }

    /**
     * A negative amount fails with 0xF233 before any I/O. Reply tag "438" must be exactly two
     * bytes; they are decoded as text and passed through Util.StringToBytes, and only the first
     * resulting byte is examined.
     */
    public RFCardStartTradeResult RFCardStartTradeSync(long amount,Date time,int timeout){
        RFCardStartTradeResult result;
        if(amount<0){
            errCode = 0xF233;
            errMsg = "amount error";
            return null;
        }
        byte[] sendData = commandOperation.getRFCardStartTradeData(amount,time,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc) {
            Hashtable<String, byte[]> transTable = mBTManager.getResponseDataTable();
            if (transTable.containsKey("438")) {
                byte[] bResult = transTable.get("438");
                if (bResult.length != 2) {
                    errCode = 0xF230;
                    errMsg = "rf card start trade result error";
                    return null;
                }
                String sResult = new String(bResult);
                byte[] bRet = Util.StringToBytes(sResult);
                // Mapping of that byte: 0x00 offline approve, 0x01 offline refuse, 0x02 turn
                // online, 0x03 offline flow full, 0x04 trade failed; any other value gives 0xF230.
                if (bRet[0] == 0x00) {
                    result = RFCardStartTradeResult.OFFLINE_APPROVE;
                } else if (bRet[0] == 0x01) {
                    result = RFCardStartTradeResult.OFFLINE_REFUSE;
                } else if (bRet[0] == 0x02) {
                    result = RFCardStartTradeResult.TURN_ONLINE;
                } else if (bRet[0] == 0x03) {
                    result = RFCardStartTradeResult.OFFLINE_FLOW_FULL;
                } else if (bRet[0] == 0x04) {
                    result = RFCardStartTradeResult.RFCARD_TRADE_FAILED;
                } else {
                    errCode = 0xF230;
                    errMsg = "rf card start trade result error";
                    return null;
                }
            } else {
                errCode = 0xF229;
                errMsg = "no rf card start trade result tag";
                return null;
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
            return null;
        }
        return result;
    }

    private void RFCardStartTradeAsync(final long amount,final Date time,final int timeout,final RFCardStartTradeListener listener){
        new Thread(){
            public void run(){
                RFCardStartTradeResult result = RFCardStartTradeSync(amount,time,timeout);
                if(result == null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(result);
                }
            }
        }.start();
    }

    public void getOfflineRecordNumber(int timeout, GetOfflineRecordNumberListener listener){
        getOfflineRecordNumberAsync(timeout,listener);
    }

    /**
     * Returns -1 on every failure path, which is why the async wrapper tests for a negative value
     * instead of null. Tag "439" must be exactly two bytes (else 0xF232).
     */
    public int getOfflineRecordNumberSync(int timeout){
        int iRet = -1;

        byte[] sendData = commandOperation.getOfflineRecordNumberData(timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc) {
            Hashtable<String, byte[]> transTable = mBTManager.getResponseDataTable();
            if (transTable.containsKey("439")) {
                byte[] result = transTable.get("439");
                if(result.length != 2){
                    errCode = 0xF232;
                    errMsg = "offline record number error";
                    return iRet;
                }
                // Each byte has '0' subtracted and the first is weighted by 16: "12" gives 1*16+2
                // = 18, "20" gives 32. The sum has no range check, so other bytes give other
                // values, possibly negative, which the async wrapper then reports as a failure.
                iRet = (result[0]-0x30)*16+(result[1]-0x30);
            } else {
                errCode = 0xF231;
                errMsg = "no offline record number tag";
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }

        return iRet;
    }

    /**
     * Negative, not null, marks failure here, matching the -1 returned by
     * getOfflineRecordNumberSync.
     */
    private void getOfflineRecordNumberAsync(final int timeout,final GetOfflineRecordNumberListener listener){
        new Thread(){
            public void run(){
                int iRet = getOfflineRecordNumberSync(timeout);
                if(iRet<0){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(iRet);
                }
            }
        }.start();
    }

    public void readAOfflineRecord(int index,int timeout,ReadAOfflineRecordListener listener){
        readAOfflineRecordAsync(index,timeout,listener);
    }

    /**
     * Record indexes start at 1: zero or a negative index fails with 0xF247 before any I/O. After
     * a successful exchange an OfflineRecord always comes back; each missing tag is only logged
     * and leaves its field unset, so a reply with none of the tags gives an empty record.
     */
    public OfflineRecord readAOfflineRecordSync(int index,int timeout){
        OfflineRecord iRet;
        if(index<=0){
            errCode = 0xF247;
            errMsg = "index error";
            return null;
        }
        byte[] sendData = commandOperation.getReadAOfflineRecordData(index,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc) {
            Hashtable<String, byte[]> transTable = mBTManager.getResponseDataTable();
            iRet = new OfflineRecord();
            if (transTable.containsKey("441")) {
                byte[] data = transTable.get("441");
                // Tag "441" holds the flow data as text, turned into bytes through
                // Util.StringToBytes.
                String sData = new String(data);
                byte[] bData = Util.StringToBytes(sData);
                iRet.setFlowData(bData);
            }else{
                LogUtil.logWithInfo("no tag 441","i",Thread.currentThread().getStackTrace());
            }
            if (transTable.containsKey("004")) {
                byte[] data = transTable.get("004");
                try {
                    // The amount is decoded as GBK, while card number, date and time below use the
                    // platform default charset; if GBK is unsupported the amount stays unset and
                    // the record is still returned.
                    String sData = new String(data,"GBK");
                    iRet.setAmount(sData);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }else{
                LogUtil.logWithInfo("no tag 004","i",Thread.currentThread().getStackTrace());
            }
            if (transTable.containsKey("002")) {
                byte[] data = transTable.get("002");
                iRet.setCardNumber(new String(data));
            }else{
                LogUtil.logWithInfo("no tag 002","i",Thread.currentThread().getStackTrace());
            }
            if (transTable.containsKey("012")) {
                byte[] data = transTable.get("012");
                iRet.setDate(new String(data));
            }else{
                LogUtil.logWithInfo("no tag 012","i",Thread.currentThread().getStackTrace());
            }
            if (transTable.containsKey("013")) {
                byte[] data = transTable.get("013");
                iRet.setTime(new String(data));
            }else{
                LogUtil.logWithInfo("no tag 013","i",Thread.currentThread().getStackTrace());
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
            return null;
        }

        return iRet;
    }

    private void readAOfflineRecordAsync(final int index,final int timeout,final ReadAOfflineRecordListener listener){
        new Thread(){
            public void run(){
                OfflineRecord iRet = readAOfflineRecordSync(index,timeout);
                if(iRet==null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(iRet);
                }
            }
        }.start();
    }

    public void deleteAOfflineRecord(int index,int timeout,DeleteAOfflineRecordListener listener){
        deleteAOfflineRecordAsync(index,timeout,listener);
    }

    /**
     * Same 1-based index rule and 0xF247 code as readAOfflineRecordSync; success is only the
     * exchange's boolean.
     */
    public boolean deleteAOfflineRecordSync(int index,int timeout){
        boolean isSucc;
        if(index<=0){
            errCode = 0xF247;
            errMsg = "index error";
            return false;
        }
        byte[] sendData = commandOperation.getDeleteAOfflineRecordData(index,timeout);
        isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(!isSucc){
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }
        return isSucc;
    }

    private void deleteAOfflineRecordAsync(final int index,final int timeout,final DeleteAOfflineRecordListener listener){
        new Thread(){
            public void run(){
                boolean isSucc = deleteAOfflineRecordSync(index,timeout);
                if(!isSucc){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc();
                }
            }
        }.start();
    }

    public void getCardNumber(final boolean isForceSwipe,final int timeout, final GetCardNumberListener listener){
        getCardNumberAsync(isForceSwipe,timeout,listener);
    }

    /**
     * isForceSwipe only goes into the request. The card number is tag "002" decoded with the
     * default charset; a decoding exception sets 0xF227 and a missing tag 0xF222. Null is the
     * failure signal for the async wrapper.
     */
    public String getCardNumberSync(boolean isForceSwipe, int timeout){
        String cardNumber = null;
        byte[] sendData = commandOperation.getCardNumberData(isForceSwipe,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc) {
            Hashtable<String, byte[]> transTable = mBTManager.getResponseDataTable();
            if (transTable.containsKey("002")) {
                byte[] bCardNumber = transTable.get("002");
                try{
                    cardNumber = new String(bCardNumber);
                }catch(Exception e){
                    e.printStackTrace();
                    errCode = 0xF227;
                    errMsg = "card number data error";
                }
            } else {
                errCode = 0xF222;
                errMsg = "no card number tag";
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }

        return cardNumber;
    }

    private void getCardNumberAsync(final boolean isForceSwipe, final int timeout, final GetCardNumberListener listener){
        new Thread(){
            public void run(){
                String cardNumber = getCardNumberSync(isForceSwipe,timeout);
                if(cardNumber==null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(cardNumber);
                }
            }
        }.start();
    }

    public void getTrack(final boolean isEncrypted,final int keyID,final int timeout,final GetTrackListener listener){
        getTrackAsync(isEncrypted,keyID,timeout,listener);
    }

    /**
     * Gathers clear tracks from tag "208" and encrypted tracks and card fields from seven other
     * tags. failCount counts sources that are absent or fail to decode; there are eight (tags 208,
     * 218, 220, 221, 222, 223, 224 and 226), so the call fails with 0xF223 only when all eight are
     * missing. A truncated "208" fails at once with the same code.
     */
    public Track getTrackSync(boolean isEncrypted,int keyID, int timeout){
        Track track;

        byte[] sendData = commandOperation.getTrackData(isEncrypted,keyID,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc) {
            Hashtable<String, byte[]> transTable = mBTManager.getResponseDataTable();
            track = new Track();
            int failCount = 0;
            if (transTable.containsKey("208")) {
                byte[] bTrackAll = transTable.get("208");
                // Tag "208" holds track 1, 2 and 3 in order, each as two length bytes plus data; a
                // zero length skips the setter so that track stays unset, and readFieldLength
                // keeps each copy in range.
                int index = 0;
                int length = readFieldLength(bTrackAll,index);
                if(length<0){
                    errCode = 0xF223;
                    errMsg = "track data error";
                    return null;
                }
                index += 2;
                if(length!=0){
                    byte[] bTrack = new byte[length];
                    System.arraycopy(bTrackAll,index,bTrack,0,length);
                    track.setTrack1(bTrack);
                    index += length;
                }
                length = readFieldLength(bTrackAll,index);
                if(length<0){
                    errCode = 0xF223;
                    errMsg = "track data error";
                    return null;
                }
                index += 2;
                if(length!=0){
                    byte[] bTrack = new byte[length];
                    System.arraycopy(bTrackAll,index,bTrack,0,length);
                    track.setTrack2(bTrack);
                    index += length;
                }
                length = readFieldLength(bTrackAll,index);
                if(length<0){
                    errCode = 0xF223;
                    errMsg = "track data error";
                    return null;
                }
                index += 2;
                if(length!=0){
                    byte[] bTrack = new byte[length];
                    System.arraycopy(bTrackAll,index,bTrack,0,length);
                    track.setTrack3(bTrack);
                    index += length;
                }
            } else {
                // A missing "208" adds one to failCount, not three.
                failCount++;
            }

            if (transTable.containsKey("218")) {
                byte[] encryptedTrack = transTable.get("218");
                track.setEncryptedTrack(encryptedTrack);
            }else{
                // Each absent source sets its field to null and adds one to failCount.
                failCount++;
                track.setEncryptedTrack(null);
            }
            if (transTable.containsKey("220")) {
                byte[] encryptedTrack = transTable.get("220");
                track.setEncryptedTrack1(encryptedTrack);
            }else{
                failCount++;
                track.setEncryptedTrack1(null);
            }
            if (transTable.containsKey("221")) {
                byte[] encryptedTrack = transTable.get("221");
                track.setEncryptedTrack2(encryptedTrack);
            }else{
                failCount++;
                track.setEncryptedTrack2(null);
            }
            if (transTable.containsKey("222")) {
                byte[] encryptedTrack = transTable.get("222");
                track.setEncryptedTrack3(encryptedTrack);
            }else{
                failCount++;
                track.setEncryptedTrack3(null);
            }
            if (transTable.containsKey("223")) {
                byte[] ownerName = transTable.get("223");
                try{
                    String sOwnerName = new String(ownerName);
                    track.setOwnerName(sOwnerName);
                }catch(Exception e){
                    failCount++;
                    track.setOwnerName(null);
                }
            }else{
                failCount++;
                track.setOwnerName(null);
            }
            if (transTable.containsKey("224")) {
                byte[] expiryDate = transTable.get("224");
                try{
                    String sExpiryDate = new String(expiryDate);
                    track.setExpiryDate(sExpiryDate);
                }catch(Exception e){
                    failCount++;
                    track.setExpiryDate(null);
                }
            }else{
                failCount++;
                track.setExpiryDate(null);
            }
            if (transTable.containsKey("226")) {
                byte[] bService_code = transTable.get("226");
                try{
                    String sService_code = new String(bService_code);
                    track.setServiceCode(sService_code);
                }catch(Exception e){
                    failCount++;
                    track.setServiceCode(null);
                }
            }else{
                failCount++;
                track.setServiceCode(null);
            }
            // Example: with only tag "218" present failCount reaches 7, so the Track is returned
            // with just the encrypted track set.
            if(failCount>=8){
                errCode = 0xF223;
                errMsg = "no track tag";
                return null;
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
            return null;
        }

        return track;
    }

    private void getTrackAsync(final boolean isEncrypted,final int keyID,final int timeout, final GetTrackListener listener){
        new Thread(){
            public void run(){
                Track track = getTrackSync(isEncrypted,keyID,timeout);
                if(track==null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(track);
                }
            }
        }.start();
    }

    public void getPinPlain(int timeout, GetPinPlainListener listener){
        getPinPlainAsync(timeout,listener);
    }

    /**
     * Returns tag "209" decoded with the default charset; a missing tag gives 0xF224 and null.
     */
    public String getPinPlainSync(int timeout){
        String pin = null;
        byte[] sendData = commandOperation.getPinPlainData(timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc) {
            Hashtable<String, byte[]> transTable = mBTManager.getResponseDataTable();
            if (transTable.containsKey("209")) {
                byte[] bPin = transTable.get("209");
                pin = new String(bPin);
            } else {
                errCode = 0xF224;
                errMsg = "no pin plain tag";
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }
        return pin;
    }

    private void getPinPlainAsync(final int timeout,final GetPinPlainListener listener){
        new Thread(){
            public void run(){
                String pin = getPinPlainSync(timeout);
                if(pin==null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(pin);
                }
            }
        }.start();
    }

    public void getPin(final int keyID,final int timeout,final GetPinListener listener){
        getPinAsync(keyID,timeout,listener);
    }

    /**
     * keyID is used only in the request. Tag "210" arrives as text and is turned into bytes with
     * Util.StringToBytes, unlike computeMACSync, which returns its tag as received.
     */
    public byte[] getPinSync(int keyID,int timeout){
        byte[] retData = null;
        byte[] sendData = commandOperation.getPinData(keyID,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc) {
            Hashtable<String, byte[]> transTable = mBTManager.getResponseDataTable();
            if (transTable.containsKey("210")) {
                byte[] bPin = transTable.get("210");
                retData = Util.StringToBytes(new String(bPin));
            } else {
                errCode = 0xF225;
                errMsg = "no pin tag";
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }
        return retData;
    }

    private void getPinAsync(final int keyID,final int timeout,final GetPinListener listener){
        new Thread(){
            public void run(){
                byte[] retData = getPinSync(keyID,timeout);
                if(retData==null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(retData);
                }
            }
        }.start();
    }

    public void computeMAC(byte[] data,int keyID,int timeout,ComputeMACListener listener){
        computeMACAsync(data,keyID,timeout,listener);
    }

    /**
     * Null data fails with 0xF248 before any I/O; keyID has no check here, unlike calcDESSync. The
     * MAC is tag "211" returned as received; a missing tag gives 0xF226.
     */
    public byte[] computeMACSync(byte[] data,int keyID,int timeout){
        byte[] retData = null;
        if(data==null){
            errCode = 0xF248;
            errMsg = "input data null";
            return retData;
        }
        byte[] sendData = commandOperation.getComputeMACData(data,keyID,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc) {
            Hashtable<String, byte[]> transTable = mBTManager.getResponseDataTable();
            if (transTable.containsKey("211")) {
                byte[] bMAC = transTable.get("211");
                retData = bMAC;
            } else {
                errCode = 0xF226;
                errMsg = "no mac tag";
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }

        return retData;
    }

    private void computeMACAsync(final byte[] data,final int keyID,final int timeout,final ComputeMACListener listener){
        new Thread(){
            public void run(){
                byte[] retData = computeMACSync(data,keyID,timeout);
                if(retData==null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(retData);
                }
            }
        }.start();
    }

    public void calcDES(final byte[] data,final int keyID,final byte mode,final int timeout,final CalcDESListener listener){
        calcDESAsync(data,keyID,mode,timeout,listener);
    }

    /**
     * Null data is checked first (0xF248), then a negative keyID (0xF249); zero is an accepted key
     * id, and mode is passed on without a check. Tag "212" is decoded as text and converted with
     * Util.StringToBytes; a missing tag gives 0xF228.
     */
    public byte[] calcDESSync(byte[] data,int keyID,byte mode,int timeout){
        byte[] retData = null;
        if(data==null){
            errCode = 0xF248;
            errMsg = "input data null";
            return retData;
        }
        if(keyID<0){
            errCode = 0xF249;
            errMsg = "key id error";
            return retData;
        }
        byte[] sendData = commandOperation.getCalcDESData(data,keyID,mode,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc) {
            Hashtable<String, byte[]> transTable = mBTManager.getResponseDataTable();
            if (transTable.containsKey("212")) {
                byte[] bDES = transTable.get("212");
                retData = Util.StringToBytes(new String(bDES));
            } else {
                errCode = 0xF228;
                errMsg = "no des tag";
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }

        return retData;
    }

    private void calcDESAsync(final byte[] data,final int keyID,final byte mode,final int timeout,final CalcDESListener listener){
        new Thread(){
            public void run(){
                byte[] retData = calcDESSync(data,keyID,mode,timeout);
                if(retData==null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(retData);
                }
            }
        }.start();
    }

    public void getDeviceSerialNumber(final int timeout,final GetDeviceSerialNumberListener listener){
        getDeviceSerialNumberAsync(timeout,listener);
    }

    /**
     * Reads tag "902", not the "100" serial that getDeviceInfoSync reads; a missing tag gives
     * 0xF260.
     */
    public String getDeviceSerialNumberSync(int timeout){
        String retData = null;
        byte[] sendData = commandOperation.getDeviceSerialNumberData(timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc) {
            Hashtable<String, byte[]> transTable = mBTManager.getResponseDataTable();
            if (transTable.containsKey("902")) {
                byte[] bSN = transTable.get("902");
                retData = new String(bSN);
            } else {
                errCode = 0xF260;
                errMsg = "no device serial number tag";
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }

        return retData;
    }

    private void getDeviceSerialNumberAsync(final int timeout,final GetDeviceSerialNumberListener listener){
        new Thread(){
            public void run(){
                String retData = getDeviceSerialNumberSync(timeout);
                if(retData==null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(retData);
                }
            }
        }.start();
    }

    public void setDeviceSerialNumber(final String serialNumber,final int timeout,final SetDeviceSerialNumberListener listener){
        setDeviceSerialNumberAsync(serialNumber,timeout,listener);
    }

    /**
     * Null and empty strings both fail with 0xF265 before any I/O; this method sets no length
     * limit or character rule.
     */
    public boolean setDeviceSerialNumberSync(String serialNumber,int timeout){
        boolean isSucc;
        if(serialNumber==null){
            errCode = 0xF265;
            errMsg = "device serial number error";
            return false;
        }else if(serialNumber.length()==0){
            errCode = 0xF265;
            errMsg = "device serial number error";
            return false;
        }

        byte[] sendData = commandOperation.setDeviceSerialNumberData(serialNumber,timeout);
        isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(!isSucc){
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }
        return isSucc;
    }

    private void setDeviceSerialNumberAsync(final String serialNumber,final int timeout,final SetDeviceSerialNumberListener listener){
        new Thread(){
            public void run(){
                boolean isSucc = setDeviceSerialNumberSync(serialNumber,timeout);
                if(!isSucc){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc();
                }
            }
        }.start();
    }

    public void getDeviceData(final int dataIndex,final int timeout,final GetDeviceDataListener listener){
        getDeviceDataAsync(dataIndex,timeout,listener);
    }

    /**
     * dataIndex must be 0 or more (else 0xF266). The value comes from tag "444" decoded as GBK; if
     * that charset is unsupported the exception is only printed and null comes back without this
     * method changing errCode.
     */
    public String getDeviceDataSync(int dataIndex,int timeout){
        String retData = null;
        if(dataIndex<0){
            errCode = 0xF266;
            errMsg = "device data index error";
            return retData;
        }
        byte[] sendData = commandOperation.getDeviceData(dataIndex,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc) {
            Hashtable<String, byte[]> transTable = mBTManager.getResponseDataTable();
            if (transTable.containsKey("444")) {
                byte[] bSN = transTable.get("444");
                try {
                    retData = new String(bSN,"GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                errCode = 0xF262;
                errMsg = "no device data tag";
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }

        return retData;
    }

    private void getDeviceDataAsync(final int dataIndex,final int timeout,final GetDeviceDataListener listener){
        new Thread(){
            public void run(){
                String retData = getDeviceDataSync(dataIndex,timeout);
                if(retData==null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(retData);
                }
            }
        }.start();
    }

    public void setDeviceData(final int dataIndex,final String data,final int timeout,final SetDeviceDataListener listener){
        setDeviceDataAsync(dataIndex,data,timeout,listener);
    }

    /**
     * The index rule matches getDeviceDataSync (0xF266); null or empty data fails with 0xF261.
     * Both checks run before any I/O.
     */
    public boolean setDeviceDataSync(int dataIndex,String data, int timeout){
        boolean isSucc;
        if(dataIndex<0){
            errCode = 0xF266;
            errMsg = "device data index error";
            return false;
        }
        if(data==null){
            errCode = 0xF261;
            errMsg = "device data error";
            return false;
        }else if(data.length()==0){
            errCode = 0xF261;
            errMsg = "device data error";
            return false;
        }

        byte[] sendData = commandOperation.setDeviceData(dataIndex,data,timeout);
        isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(!isSucc){
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }
        return isSucc;
    }

    private void setDeviceDataAsync(final int dataIndex,final String data,final int timeout,final SetDeviceDataListener listener){
        new Thread(){
            public void run(){
                boolean isSucc = setDeviceDataSync(dataIndex,data,timeout);
                if(!isSucc){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc();
                }
            }
        }.start();
    }

    public void getDevicePromptMessage(final int messageIndex,final int timeout,final GetDevicePromptMessageListener listener){
        getDevicePromptMessageAsync(messageIndex,timeout,listener);
    }

    /**
     * Reads the same tag "444" and reports the same 0xF262 as getDeviceDataSync when it is
     * missing; only the index check and its code 0xF267 differ.
     */
    public String getDevicePromptMessageSync(int messageIndex,int timeout){
        String retData = null;
        if(messageIndex<0){
            errCode = 0xF267;
            errMsg = "device prompt message index error";
            return retData;
        }
        byte[] sendData = commandOperation.getDevicePromptMessageData(messageIndex,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc) {
            Hashtable<String, byte[]> transTable = mBTManager.getResponseDataTable();
            if (transTable.containsKey("444")) {
                byte[] bData = transTable.get("444");
                try {
                    retData = new String(bData,"GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                errCode = 0xF262;
                errMsg = "no device data tag";
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }

        return retData;
    }

    private void getDevicePromptMessageAsync(final int messageIndex,final int timeout,final GetDevicePromptMessageListener listener){
        new Thread(){
            public void run(){
                String retData = getDevicePromptMessageSync(messageIndex,timeout);
                if(retData==null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(retData);
                }
            }
        }.start();
    }

    public void setDevicePromptMessage(final int messageIndex,final String message,final int timeout,final SetDevicePromptMessageListener listener){
        setDevicePromptMessageAsync(messageIndex,message,timeout,listener);
    }

    /**
     * A negative index gives 0xF267 and a null or empty message 0xF268; in neither case is
     * anything sent.
     */
    public boolean setDevicePromptMessageSync(int messageIndex,String message,int timeout){
        boolean isSucc;
        if(messageIndex<0){
            errCode = 0xF267;
            errMsg = "device prompt message index error";
            return false;
        }
        if(message==null){
            errCode = 0xF268;
            errMsg = "device prompt message error";
            return false;
        }else if(message.length()==0){
            errCode = 0xF268;
            errMsg = "device prompt message error";
            return false;
        }

        byte[] sendData = commandOperation.setDevicePromptMessageData(messageIndex,message,timeout);
        isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(!isSucc){
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }
        return isSucc;
    }

    private void setDevicePromptMessageAsync(final int messageIndex,final String message,final int timeout,final SetDevicePromptMessageListener listener){
        new Thread(){
            public void run(){
                boolean isSucc = setDevicePromptMessageSync(messageIndex,message,timeout);
                if(!isSucc){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc();
                }
            }
        }.start();
    }

    public void factoryReset(final int timeout,final FactoryResetListener listener){
        factoryResetAsync(timeout,listener);
    }

    /**
     * Unlike resetDeviceSync, no busy flag is read or set; the result is only the exchange's
     * boolean.
     */
    public boolean factoryResetSync(int timeout){
        byte[] sendData = commandOperation.getFactoryResetData(timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(!isSucc){
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }

        return isSucc;
    }

    private void factoryResetAsync(final int timeout, final FactoryResetListener listener) {
        new Thread(){
            public void run(){
                boolean isSucc = factoryResetSync(timeout);
                if(!isSucc){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc();
                }
            }
        }.start();
    }

    public void getSafeCode(final int timeout, final GetSafeCodeListener listener){
        getSafeCodeAsync(timeout,listener);
    }

    /**
     * Returns tag "447" as a default-charset String; a missing tag gives 0xF264.
     */
    public String getSafeCodeSync(int timeout){
        String returnData = null;
        byte[] sendData = commandOperation.getSafeCodeData(timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(isSucc){
            Hashtable<String,byte[]> transTable = mBTManager.getResponseDataTable();
            if(transTable.containsKey("447")){
                byte[] byReturnData = transTable.get("447");
                returnData = new String(byReturnData);
            }else{
                errCode = 0xF264;
                errMsg = "no safe code tag";
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }

        return returnData;
    }

    private void getSafeCodeAsync(final int timeout, final GetSafeCodeListener listener) {
        new Thread(){
            public void run(){
                String returnData = getSafeCodeSync(timeout);
                if(returnData==null){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc(returnData);
                }
            }
        }.start();
    }

    public void setPhoneType(final byte type, final int timeout,final SetPhoneTypeListener listener){
        setPhoneTypeAsync(type,timeout,listener);
    }

    /**
     * type is one raw byte passed to the request builder with no check; no reply tag is read.
     */
    public boolean setPhoneTypeSync(byte type,int timeout){
        byte[] sendData = commandOperation.setPhoneTypeData(type,timeout);
        boolean isSucc = commandOperation.booleanBaseFlow(sendData,timeout);
        if(!isSucc){
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
        }

        return isSucc;
    }

    private void setPhoneTypeAsync(final byte type, final int timeout, final SetPhoneTypeListener listener) {
        new Thread(){
            public void run(){
                boolean isSucc = setPhoneTypeSync(type,timeout);
                if(!isSucc){
                    listener.onFail(errCode, errMsg);
                }else{
                    listener.onSucc();
                }
            }
        }.start();
    }

    /**
     * Listener form of the Hashtable-based custom command; the JSON form below has no listener
     * version.
     */
    public void doSelfDefinedCommand(final String command,final Hashtable<String,String> transData,final int timeout,final DoSelfDefinedCommandListener listener){
        doSelfDefinedCommandAsync(command,transData,timeout,listener);
    }

    /**
     * Uses transBaseFlow, which yields a TransResult, instead of booleanBaseFlow. errCode and
     * errMsg are copied from commandOperation on every call, success included, so the async
     * wrapper can use errCode != 0 as its failure test.
     */
    public TransResult doSelfDefinedCommandSync(String command, Hashtable<String,String> transData, int timeout){
        byte[] sendData = commandOperation.getSelfDefinedCommandData(command,transData,timeout);
        TransResult transResult = commandOperation.transBaseFlow(sendData,timeout);

        errCode = commandOperation.getErrCode();
        errMsg = commandOperation.getErrMsg();
        return transResult;
    }

    private void doSelfDefinedCommandAsync(final String command,final Hashtable<String,String> transData,final int timeout,final DoSelfDefinedCommandListener listener){
        new Thread(){
            public void run(){
                TransResult transResult = doSelfDefinedCommandSync(command,transData,timeout);
                // The failure test reads this object's errCode, but onFail receives the code and
                // message stored in the TransResult itself.
                if(errCode != 0){
                    listener.onFail(transResult.getErrCode(), transResult.getErrMsg());
                }else{
                    listener.onSucc(transResult);
                }
            }
        }.start();
    }

    /**
     * Reads "command" and "path" from the body as required keys (0xF107 and 0xF106 when missing),
     * and "info" (an object) and "8583" (a string of even length) as optional ones. The reply is
     * always a JSONObject: on success "code" is "00" with the echoed fields added, on failure
     * "code" holds the error in hexadecimal and "message" its text.
     */
    public JSONObject doSelfDefinedCommandSync(JSONObject commandBody,int timeout){
        String value = null;
        String command = null;
        try {
            command = commandBody.getString("command");
        } catch (JSONException e) {
            e.printStackTrace();
            errCode = 0xF107;
            errMsg = "command error";

            return toJsonObject(errCode,errMsg);
        }
        // path defaults to the byte '1' and is replaced only by a one-character value: "3" gives
        // '3', while "" or "12" keep '1'. The first byte of that character's default-charset
        // encoding is used. A missing "path" key is an error, not the default.
        byte path = '1';
        try {
            value = commandBody.getString("path");
        } catch (JSONException e) {
            e.printStackTrace();
            errCode = 0xF106;
            errMsg = "path error";
            return toJsonObject(errCode,errMsg);
        }
        if( value!= null && value.length()==1){
            path = value.getBytes()[0];
        }
        JSONObject infoJObject=null;
        try {
            // A "info" value that is not an object is logged and sent as null instead of failing
            // the call.
            if(commandBody.has("info")){
                infoJObject =commandBody.getJSONObject("info");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String value8583 = null;
        // Likewise an unreadable "8583" value is ignored, leaving DE55 as an empty array.
        if(commandBody.has("8583")){
            try {
                value8583 = commandBody.getString("8583");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        byte[] DE55 = new byte[0];

        if(value8583 != null){
            // An odd length fails with 0xF108 before any conversion or I/O.
            if(value8583.length()%2 != 0){
                errCode = 0xF108;
                errMsg = "8583 error";
                return toJsonObject(errCode,errMsg);
            }
            DE55 = Util.StringToBytes(value8583);
        }

        // This builder takes no timeout, unlike the Hashtable form; the timeout is used only for
        // the exchange.
        byte[] data = commandOperation.getSelfDefinedCommandData(command,path,infoJObject,DE55);
        // The whole outgoing frame is logged as text from Util.BytesToString on every call.
        LogUtil.logWithInfo("send:"+Util.BytesToString(data),"e",Thread.currentThread().getStackTrace());
        boolean isSucc = commandOperation.booleanBaseFlow(data,timeout);
        JSONObject response = new JSONObject();
        Log.v("isSuccess",isSucc+"");
        if(isSucc){
            Hashtable<String,byte[]> transTable = mBTManager.getResponseDataTable();
            try {
                // Reply tags "000", "001" and "F55" become "path", "command" and "8583"; "F55"
                // goes through Util.BytesToString while the other two are decoded with the default
                // charset. All other tags go under "info".
                response.put("code","00");
                if(transTable.containsKey("000")){
                    byte[] byPath = transTable.get("000");
                    String path2 = new String(byPath);
                    if(path2!=null){
                        response.put("path",path2);
                    }
                }
                if(transTable.containsKey("001")){
                    byte[] byCommand = transTable.get("001");
                    String result = new String(byCommand);
                    if(result!=null){
                        response.put("command",result);
                    }
                }
                if(transTable.containsKey("F55")){
                    byte[] byValue8583 = transTable.get("F55");
                    String result = Util.BytesToString(byValue8583);
                    if(result!=null){
                        response.put("8583",result);
                    }
                }
                response.put("info",toJsonObject(transTable));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            errCode = commandOperation.getErrCode();
            errMsg = commandOperation.getErrMsg();
            // On failure the whole response is replaced by the code/message pair; no echoed fields
            // are kept.
            response = toJsonObject(errCode,errMsg);
        }
        return response;
    }

    /**
     * The code is written as uppercase hexadecimal with no prefix: 0xF108 becomes "F108".
     */
    private JSONObject toJsonObject(int errCode,String errMsg){
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("code", String.format(Locale.getDefault(), "%X", errCode));
            jsonObject.put("message", errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Skips "000", "001" and "F55", which the caller already put at the top level, and decodes
     * every other value as GBK under its tag name.
     */
    private JSONObject toJsonObject(Hashtable<String,byte[]> transTable){
        JSONObject jsonObject = new JSONObject();
        try {
            Iterator<String> itr = transTable.keySet().iterator();
            while(itr.hasNext()){
                String key = itr.next();
                if("000".equals(key) || "001".equals(key) || "F55".equals(key)){
                    continue;
                }
                byte[] value = transTable.get(key);
                String valueString = null;
                try {
                    valueString = new String(value,"gbk");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                jsonObject.put(key,valueString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Each update helper only fixes the command string handed to updateFile; all four share its
     * packing, timeout and resend logic.
     */
    public void updateFirmware(final String filePath,final UpdateFileListener listener){
        updateFile("1005",filePath,listener);
    }

    public void updateFont(final String filePath, final UpdateFileListener listener){
        updateFile("F053",filePath,listener);
    }
    public void updateCert(final String filePath, final UpdateFileListener listener){
        updateFile("F054",filePath,listener);
    }
    public void updateISP(final String filePath, final UpdateFileListener listener){
        updateFile("F055",filePath,listener);
    }

    /**
     * Runs on the caller's thread, unlike the other listener methods, and blocks until every
     * package is sent or one fails. A file that cannot be read or packed gives onFail(62066,
     * "parse file fail") before any send. Progress is reported before each attempt and speed after
     * each success, as bytes sent and elapsed milliseconds.
     */
    public void updateFile(String command,String filePath,UpdateFileListener listener){
        List<byte[]> packedData = packFileData(command,filePath);
        if(packedData==null) {
            listener.onFail(62066, "parse file fail");
        }else{
            boolean isSucc = true;
            long sendDataLength = 0l;

            long startTime = System.currentTimeMillis();
            int resendTimes = 0;
            int i=0;
            for(i = 0;i<packedData.size();i++){
                LogUtil.logWithInfo("i:"+i+",packageSize:"+packedData.size(),"e",Thread.currentThread().getStackTrace());
                listener.onDownloadProgress(i,packedData.size());
                // The last package is sent only after a 500 ms pause; an interrupt during that
                // pause is printed and the send goes ahead.
                if(i==packedData.size()-1){
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Every package waits UPDATE_TIMEOUT whatever its size.
                isSucc = commandOperation.booleanBaseFlow(packedData.get(i),UPDATE_TIMEOUT);
                if(isSucc){
                    // The resend counter is per package: a success resets it, so each package gets
                    // its own allowance of resends.
                    resendTimes = 0;
                    // sendDataLength sums the lengths of the built frames, not of the file bytes
                    // they carry.
                    sendDataLength += packedData.get(i).length;
                    listener.onDownloadSpeed(sendDataLength,System.currentTimeMillis()-startTime);
                }else{
                    errCode = commandOperation.getErrCode();
                    errMsg = commandOperation.getErrMsg();
                    // a read timeout resends the same package, up to UPDATE_RESEND_TIMES times
                    if(errCode==(int)0xF012 && errMsg.equals("read timeout") && resendTimes++ < UPDATE_RESEND_TIMES){
                        LogUtil.logWithInfo("TMS重发","e",Thread.currentThread().getStackTrace());
                        // Decrementing i makes the loop's i++ land on the same package again.
                        i--;
                    }else{
                        // Any other failure stops at once; the listener gets commandOperation's
                        // code and message, and onDownloadComplete is not called.
                        listener.onFail(errCode, errMsg);
                        return;
                    }
                }
            }
            // An empty package list, as an empty file gives, skips the loop and reports completion
            // without sending anything.
            if(i>=packedData.size()){
                listener.onDownloadComplete();
            }else{
                listener.onFail(1, "Send Incomplete["+i+"/"+packedData.size()+"]");
            }
        }
    }
    /**
     * Returns null for a null path, a file that cannot be opened, or any exception while packing,
     * and updateFile turns that into one onFail call. Package numbers given to getFileData are
     * 1-based alongside the total, e.g. 1 of 3, 2 of 3, 3 of 3.
     */
    private List<byte[]> packFileData(String command,String fileName){
        List<byte[]> returnList;
        if(fileName==null) {
            returnList = null;
        }else{
            returnList = new ArrayList<>();
            try {
                byte[] fileBytes = getBytesFromFile(fileName);
                if(fileBytes==null){
                    returnList = null;
                }else{
                    // Ceiling division: (2500 + 999) / 1000 = 3 packages, and an exact 3000 bytes
                    // also gives (3000 + 999) / 1000 = 3, so no empty trailing package is made.
                    int packageNumber = (fileBytes.length + PACKAGE_LENGTH - 1)/PACKAGE_LENGTH;
                    byte[] data;
                    int packageLength = PACKAGE_LENGTH;
                    LogUtil.logWithInfo("fileBytes.length:"+fileBytes.length+",packageNumber:"+packageNumber,"e",Thread.currentThread().getStackTrace());
                    int count = 0;
                    for(int i = 0;i<packageNumber;i++){
                        if(i==packageNumber-1){
                            // The last package takes the remainder: for 2500 bytes, 2500 - 2*1000
                            // = 500; for 3000 bytes it stays 1000.
                            packageLength = (fileBytes.length - i*PACKAGE_LENGTH);
                        }
                        byte[] needPackData = new byte[packageLength];
                        System.arraycopy(fileBytes,i*PACKAGE_LENGTH,needPackData,0,packageLength);
                        data = commandOperation.getFileData(command, i + 1, packageNumber, needPackData);
                        returnList.add(data);
                        // count sums frame lengths only for the log line below.
                        count+=data.length;
                    }
                    LogUtil.logWithInfo("count:"+count,"e",Thread.currentThread().getStackTrace());
                }
            } catch (Exception e) {
                e.printStackTrace();
                returnList = null;
            }
        }

        return returnList;
    }

    /**
     * Sizes the buffer from available() and fills it with a single read call, returning the buffer
     * as that read left it. If the file cannot be opened the exception is printed and null is
     * returned; an IOException after the buffer exists returns that buffer.
     */
    public byte[] getBytesFromFile(String fileName){
        File file = new File (fileName);
        InputStream in = null;
        byte[] data = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            data = new byte[in.available()];
            in.read(data);
            if (in != null) {
                in.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * True only when buf is non-null and positions index to index+count-1 lie inside it. Comparing
     * count with buf.length - index avoids computing index + count, which could overflow. Example:
     * length 10 and index 8 pass with count 2 and fail with count 3; index 10 with count 0 passes.
     */
    private static boolean hasBytes(byte[] buf, int index, int count){
        return buf != null && index >= 0 && count >= 0 && index <= buf.length && count <= buf.length - index;
    }

    /**
     * Reads a two-byte length at index through Util.hexByteStrigToInt and returns it only if that
     * many data bytes follow the header, otherwise -1. A negative decoded length also gives -1,
     * since hasBytes rejects a negative count. Callers then add 2 for the header and the returned
     * length to their index.
     */
    private static int readFieldLength(byte[] buf, int index){
        if(!hasBytes(buf,index,2)){
            return -1;
        }
        int length = Util.hexByteStrigToInt(buf,index);
        if(!hasBytes(buf,index+2,length)){
            return -1;
        }
        return length;
    }

    /**
     * Lets outside code overwrite the shared error fields; the next failing Sync call replaces
     * them again.
     */
    public void setError(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }
    /**
     * Reports the last recorded failure, which need not come from the latest call, since most
     * successful calls leave the fields unchanged.
     */
    public int getErrCode(){
        return errCode;
    }
    public String getErrMsg(){
        return errMsg;
    }

}
