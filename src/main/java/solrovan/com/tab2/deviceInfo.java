/*
 * Builds comma-separated key:value strings describing the handset. getPhoneinfo reads only Build
 * fields, and getAll adds network and SIM details from the given TelephonyManager.
 */
package solrovan.com.tab2;

import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * 手机信息：上传给 device_info.php。只用普通应用在新系统上也能读取的字段。
 */
public class deviceInfo {

    public static String getPhoneinfo() {
        return "brand:" + Build.BRAND + ",model:" + Build.MODEL
                + ",release:" + Build.VERSION.RELEASE + ",sdk:" + Build.VERSION.SDK_INT;
    }

    /**
     * tm must be non-null, since every phone field here is read from it.
     */
    public static String getAll(TelephonyManager tm) {
        return "manufacturer:" + Build.MANUFACTURER + ",device:" + Build.DEVICE
                + ",phoneType:" + tm.getPhoneType()
                + ",networkOperator:" + tm.getNetworkOperatorName()
                + ",networkCountry:" + tm.getNetworkCountryIso()
                + ",simOperator:" + tm.getSimOperatorName()
                + ",simCountry:" + tm.getSimCountryIso();
    }
}
