package norrira.com.cn.deling.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time text for the door-opening module's logs.
 */
public class TimeUtil {

    /**
     * Now, to the millisecond, e.g. "2024-05-01 08:30:15.042".
     */
    public static String getNowDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
    }
}
