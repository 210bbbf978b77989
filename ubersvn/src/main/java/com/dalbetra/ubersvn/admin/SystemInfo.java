/*
 * Gathers host and server figures for display: the operating system, CPU count, memory, host
 * uptime, time since the application's recorded start, and the web server's uptime. Host figures
 * come from a new JavaSysMon instance on each call. formatUptime turns each uptime, given in
 * seconds, into a days/hrs/min/sec string. The web server's value is read only while
 * ApacheServerControl reports it running: fetchServerStatus requests the server's local status
 * page and readStream reads the body.
 */
package com.dalbetra.ubersvn.admin;

import com.jezhumble.javasysmon.JavaSysMon;
import com.jezhumble.javasysmon.MemoryStats;
import com.dalbetra.ubersvn.util.PlatformUtils;
import com.dalbetra.ubersvn.server.ApacheServerControl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;

public class SystemInfo {

    public static String getOsName() {
        return new JavaSysMon().osName();
    }
    
    public static int getCpuCount() {
        return new JavaSysMon().numCpus();
    }
    
    public static MemoryStats getPhysicalMemory() {
        return new JavaSysMon().physical();
    }
    
    public static MemoryStats getSwapMemory() {
        return new JavaSysMon().swap();
    }
    
    public static String getUptimeString() {
        return formatUptime(new JavaSysMon().uptimeInSeconds());
    }

    /**
     * Both operands are whole seconds, because the current milliseconds are divided by 1000 before
     * the recorded start is subtracted.
     */
    public static String getStartTimeUptime() {
        return formatUptime((System.currentTimeMillis() / 1000) - BackupPaths.getStartTimeSeconds());
    }

    public static String getStartTimeString() {
        return PlatformUtils.formatTimestamp(BackupPaths.getStartTime());
    }
    
    /**
     * For a status line such as 'Uptime: 3725', the text after the colon is trimmed and parsed to
     * 3725. If no such line exists, as with the 'Server Not Available' fallback, uptime stays 0,
     * which formats to an empty string.
     */
    public static String getApacheUptime() {
        long uptime = 0L;
        if(ApacheServerControl.isRunning()){
            for (String line : fetchServerStatus()){
                if(line.startsWith("Uptime")){
                    uptime = Long.parseLong(line.split(":")[1].trim());
                    break;
                }
            }
            return formatUptime(uptime);
        }
        return "Not Available";
    }
    
    /**
     * Takes off days, hours and minutes in turn by division and subtraction, and appends only the
     * parts that are non-zero. For example, 90061 gives 1 day with remainder 3661, then 1 hour
     * with remainder 61, then 1 minute and 1 second, so the result is '1day:1hrs:1min:1sec'. An
     * input of 3600 gives '1hrs:' with its trailing colon, and 0 or a negative count gives ''.
     */
    public static String formatUptime(long upTime) {
        long remainder = 0;

        long days = upTime / (24 * 3600);

        remainder = upTime - days * 24 * 3600;

        long hours = remainder / 3600;

        remainder = remainder - hours * 3600;

        long minutes = remainder / 60;

        remainder = remainder - minutes * 60;

        long seconds = remainder;
        StringBuilder timeString = new StringBuilder();
        if (days > 0){
            if(days > 1){
                timeString.append(days).append("days:");
            } else {
                timeString.append(days).append("day:");
            }
        }
        if (hours > 0)
            timeString.append(hours).append("hrs:");
        if (minutes > 0)
            timeString.append(minutes).append("min:");
        if (seconds > 0)
            timeString.append(seconds).append("sec");
        return timeString.toString();
    }
    
    /**
     * The auto query returns plain 'Key: value' lines, which are split on newlines. A caught
     * connection, SSL, protocol or I/O failure leaves the response null, so the method returns a
     * one-line 'Server Not Available' array instead of throwing.
     */
    private static String[] fetchServerStatus(){
        String responseString = null;
        DefaultHttpClient client = new DefaultHttpClient();
        StringBuilder url = new StringBuilder();
        url.append("http://127.0.0.1:")
            .append(BackupPaths.getApachePort())
            .append("/server-status?auto");
        HttpGet get = new HttpGet(url.toString());
        try {
            HttpResponse responseGet = client.execute(get);
            HttpEntity resEntityGet = responseGet.getEntity();
            responseString = readStream(resEntityGet.getContent());
            if (resEntityGet != null) {
                resEntityGet.consumeContent();
            }
        } catch (SSLPeerUnverifiedException e) {
        } catch (ClientProtocolException e) {
        } catch (HttpHostConnectException ex){
        } catch (IOException e) {
        } finally {
            client.getConnectionManager().shutdown();
        }
        if (responseString != null)
        {
            return responseString.split("\\n");
        } else {
            return new String[] {"Server Not Available"};
        }
        
    }


    /**
     * Decodes the stream as UTF-8 in 1024-char chunks and closes it even if a read fails. A null
     * stream gives an empty string.
     */
    private static String readStream(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is,
                        "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }
    
    
}
