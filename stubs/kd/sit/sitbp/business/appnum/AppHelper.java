/*
 * Stand-in for the sit platform layer's app registry. Apps are not rebuilt: here an app's id is its
 * number.
 */
package kd.sit.sitbp.business.appnum;

public class AppHelper {

    public static String getAppNumberById(String appId) {
        return appId;
    }
}
