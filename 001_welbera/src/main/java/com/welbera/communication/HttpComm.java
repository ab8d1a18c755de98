/*
 * Sends one JSON POST body to a URL and reads the reply as text over HttpURLConnection. connect
 * only creates and configures the connection object; send writes the request, and recv reads the
 * status and the body. The URL and timeout must therefore be set before connect and the success
 * code before recv, and send must come before recv. Failures are reported through boolean or null
 * results plus errMsg.
 */
package com.welbera.communication;

import com.welbera.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//http通讯
public class HttpComm {
    private String urlPath = "";//url地址
    private String errMsg = "";//错误信息

    private HttpURLConnection conn;//http连接
    private OutputStream os;//输出流
    private BufferedReader in;//输入流

    private int successResponseCode = 0;//成功应答码

    private int timeOut = 0;//超时

    public HttpComm(){

    }


    //设置URL
    public void setURL(String url){
        urlPath = url;
    }
    //设置超时
    public void setTimeOut(int timeout){
        timeOut = timeout;
    }
    //返回错误信息
    public String getErrMsg(){
        return errMsg;
    }
    //设置成功应答码
    public void setSuccessResponseCode(int code){
        successResponseCode = code;
    }
    //连接
    public boolean connect(){
        try {
            URL url = new URL(urlPath);

            conn = (HttpURLConnection) url.openConnection();
            // 0 means no timeout was given and picks 5000 ms; other values are seconds, so 10
            // becomes 10000 ms.
            if (timeOut == 0){
                conn.setConnectTimeout(5000);//连接超时时间
            }else {
                //设置连接超时时间（单位毫秒）
                conn.setConnectTimeout(timeOut*1000);
            }

            // Output must be enabled before send asks for the output stream.
            conn.setDoOutput(true);

            conn.setRequestMethod("POST");//请求类型POST

            //添加Header
            conn.setRequestProperty("User-Agent", "Fiddler");//Fiddler的请求头为
            conn.setRequestProperty("Content-Type", "application/json");  //设置发送消息的格式
            conn.setRequestProperty("Charset", "utf-8");  //设置信息的编码格式

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            errMsg = e.getMessage();
        }
        return false;
    }

    //发送
    public boolean send(byte[] data){
        boolean ret = false;
        if (conn == null){
            LogUtil.logWithInfo("网络未连接","e", Thread.currentThread().getStackTrace());
            errMsg ="网络未连接";
            return false;
        }
        try {
            // Getting the stream and writing the data sends the request, and closing the stream
            // ends the body.
            os = conn.getOutputStream();
            os.write(data);
            os.close();
            ret = true;
        }catch (Exception e){
            e.getMessage();
            errMsg = e.getMessage();
        }
        return ret;
    }

    //接收
    public String recv(){
        try {
            // 获取应答码
            int responceCode = conn.getResponseCode();
            if(responceCode == successResponseCode) {
                //将返回的输入流转换成字符串
                in = new BufferedReader(new InputStreamReader(conn.getInputStream(),"utf-8"));

                String aLine;
                String temp = "";
                // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
                while (null != (aLine = in.readLine())) {
                    temp += aLine;
                }
                return temp;
            }else {
                errMsg = "服务器应答码:"+String.valueOf(responceCode)+",应答信息:"+conn.getResponseMessage();
                LogUtil.logWithInfo(errMsg,"e", Thread.currentThread().getStackTrace());
            }
        } catch (Exception e) {
            e.getMessage();
            errMsg = e.getMessage();
        }
        return null;
    }

    //断开
    public boolean close(){
        // errMsg is reset and then collects one line per failing close, so the result is true only
        // when neither stream failed to close.
        errMsg = "";
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                errMsg += e.getMessage() + "\n";
            }
        }
        if(os != null){
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
                errMsg += e.getMessage() + "\n";
            }
        }
        if(conn!=null){
            conn.disconnect();
        }
        return errMsg.isEmpty();//判断是否没有错误
    }
}
