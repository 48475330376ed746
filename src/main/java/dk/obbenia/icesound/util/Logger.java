/*
 * Thin wrapper over android.util.Log that writes every message under the fixed "ICEsound" tag.
 * Debug output also needs the static debugEnable flag, while verbose, info, warning and error
 * output are unconditional. Exception overloads log the message and then e.toString() as a second
 * line, without a stack trace.
 */
package dk.obbenia.icesound.util;

import android.util.Log;

public class Logger {

    private static String LOGTAG="ICEsound";
    private static boolean debugEnable = true;

    public void d(String string) {
        if (debugEnable) {
            Log.d(LOGTAG, string);
        }
    }

    /**
     * The parameter shadows the static flag, so a debug line needs both this argument and the
     * static flag true; the other boolean overloads check only the argument.
     */
    public void d(boolean debugEnable, String string) { if (debugEnable) { d(string); } }

    public void d(String string, Exception e) {
        d(string);
        d(e.toString());
    }

    public void d(boolean debugEnable, String string, Exception e) { if (debugEnable) { d(string, e); } }


    public void v(String string) {
        Log.v(LOGTAG, string);
    }

    public void v(boolean debugEnable, String string) { if (debugEnable) { v(string); } }

    public void v(String string, Exception e) {
        v(string);
        v(e.toString());
    }

    public void v(boolean debugEnable, String string, Exception e) { if (debugEnable) { v(string, e); } }


    public void i(String string) { Log.i(LOGTAG, string); }

    public void i(boolean debugEnable, String string) { if (debugEnable) { i(string); } }


    public void w(String string) { Log.w(LOGTAG, string); } 

    public void w(boolean debugEnable, String string) { if (debugEnable) { w(string); } }



    public void w(Exception e) {
        w(e.toString());
    }

    public void w(String s, Exception e) { w(s); w(e.toString()); }


    public void e(String string) { Log.e(LOGTAG, string); } 
    public void e(Exception e) {
        e(e.toString());
    }

    public void e(String s, Exception e) { e(s); e(e.toString()); }

    public void e(boolean debugEnable, String string) { if (debugEnable) { e(string); } }

    public void e(boolean debugEnable, String string, Exception e) { if (debugEnable) { e(string, e); } }
}
