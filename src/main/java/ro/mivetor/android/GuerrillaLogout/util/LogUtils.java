package ro.mivetor.android.GuerrillaLogout.util;

/**
 * Log tags from class names, cut to the 23 characters Android allows.
 */
public class LogUtils {

    public static String makeLogTag(Class cls) {
        String name = cls.getSimpleName();
        return name.length() > 23 ? name.substring(0, 23) : name;
    }
}
