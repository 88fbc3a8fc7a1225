/*
 * Logs to logcat only when debugging is on, and buffers each message. When 64 messages are
 * buffered, they are appended on a background thread to a file named log in the app's external
 * files folder.
 */
package com.android.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

public class SdkLog {

    private static boolean LOG = false;
    private static int BUFFER_INDEX = 0;
    private static String[] BUFFER = new String[64];

    /**
     * Runs only while logging is off: it turns logging on if a package with the assembled name is
     * installed, since getPackageInfo throws otherwise. The old log file is deleted either way.
     */
    public static void setDebug(Context context) {
        if(!debug()){
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("com").append(".").append("test");
                context.getPackageManager().getPackageInfo(sb.toString(), 0);
                LOG = true;
            } catch (Exception ignore) {
                LOG = false;
            }
            new File(context.getExternalFilesDir("")+"/log").delete();
        }
    }

    public static void setDebug(Context context, boolean debug){
        LOG = debug;
        new File(context.getExternalFilesDir("")+"/log").delete();
    }

    public static void log(String msg){
        if(LOG) {
            Log.e("SdkLog", msg);
            appendMsg(msg);
        }
    }

    private static synchronized void appendMsg(String msg){
        BUFFER[BUFFER_INDEX] = msg;
        BUFFER_INDEX++;
        // A full buffer is flushed at once, so BUFFER_INDEX is back to zero before the next write.
        if(BUFFER_INDEX >= 64){
            flush();
        }
    }

    public static synchronized void flush(){
        if(BUFFER_INDEX == 0){
            return;
        }
        // Copies and resets under the lock, so logging can continue while the thread appends the
        // copy.
        final String[] buffer = new String[BUFFER_INDEX];
        System.arraycopy(BUFFER,0,buffer,0,buffer.length);
        BUFFER_INDEX = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (FileWriter writer = new FileWriter(SdkEnv.context().getExternalFilesDir("")+"/log",true)) {
                    for(int i=0;i<buffer.length;i++){
                        writer.write(buffer[i]);
                        writer.append('\n');
                    }
                    writer.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static boolean debug(){
        return LOG;
    }
}
