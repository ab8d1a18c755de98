/*
 * Finds a USB device by vendor and product ID, gets user permission through a broadcast when it is
 * missing, and claims the first interface whose endpoint scan yields two directional endpoints.
 * usbSend then splits the bytes according to device class, as plain chunks for communication-class
 * devices or as 20-byte headed reports for HID, and bulk-transfers each piece. usbRecv either
 * gathers reads until a frame passes the LRC check or rebuilds HID reports into one payload.
 * openDevice reports the outcome through listener callbacks, while send and receive leave
 * errorCode and errorMessage behind a false or null result. A detach broadcast clears isConnected,
 * which stops later sends and receives until the device is opened again.
 */
package com.welbera.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.welbera.mposInterface.MPosListeners;
import com.welbera.util.LogUtil;
import com.welbera.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class USBManager {
	private Context context;
	/**
	 * The same action string is used for the receiver's IntentFilter and for the PendingIntent, so
	 * the two must stay identical or the permission reply is never delivered.
	 */
	private final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private UsbManager mManager;
	private UsbDeviceConnection mDeviceConnection;
	private UsbInterface mInterface;
	private UsbDevice mDevice;
	private UsbEndpoint mOutEndpoint, mInEndpoint;
	/**
	 * Holds the last failure of usbSend or usbRecv; a successful open resets the code to 0 but
	 * leaves the old message in place.
	 */
	private int errorCode = 0;
	private String errorMessage = "";
	/**
	 * Set true only after an interface is claimed and its endpoints are found; the detach receiver
	 * and closeDevice set it false.
	 */
	private boolean isConnected = false;
	private USBStateReceiver mReceiver;
	
	/**
	 * Compared against String.format("%04X"), so it must be four uppercase hex digits to match.
	 */
	private String deviceVendorId;
	private String deviceProductID;
	private int mDeviceClass;
	private MPosListeners.USBOpenDeviceListener listener;
	
	private enum USBDeviceType {Vi218S, Vi218B, Other};
	private USBDeviceType usbDeviceType;
	
	/**
	 * An HID report is a 3-byte header plus up to 17 payload bytes, 20 bytes in all, and this size
	 * is used for both sending and receiving.
	 */
	private final int DEVICE_PACKAGE_SIZE = 17;
	private final int DATA_HEAD_SIZE = 3;
	private final int VI218SPERPACKAGEMAXLENGTH = 1024;
	
	/**
	 * The application context keeps both broadcast receivers valid beyond any single activity.
	 */
	public USBManager(Context context) {
		this.context = context.getApplicationContext();
		monitorUSBState();
		this.isConnected = false;
	}
	
	private void monitorUSBState() {
		IntentFilter filter = new IntentFilter();
	    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
	    mReceiver = new USBStateReceiver();
	    context.registerReceiver(mReceiver, filter);
	}
	
	private void d(Object s){
		Log.d("USB",s.toString()+"");
	}
	
	public int getErrorCode(){
		return errorCode;
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}
	
	/**
	 * Also initializes mManager as a side effect.
	 */
	public HashMap<String, UsbDevice> getUSBDeviceList(){
		mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		return mManager.getDeviceList();
	}
	
	public void openDevice(String deviceVendorId, String deviceProductID, MPosListeners.USBOpenDeviceListener listener){
		this.listener = listener;
		this.deviceVendorId = deviceVendorId;
		this.deviceProductID = deviceProductID;
		mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devlist = mManager.getDeviceList();
        // An empty or missing list fails at once, before any ID comparison is made.
        if(devlist == null || devlist.size() == 0 ){
        	listener.onFail(62466,"no device found");
        	return;
        }
        Iterator<UsbDevice> deviceIterator = devlist.values().iterator();
        while(deviceIterator.hasNext()){
            UsbDevice device = deviceIterator.next();
            d("Found device: "+String.format("%04X:%04X",
                       device.getVendorId(), device.getProductId()));
            // Sets usbDeviceType from the requested IDs, not from the device found, and usbSend
            // and packSendData later read it.
            defineUSBDevice(deviceVendorId,deviceProductID);
            // A device with vendor 0x1A and product 0x2B formats as "001A:002B", which is why
            // lowercase or short IDs never match.
            if(String.format("%04X:%04X",
                     device.getVendorId(), device.getProductId()).
                     equals(deviceVendorId+":"+deviceProductID)){
                d("Device under: " + device.getDeviceName());

                // Without permission, no listener method is called here; the result arrives later
                // through mPermissionReceiver.
                if (!mManager.hasPermission(device)){
                	d("no permission");
                	context.registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
                	PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                	mManager.requestPermission(device, pi);
                }else{
                	d("has permission");
                	boolean isSucc = setUsbInterface(device);
		        	if(!isSucc){
		        		listener.onFail(62464,"setUsbInterface fail");
		        	}else{
		        		listener.onSucc();
		        		errorCode = 0;
		        		d("Open Sucess");
		        	}
                }
                // Only the first matching device is handled; further devices with the same IDs are
                // ignored.
                return;
            }
        }
        listener.onFail(62465,"not found the device");
	}
	
	/**
	 * Registered for each permission request and unregistered on the first reply, so one
	 * registration serves one request. A granted device whose IDs do not match the requested pair
	 * produces no listener call.
	 */
	private BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_USB_PERMISSION)) {
                USBManager.this.context.unregisterReceiver(this);
                boolean permissionGranted = intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (permissionGranted) {
                	d("usb permission granted");
                    UsbDevice dev = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if(dev!=null){
                        if (String.format("%04X:%04X",
                                dev.getVendorId(), dev.getProductId()).
                                equals(deviceVendorId+":"+deviceProductID)) {
                           d("device toString:"+dev.toString());
                           boolean isSucc = setUsbInterface(dev);
                           if(!isSucc){
 	        	        		listener.onFail(62464,"setUsbInterface fail");
 	        	        	}else{
 	        	        		listener.onSucc();
 	        	        		errorCode = 0;
 	        	        		d("Open Sucess");
 	        	        	}
                          }
                     }else{
                    	 listener.onFail(62466,"no device found");
                     }
                } else{
                	listener.onFail(62467,"permission not granted");
                }
                
            }
        }
    };
	
	/**
	 * Any pair other than the two known ones becomes Other, which skips the size limits in usbSend
	 * and the Vi218S split in packSendData.
	 */
	private void defineUSBDevice(String deviceVendorId, String deviceProductID){
		if(deviceVendorId.equals("15A2") && deviceProductID.equals("0300")){
			usbDeviceType = USBDeviceType.Vi218S;
		}else if(deviceVendorId.equals("1238") && deviceProductID.equals("1011")){
			usbDeviceType = USBDeviceType.Vi218B;
		}else{
			usbDeviceType = USBDeviceType.Other;
		}
		
	}
	
	
	/**
	 * Tears down any earlier connection first, then for each interface opens a new connection and
	 * tries to claim it. The first interface that is claimed and passes setUsbEndpoint is stored
	 * together with its device and connection, and isConnected is set. If no interface passes, the
	 * method returns false and mDeviceConnection stays null.
	 */
	private boolean setUsbInterface(UsbDevice device) {
		boolean result = false;
        if (mDeviceConnection != null) {
        	if (mInterface != null) {
                mDeviceConnection.releaseInterface(mInterface);
                mInterface = null;
            }
        	mDeviceConnection.close();
            mDevice = null;
            mDeviceConnection = null;
        }else{
        	d("mDeviceConnection == null");
        }

        if (device != null) {
        	int interfaceCount = device.getInterfaceCount();
        	d("getInterfaceCount:"+device.getInterfaceCount());
        	if (interfaceCount != 0) {
        		for (int i = 0; i < interfaceCount; i++) {
					d("Interface:"+i);
					UsbInterface intf = device.getInterface(i);
					if (device != null && intf != null ){
						// To communicate with the device, first open the device
						UsbDeviceConnection connection = mManager.openDevice(device);
						if (connection != null)
						{
							d("open succeeded");
							// Claim the interface, forcing other drivers off it
							if (connection.claimInterface(intf, true))
							{
								d("claim interface succeeded");
								mDevice = device;
								mDeviceConnection = connection;
								mInterface = intf;
								boolean isSucc = setUsbEndpoint(mInterface);
								if (isSucc) {
									d("Interface toString:" + mDevice.getInterface(i).toString());
									isConnected = true;
									return true;				
								}
								// An interface without a usable endpoint pair is released and
								// closed so that the next interface can be tried on a fresh
								// connection.
								connection.releaseInterface(intf);
								connection.close();
								mDeviceConnection = null;
								
							}
							else
							{
								LogUtil.logWithInfo("claim interface failed", "e", Thread.currentThread().getStackTrace());
								connection.releaseInterface(intf);
								connection.close();
							}
						}
						else
						{
							LogUtil.logWithInfo("open failed", "e", Thread.currentThread().getStackTrace());
						}
					}
				}
        	}
        }

        return result;
    }
	
	/**
	 * Keeps the last IN and the last OUT endpoint seen and counts every directional endpoint. For
	 * example, IN plus OUT counts 2 and succeeds, while two IN endpoints plus one OUT count 3 and
	 * fail.
	 */
	private boolean setUsbEndpoint(UsbInterface intf) {
		boolean result = false;
		int count = 0;
		
		d("Endpoint count:"+intf.getEndpointCount());
		for (int i = 0; i < intf.getEndpointCount(); i++) {
			d("EP:"+String.format("0x%02X",intf.getEndpoint(i).getAddress()));
			UsbEndpoint endpoint = intf.getEndpoint(i);
			d("dir:"+endpoint.getDirection());
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
				mInEndpoint = endpoint;
				count++;
			} else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				mOutEndpoint = endpoint;
				count++;
			}
		}

		if (count == 2) {
			result = true;
		}

		return result;
    }
	
	/**
	 * Returns true only when every packet transfers in full; the order of the checks decides which
	 * error code a caller sees.
	 */
	public boolean usbSend(byte[] sendData)	{
		boolean result = false;
		if (mDeviceConnection == null) {
			errorCode = 62468;
			errorMessage = "device not connected";
			return result;
		}

		if (mOutEndpoint == null) {
			errorCode = 62469;
			errorMessage = "OutEndPoint null";
			return result;
		}

		if (mInEndpoint == null) {
			errorCode = 62470;
			errorMessage = "InEndPoint null";
			return result;
		}

		if (sendData == null) {
			errorCode =  62471;
			errorMessage = "sendData null";
			return result;
		}
		
		// Vi218S accepts up to 2048 bytes, which two 1024-byte chunks can carry, and Vi218B
		// accepts up to 1024; Other has no limit.
		if(usbDeviceType == USBDeviceType.Vi218S){
			if(sendData.length > 2048){
				errorCode = 62472;
				errorMessage = "data length should be less than 2048";
				return result;
			}
		}else if(usbDeviceType == USBDeviceType.Vi218B){
			if(sendData.length > 1024){
				errorCode = 62472;
				errorMessage = "data length should be less than 1024";
				return result;
			}
		}
		
		if (isConnected) {
			d("length:" + sendData.length + ",sendData:"+Util.BytesToString(sendData));
			ArrayList<byte[]> packedData = packSendData(sendData);
			for (int i = 0; i < packedData.size(); i++) {
				byte[] data = packedData.get(i);
				// Each packet waits up to 1000 ms, and a short transfer stops the loop, so later
				// packets are not sent.
				int transferred = mDeviceConnection.bulkTransfer(mOutEndpoint, data, data.length,1000);
				d("transferred: "+transferred +", "+ data.length);
				
				if (transferred != data.length) {
					errorCode =  62473;
					errorMessage ="send fail:"+transferred;
					return result;
				}
			}
			
			return true;
		}else{
			errorCode =  62484;
			errorMessage = "usb device is not connected";
		}
		
		return result;
	}
	
	/**
	 * Chooses framing by the device class, falling back to the interface class when the device
	 * reports 0, meaning its class is defined per interface.
	 */
	private ArrayList<byte[]> packSendData(byte[] sendData) {
		if (sendData == null) {
			return null;
		}
		
		mDeviceClass = mDevice.getDeviceClass();
		if (mDeviceClass == 0) {
			mDeviceClass = mInterface.getInterfaceClass();
		}

		ArrayList<byte[]> dataList = new ArrayList<byte[]>();

		if (mDeviceClass == UsbConstants.USB_CLASS_COMM) {
			if(usbDeviceType == USBDeviceType.Vi218S){
				// With usbSend capping Vi218S at 2048 bytes, two chunks are enough; for example,
				// 1500 bytes become 1024 plus 476.
				if(sendData.length > VI218SPERPACKAGEMAXLENGTH){
					byte[] data = new byte[VI218SPERPACKAGEMAXLENGTH];
					System.arraycopy(sendData, 0, data, 0, VI218SPERPACKAGEMAXLENGTH);
					dataList.add(data);
					data = new byte[sendData.length - VI218SPERPACKAGEMAXLENGTH];
					System.arraycopy(sendData, VI218SPERPACKAGEMAXLENGTH, data, 0, sendData.length - VI218SPERPACKAGEMAXLENGTH);
					dataList.add(data);
					
				}else{
					dataList.add(sendData);
				}
				
			}else{
				dataList.add(sendData);
			}
		} else if (mDeviceClass == UsbConstants.USB_CLASS_HID) {
			// A short message becomes one 20-byte report with header 0x01, 0x01 and the length,
			// and its payload is zero-padded to 17 bytes.
			if (sendData.length <= DEVICE_PACKAGE_SIZE) {
				byte[] packedData = new byte[DEVICE_PACKAGE_SIZE + DATA_HEAD_SIZE];
				packedData[0] = 0x01;
				packedData[1] = 0x01;
				packedData[2] = Util.getNumLow(sendData.length);
				System.arraycopy(sendData, 0, packedData, DATA_HEAD_SIZE, sendData.length);
				d("packed data:"+Util.BytesToString(packedData));
				dataList.add(packedData);
			} else {
				// Ceiling division: 40 bytes gives (40 + 16) / 17 = 3 reports.
				int packageNumber = (sendData.length + DEVICE_PACKAGE_SIZE - 1) / DEVICE_PACKAGE_SIZE;
				for (int i = 0; i < packageNumber; i++) {
					byte[] packedData = new byte[DEVICE_PACKAGE_SIZE + DATA_HEAD_SIZE];
					int copyLength = 0;
					if (i == packageNumber - 1) {
						// The header is added back here so that subtracting it below leaves the
						// remaining byte count; for 40 bytes at i = 2, 40 - 34 = 6 payload bytes.
						copyLength = sendData.length - i*DEVICE_PACKAGE_SIZE + DATA_HEAD_SIZE;
					} else {
						copyLength = DEVICE_PACKAGE_SIZE + DATA_HEAD_SIZE;
					}

					// Header bytes hold the total report count, the 1-based report index and the
					// payload length, each converted through Util.getNumLow.
					packedData[0] = Util.getNumLow(packageNumber);
					packedData[1] = Util.getNumLow(i+1);
					packedData[2] = Util.getNumLow(copyLength - DATA_HEAD_SIZE);
					System.arraycopy(sendData, i*DEVICE_PACKAGE_SIZE, packedData, DATA_HEAD_SIZE, copyLength - DATA_HEAD_SIZE);
					d("packed data:["+i+"]"+Util.BytesToString(packedData));
					dataList.add(packedData);
				}
			}
		} else { // send whole pack data for unknown device
			d("unknown devie class code:" + mDeviceClass);
			dataList.add(sendData);
		}
		
		return dataList;
	}
	
	/**
	 * The timeout is in seconds, since it is multiplied by 1000 against millisecond clocks; zero
	 * or a negative value fails with 62480.
	 */
	public byte[] usbRecv(int timeout){
		byte[] recvData = null; 
		if (!isConnected) 
		{
			errorCode = 62484;
			errorMessage = "usb device is not connected";
			return recvData;
		}
		
		if (mDeviceConnection == null) {
			errorCode = 62468;
			errorMessage = "device not connected";
			return recvData;
		}

		if (mOutEndpoint == null) {
			errorCode = 62469;
			errorMessage = "OutEndPoint null";
			return recvData;
		}

		if (mInEndpoint == null) {
			errorCode = 62470;
			errorMessage = "InEndPoint null";
			return recvData;
		}
		
		if (timeout > 0) {
			byte[] tempData = null;
			long markedTime = System.currentTimeMillis();
			mDeviceClass = mDevice.getDeviceClass();
			if (mDeviceClass == 0) {
				mDeviceClass = mInterface.getInterfaceClass();
			}
			// The HID branch loops back when a read returns nothing, until the overall deadline
			// passes; the CDC branch always returns within its first pass.
			while(true){
				if(System.currentTimeMillis() - markedTime >= timeout * 1000){
					errorCode = 62481;
					errorMessage = "timeout";
					return null;
				}
				
				if (mDeviceConnection == null) {
					errorCode = 62468;
					errorMessage = "device not connected";
					return null;
				}
				
				if(mDeviceClass!=UsbConstants.USB_CLASS_HID){
					d("cdc receive data");
					byte[] readA = new byte[2048];
					// keep reading until a complete frame with a valid LRC has arrived
					do {
						int len = mDeviceConnection.bulkTransfer(mInEndpoint, readA, readA.length, timeout*1000);
						d("recv len:"+len);
						if(len <= 0){
							errorCode = 62483;
							errorMessage = "receive data fail";
							return null;
						}
						byte[] data = new byte[len];
						System.arraycopy(readA, 0, data, 0, len);
						tempData = Util.concat(tempData, data);
						d("length:"+tempData.length+",receiveData:"+Util.BytesToString(tempData));
					} while(!isReceiveAll(tempData));
					
					if(tempData != null && tempData.length > 0){
						d("recvData:"+Util.BytesToString(tempData));
						return tempData;
					}
					d("no data");
					errorCode = 62483;
					errorMessage = "receive data fail";
					return null;
				}else{
					byte[] readBuf = new byte[1024];
					int len = mDeviceConnection.bulkTransfer(mInEndpoint, readBuf, readBuf.length, timeout*1000);
					if(len > 0){
						LogUtil.logWithInfo("receive:"+Util.BytesToString(readBuf), "e", Thread.currentThread().getStackTrace());
						// The read must hold whole 20-byte reports; for example, 60 bytes means 3
						// reports and 50 bytes is rejected.
						if((len%(DEVICE_PACKAGE_SIZE + DATA_HEAD_SIZE)) != 0){
							errorCode = 62482;
							errorMessage = "data length error";
							return null;
						}
						int packageNumber = len/(DEVICE_PACKAGE_SIZE + DATA_HEAD_SIZE);
						byte[] byteTotal = new byte[1024];
						byte[] parseBuf = new byte[DEVICE_PACKAGE_SIZE + DATA_HEAD_SIZE];
						int pos = 0;
						for(int i = 0; i < packageNumber; i++){
							System.arraycopy(readBuf, i*(DEVICE_PACKAGE_SIZE + DATA_HEAD_SIZE), parseBuf, 0, DEVICE_PACKAGE_SIZE + DATA_HEAD_SIZE);
							// Reports must arrive in order, each carrying the total count and its
							// own 1-based index.
							if(parseBuf[0] == packageNumber && parseBuf[1] == (i + 1)){
								// Java bytes are signed, so a length byte above 127 reads as
								// negative and is rejected by the check below.
								int dataLen = parseBuf[2];
								if(dataLen < 0 || dataLen > DEVICE_PACKAGE_SIZE || pos + dataLen > byteTotal.length){
									errorCode = 62482;
									errorMessage = "data length error";
									return null;
								}
								System.arraycopy(parseBuf, DATA_HEAD_SIZE, byteTotal, pos, dataLen);
								pos += dataLen;
							}else{
								Log.d("datawl", "111111111111111");
								errorCode = 62482;
								errorMessage = "package number error";
								return null;
							}
						}
						
						// Trims the 1024-byte assembly buffer down to the payload bytes actually
						// filled.
						recvData = new byte[pos];
						System.arraycopy(byteTotal, 0, recvData, 0, pos);
						return recvData;
					}
				}
			}
		} else {
			errorCode = 62480;
			errorMessage = "timeout error";
			return recvData;
		}
	}
	
	/**
	 * A frame is complete when it has at least 8 bytes, the byte 0x03 sits second to last, and the
	 * XOR of the slice Util.subbytes takes from index 1 equals the last byte. For example, a slice
	 * of 0x41, 0x03 gives 0x42.
	 */
	public boolean isReceiveAll(byte[] recvData){
		if(recvData == null || recvData.length < 8){
			return false;
		}
		
		if(recvData[recvData.length - 2] != 0X03){
			return false;
		}
		
		byte[] lrcData = Util.subbytes(recvData, 1, recvData.length - 1 - 1);
		byte lrc = 0X00;
		for(int i = 0; i < lrcData.length; i++){
			lrc = (byte) (lrc ^ lrcData[i]);
		}
		
		if(lrc != recvData[recvData.length - 1]){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Clears all connection state and always calls onSucc, including when nothing was open.
	 */
	public void closeDevice(MPosListeners.USBCloseDeviceListener listener){
		d("start close device");
		if (mDeviceConnection != null) {
			if (mInterface != null) {
				mDeviceConnection.releaseInterface(mInterface);
			}

			mDeviceConnection.close();
		}

		mInterface = null;
		mDevice = null;
		mDeviceConnection = null;
		mOutEndpoint = null;
		mInEndpoint = null;
		this.isConnected = false;
		d("close device finish");
		listener.onSucc();
	}
	
	/**
	 * Any detached device clears isConnected, not only the open one; the connection objects stay
	 * until closeDevice runs.
	 */
	private class USBStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.logWithInfo("USBStateReceiver action:"+action, "i", Thread.currentThread().getStackTrace());
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				isConnected = false;
			}
		
		}
	}
	
}
