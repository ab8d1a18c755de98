/*
 * Holds the settings for a server link and hands connect, send, receive and disconnect to one of
 * three transports, picked by the communication mode: HttpComm for Http, SSLComm for Https and
 * SocketComm for Socket. The setters check values and store them in fields. connect reads those
 * fields, builds a fresh transport object and sets the connected flag only when that transport's
 * connect succeeds. Send and receive check the mode and that flag before passing the call on, so
 * setCommunicationMode and connect must come first. Failures return false or null and leave a
 * message in errMsg, which stays until the next failure and is read through getNetErrMsg.
 */
package com.welbera.communication;

import android.content.Context;
import android.content.res.AssetManager;

import com.welbera.mposInterface.MPosListeners;
import com.welbera.util.LogUtil;
import com.welbera.util.Util;

import java.io.IOException;

//通讯类
public class CommunicationManager {
    private String ip = "";//ip地址
    private int port = 0;//端口
    private String URI = "";//URI
    /**
     * Timeout in seconds as HttpComm reads it; it stays 0 unless setTimeOut gets a positive value,
     * and HttpComm then falls back to 5000 ms.
     */
    private int timeOut = 0;//超时
    private MPosListeners.CommunicationMode mode;//通讯模式
    private String errMsg = "";//错误信息
    /**
     * Set only after a transport's connect succeeds and cleared at the start of disconnect; send
     * and both receive methods refuse to work while it is false.
     */
    private boolean isConnected = false;//是否连接
    private Context mContext;//上下文环境
    private HttpComm httpComm = null;//http通讯
    /**
     * Passed to HttpComm, where the reply status must equal it for recv to return a body; the
     * default 0 matches no ordinary status such as 200, so Http callers set it before connect.
     */
    private int successResponseCode = 0;//成功应答码

    private SSLComm sslComm = null;//ssl通讯
    /**
     * Default passwords, store types and protocol that are handed to SSLComm on each Https connect
     * unless the setters below replace them.
     */
    private String clientKetPassword = "123456";
    private String clientTrustPassword = "123456";
    private String keyStoreInstance = "BKS";
    private String trustStoreInstance = "BKS";
    private String agreement = "TLS";
    /**
     * Empty until setBKSFileName finds the asset; an empty value makes an Https connect fail.
     */
    private String bksFileName = "";//BKS文件名

    private SocketComm socketComm = null;//socket通讯

    public CommunicationManager(Context context) {
        mContext = context;
    }

    //IP检验
    public boolean ipCheck(String ip) {
        if (ip == null || ip.isEmpty()) {
            errMsg = "ip地址为空";
            return false;
        }
        String regex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
        if (ip.matches(regex)) {
            return true;
        } else {
            errMsg = "ip地址不合法";
            return false;
        }
    }

    //设置服务器IP
    public boolean setServerIP(String ip) {
        if (ipCheck(ip)) {
            this.ip = ip;
            return true;
        } else {
            LogUtil.logWithInfo("ip地址不合法", "e", Thread.currentThread().getStackTrace());
            errMsg = "ip地址不合法";
            return false;
        }
    }

    //获取服务器IP
    public String getServerIP() {
        return ip;
    }

    //设置服务器端口
    public boolean setServerPort(int port) {
        // Port 0 is accepted here, but connect treats port 0 as not set, so a usable port is
        // 1-65535.
        if (port < 0 || port > 65535) {//对端口的简单合法判断
            LogUtil.logWithInfo("端口不合法", "e", Thread.currentThread().getStackTrace());
            errMsg = "端口不合法";
            return false;
        }
        this.port = port;
        return true;
    }

    //获取服务器端口
    public int getServerPort() {
        return port;
    }

    //设置服务器URI（http通讯模式）
    public boolean setServerURI(String URI) {
        // Stored without checks; Http connect rejects it only when empty, and a malformed URI
        // fails later inside HttpComm.connect.
        this.URI = URI;
        return true;
    }

    //获取服务器URI（http通讯模式）
    public String getServerURI() {
        return URI;
    }

    //设置超时
    public boolean setTimeOut(int timeout) {
        //超时时间检验
        if (timeout <= 0) {
            errMsg = "超时时间错误";
            return false;
        } else {
            // The value is stored as is; HttpComm multiplies it by 1000, so 30 becomes a 30000 ms
            // connect timeout.
            this.timeOut = timeout;
            return true;
        }
    }

    //设置通讯模式
    public void setCommunicationMode(MPosListeners.CommunicationMode mode) {
        // The mode is read again on every send, receive and disconnect, so it must stay the one
        // that was used for connect.
        this.mode = mode;
    }

    //设置SSL密钥库类型
    public boolean setSSLKeyStoreInstance(String name) {
        if (name == null) {
            errMsg = "名称为空";
            return false;
        }
        keyStoreInstance = name;
        return true;
    }

    //设置SSL信任库类型
    public boolean setSSLTrustStoreInstance(String name) {
        if (name == null) {
            errMsg = "名称错误";
            return false;
        }
        trustStoreInstance = name;
        return true;
    }

    //设置客户端密钥库密码
    public boolean setClientKetPassword(String password) {
        if (password == null) {
            errMsg = "密码为空";
            return false;
        }
        clientKetPassword = password;
        return true;
    }

    //设置客户端信任库密码
    public boolean setClientTrustPassword(String password) {
        if (password == null) {
            errMsg = "密码为空";
            return false;
        }
        clientTrustPassword = password;
        return true;
    }

    //设置SSL协议
    public boolean settSSLAgreement(String protocol) {
        if (protocol == null) {
            errMsg = "协议为空";
            return false;
        }
        agreement = protocol;
        return true;
    }

    //设置bks文件名
    public boolean setBKSFileName(String fileName) {
        if (fileName == null) {
            errMsg = "名称为空";
            return false;
        } else {
            // Opening the asset only checks that the file exists among the app's assets; the name
            // is stored only when the open succeeds, and SSLComm is later given the name, not the
            // stream.
            AssetManager as = mContext.getResources().getAssets();
            try {
                as.open(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                errMsg = "未找到文件";
                return false;
            }
            bksFileName = fileName;
            return true;
        }
    }

    //设置成功应答码
    public boolean setSuccessResponseCode(int code) {
        // Negative codes are rejected; 0 passes but is the same as the default.
        if (code < 0) {
            errMsg = "参数错误";
            return false;
        }
        successResponseCode = code;
        return true;
    }

    //连接
    public boolean connect() {
        // Each call builds a new transport object for the current mode from the stored settings
        // and replaces any earlier one. The required settings are checked first, so a missing one
        // fails before any network work starts.
        try {
            if (mode == null) {//通讯模式未设置
                LogUtil.logWithInfo("通讯模式未设置", "e", Thread.currentThread().getStackTrace());
                errMsg = "通讯模式未设置";
                return false;
            } else if (mode == MPosListeners.CommunicationMode.Http) {//http类型
                if (URI.isEmpty()) {
                    LogUtil.logWithInfo("未设置URI", "e", Thread.currentThread().getStackTrace());
                    errMsg = "未设置URI";
                    return false;
                }
                // HttpComm.connect only prepares a POST request, so a true result here does not
                // prove the server is reachable; that only shows at send or receive.
                httpComm = new HttpComm();
                httpComm.setURL(URI);
                httpComm.setTimeOut(timeOut);
                httpComm.setSuccessResponseCode(successResponseCode);
                if (httpComm.connect()) {
                    isConnected = true;
                    return true;
                } else {
                    errMsg = httpComm.getErrMsg();
                    return false;
                }
            } else if (mode == MPosListeners.CommunicationMode.Https) {
                // Https needs an IP, a non-zero port and a certificate file name; the URI is not
                // used in this mode.
                if (ip.isEmpty()) {
                    errMsg = "未设置IP地址";
                    return false;
                }
                if (port == 0) {
                    errMsg = "未设置端口号";
                    return false;
                }
                if (bksFileName.isEmpty()) {
                    errMsg = "未设置证书文件";
                    return false;
                }
                sslComm = new SSLComm(mContext);
                sslComm.setIP(ip);
                sslComm.setPort(port);
                sslComm.setClientKetPassword(clientKetPassword);
                sslComm.setClientTrustPassword(clientTrustPassword);
                sslComm.settSSLAgreement(agreement);
                sslComm.setSSLKeyStoreInstance(keyStoreInstance);
                sslComm.setSSLTrustStoreInstance(trustStoreInstance);
                sslComm.setBKSFileName(bksFileName);
                if (sslComm.connect()) {
                    isConnected = true;
                    return true;
                } else {
                    errMsg = sslComm.getErrMsg();
                    return false;
                }
            } else if (mode == MPosListeners.CommunicationMode.Socket) {
                if (ip.isEmpty()) {
                    errMsg = "未设置IP地址";
                    return false;
                }
                if (port == 0) {
                    errMsg = "未设置端口号";
                    return false;
                }
                // Socket mode needs only an IP and a non-zero port and passes the timeout on;
                // SSLComm is never given the timeout.
                socketComm = new SocketComm();
                socketComm.setPort(port);
                socketComm.setIP(ip);
                socketComm.setTimeOut(timeOut);
                if (socketComm.connect()) {
                    isConnected = true;
                    return true;
                } else {
                    errMsg = socketComm.getErrMsg();
                    return false;
                }
            } else {
                LogUtil.logWithInfo("通讯模式其他错误", "e", Thread.currentThread().getStackTrace());
                errMsg = "通讯模式其他错误";
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = e.getMessage();
            return false;
        }
    }

    //发送
    public boolean send(byte[] data) {
        try {
            if (mode == null) {//通讯模式未设置
                LogUtil.logWithInfo("通讯模式未设置", "e", Thread.currentThread().getStackTrace());
                errMsg = "通讯模式未设置";
                return false;
            } else if (mode == MPosListeners.CommunicationMode.Http) {//http类型
                if (httpComm == null || !isConnected) {//未连接
                    errMsg = "网络未连接";
                    LogUtil.logWithInfo("网络未连接", "d", Thread.currentThread().getStackTrace());
                    return false;
                }
                // For Http this writes the request body; the reply is read later by recvString or
                // recvBytes.
                if (httpComm.send(data)) {
                    return true;
                } else {
                    errMsg = httpComm.getErrMsg();
                    return false;
                }
            } else if (mode == MPosListeners.CommunicationMode.Https) {
                if (sslComm != null && isConnected) {
                    if (sslComm.send(data)) {
                        return true;
                    } else {
                        errMsg = sslComm.getErrMsg();
                        return false;
                    }
                } else {
                    errMsg = "网络未连接";
                    LogUtil.logWithInfo("网络未连接", "d", Thread.currentThread().getStackTrace());
                    return false;
                }
            } else if (mode == MPosListeners.CommunicationMode.Socket) {
                if (socketComm != null && isConnected) {
                    if (socketComm.send(data)) {
                        return true;
                    } else {
                        errMsg = socketComm.getErrMsg();
                        return false;
                    }
                } else {
                    errMsg = "网络未连接";
                    LogUtil.logWithInfo("网络未连接", "d", Thread.currentThread().getStackTrace());
                    return false;
                }
            } else {
                LogUtil.logWithInfo("通讯模式其他错误", "e", Thread.currentThread().getStackTrace());
                errMsg = "通讯模式其他错误";
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = e.getMessage();
            return false;
        }
    }


    //接收
    public byte[] recvBytes() {
        byte[] packet;
        try {
            // The connected flag is checked before the mode, so an unconnected manager reports not
            // connected even when no mode is set.
            if (!isConnected) {//未连接
                LogUtil.logWithInfo("网络未连接", "e", Thread.currentThread().getStackTrace());
                errMsg = "网络未连接";
                return null;
            }
            //判断通讯模式
            if (mode == null) {//未设置通讯模块
                LogUtil.logWithInfo("通讯模式未设置", "e", Thread.currentThread().getStackTrace());
                errMsg = "通讯模式未设置";
                return null;
            } else if (mode == MPosListeners.CommunicationMode.Http) {//http类型
                // Http has no byte-level receive, so the body is read as a string and turned into
                // bytes with the platform default charset. recvString calls recvBytes for Https
                // and Socket, and each direction reads the transport itself for its own modes, so
                // the two never call each other in a loop.
                String data = recvString();
                if (data != null) {
                    packet = data.getBytes();
                } else {
                    return null;
                }
            } else if (mode == MPosListeners.CommunicationMode.Https) {//Https类型
                packet = sslComm.recv();
                if (packet == null) {
                    errMsg = sslComm.getErrMsg();
                    return null;
                }
            } else if (mode == MPosListeners.CommunicationMode.Socket) {//Socket类型
                packet = socketComm.recv();
                if (packet == null) {
                    errMsg = socketComm.getErrMsg();
                    return null;
                }
            } else {
                LogUtil.logWithInfo("通讯模式其他错误", "e", Thread.currentThread().getStackTrace());
                errMsg = "通讯模式其他错误";
                return null;
            }
            return packet;
        } catch (Exception e) {
            errMsg = e.getMessage();
            e.printStackTrace();
        }
        return null;
    }

    //接收
    public String recvString() {
        String packet;
        try {
            if (!isConnected) {//未连接
                LogUtil.logWithInfo("网络未连接", "e", Thread.currentThread().getStackTrace());
                errMsg = "网络未连接";
                return null;
            }
            //判断通讯模式
            if (mode == null) {//未设置通讯模块
                LogUtil.logWithInfo("通讯模式未设置", "e", Thread.currentThread().getStackTrace());
                errMsg = "通讯模式未设置";
                return null;
            } else if (mode == MPosListeners.CommunicationMode.Http) {//http类型
                // Only the Http path reads text straight from the transport.
                packet = httpComm.recv();
                if (packet == null) {
                    errMsg = httpComm.getErrMsg();
                    return null;
                }
            } else if (mode == MPosListeners.CommunicationMode.Https) {//Https类型
                // Https and Socket read raw bytes through recvBytes and convert them with
                // Util.BytesToString; on a null result the transport's own message is copied into
                // errMsg.
                byte[] data = recvBytes();
                if (data != null) {
                    packet = Util.BytesToString(data);
                } else {
                    errMsg = sslComm.getErrMsg();
                    return null;
                }
            } else if (mode == MPosListeners.CommunicationMode.Socket) {//Socket类型
                byte[] data = recvBytes();
                if (data != null) {
                    packet = Util.BytesToString(data);
                } else {
                    errMsg = socketComm.getErrMsg();
                    return null;
                }
            } else {
                LogUtil.logWithInfo("通讯模式其他错误", "e", Thread.currentThread().getStackTrace());
                errMsg = "通讯模式其他错误";
                return null;
            }
            return packet;
        } catch (Exception e) {
            errMsg = e.getMessage();
            e.printStackTrace();
        }
        return null;
    }

    //断开连接
    public boolean disconnect() {
        // The flag is cleared before any check, so even a failed or unknown-mode disconnect blocks
        // send and receive until connect succeeds again.
        isConnected = false;//连接标志位
        if (mode == null) {//未设置通讯模式
            LogUtil.logWithInfo("通讯模式未设置", "e", Thread.currentThread().getStackTrace());
            errMsg = "通讯模式未设置";
            return false;
        } else if (mode == MPosListeners.CommunicationMode.Http) {
            if (httpComm == null) {//未连接
                errMsg = "未连接服务器";
                return false;
            }
            // The transport object is kept after closing; the next connect replaces it.
            if (httpComm.close()) {
                return true;
            } else {
                errMsg = httpComm.getErrMsg();
                return false;
            }
        } else if (mode == MPosListeners.CommunicationMode.Https) {
            if (sslComm == null) {
                errMsg = "未连接服务器";
                return false;
            }
            if (sslComm.close()) {
                return true;
            } else {
                errMsg = sslComm.getErrMsg();
                return false;
            }
        } else if (mode == MPosListeners.CommunicationMode.Socket) {
            if (socketComm == null) {
                errMsg = "未连接服务器";
                return false;
            }
            if (socketComm.close()) {
                return true;
            } else {
                errMsg = socketComm.getErrMsg();
                return false;
            }
        } else {
            errMsg = "通讯模式错误";
            return false;
        }
    }

    //获取网络错误信息
    public String getNetErrMsg() {
        // Returns the message of the most recent failure; it is never cleared on success, so it
        // means something only right after a call returned false or null.
        return errMsg;
    }
}
