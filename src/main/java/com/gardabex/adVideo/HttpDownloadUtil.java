/*
 * Fetches HTTP resources through HttpURLConnection, either as text made of all response lines
 * joined together or as a stream that FileUtils saves under a path and file name. The saving
 * method first checks for an existing copy and turns the outcome into a code: 0 saved, 1 already
 * present, -1 failed. Errors are printed and folded into the return values instead of being
 * thrown, so callers must check the code or the empty or null result.
 */
package com.gardabex.adVideo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * @ClassName: HttpDownloadUtil
 * @Description: 获取链接上的数据流
 *              在使用的时候，直接通过downFile即可
 */
public class HttpDownloadUtil {
    
    /**
     * 获取文本数据
     * @param urlstr
     * @return 读取到的文本；出错时返回已读取的部分（可能为空字符串）
     */
    public String  downFile(String urlstr ){
        // Lines are appended without their line breaks, so a body of "a\nb" comes back as "ab"; on
        // failure the text read so far is returned, which may be "".
        StringBuffer sb = new StringBuffer();
        String line = "";
        BufferedReader buffer = null;
        try {
            URL url = new URL(urlstr);
            HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
            buffer= new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            while ((line = buffer.readLine()) != null) {
                sb.append(line);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            // Runs after both success and failure; buffer is still null when the URL or connection
            // failed before the reader was built, hence the check.
            try {
                if (buffer != null) {
                    buffer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
    
    /**
     * 获取图片等资源数据，并存放到sd卡中
     * @param urlstr
     * @return 返回错误码，说明如下
     *      【1】0，资源下载成功
     *      【2】-1，资源下载失败
     *      【3】1，此资源之前已经下载过
     */
    public int downFile(String urlstr,String path,String fileName){
         // 错误码，说明如下
        //     【1】0，资源下载成功
        //     【2】-1，资源下载失败
        //     【3】1，此资源之前已经下载过
        int resultCode = -1;
        InputStream inputStream;
        FileUtils fileUtils = new FileUtils();
        // The existence check joins path and fileName directly, so path must end with a separator,
        // as in "tmpdir/" + "clip.mp4".
        if (fileUtils.isFileExist(path+fileName)) {
            resultCode = 1;
            return resultCode ;
        }
        else {
            // A null stream, from a bad URL or connection error, leaves resultCode at -1.
            inputStream = getInputStreamFromUrl(urlstr);
            if (inputStream!=null) {
                File resultFile = fileUtils.writeToSDfromInput(path, fileName, inputStream);
                // FileUtils reports a failed write by returning null, which keeps -1.
                if (resultFile==null) {
                    return resultCode;
                }
                else  {
                    resultCode = 0;
                }
            }
        }
        return resultCode ;
    }
    
    /**
     * 获取输入流
     * @param urlstr 链接
     * @return
     */
    public InputStream getInputStreamFromUrl(String urlstr){
        // Stays null on a malformed URL or I/O error; the stream is returned open, so closing it
        // is left to the caller.
        InputStream inputStream  = null;
        try {
            URL url = new URL(urlstr);
            HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
            inputStream = urlConn.getInputStream();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
        
    }
}
