/*
 * Static entry point into native code. Loading the class runs Seq.touch and then _init, and only
 * after that can run, getVERSION or setVERSION be called.
 */
package client;

import go.Seq;

public abstract class Client {
    private Client() {}

    private static native void _init();
    public static native int run(int port, String logLevel, String localAddr, boolean noDefaultRoute);
    public static native String getVERSION();
    public static native void setVERSION(String v);
    public static final String SALT = "kcp-go";
    public static void touch() {}
    static {
        Seq.touch();
        _init();
    }
}
