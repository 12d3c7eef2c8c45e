// Stand-in for the Veritrans card payment SDK's settings (a billing service that cannot be had).
package id.co.veritrans.android.api.VTUtil;

public class VTConfig {
    public static boolean VT_IsProduction = false;
    public static String CLIENT_KEY = "";
}
