package cn.selnorex.pedometer.utils;

/** Sender details sent with a forgotten-password request. */
public class EmailUtils {
    public static String CustomerForgetPassWord = "Pedometer";
    public static String CustomerMail = "support@example.com";
}
