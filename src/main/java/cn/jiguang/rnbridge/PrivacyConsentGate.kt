/*
 * Keeps a stored privacy-consent flag and applies it to the push and map SDKs. The flag is one
 * boolean in a private SharedPreferences file. It reads as false until saveConsent stores a value,
 * so a fresh install counts as not consented. applyAtStartup reads that flag, logs when it is
 * false, and passes it to syncAMapPrivacy. syncAMapPrivacy reaches the map SDK only through
 * reflection, so it still runs when that library is absent. applyCollectionLimits is separate: it
 * switches off JPush device-identifier collection and several optional features, and never looks
 * at the flag.
 */
package cn.jiguang.rnbridge

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.data.JPushCollectControl

object PrivacyConsentGate {
    private const val PREFS = "ixvoro_privacy"
    private const val KEY_CONSENTED = "jpush_consented"

    /**
     * Each call fetches the preferences from the application context, so reads and writes share
     * one file whatever Context is passed in.
     */
    private fun prefs(app: Context): SharedPreferences =
        app.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @JvmStatic
    fun isConsented(app: Context): Boolean = prefs(app).getBoolean(KEY_CONSENTED, false)

    @JvmStatic
    fun saveConsent(app: Context, consented: Boolean) {
        // apply() writes to disk asynchronously, but a later isConsented in the same process
        // already sees the new value.
        prefs(app).edit().putBoolean(KEY_CONSENTED, consented).apply()
    }

    @JvmStatic
    fun applyAtStartup(app: Application) {
        val consented = isConsented(app)
        if (!consented) {
            Log.i("IxvoroJPush", "privacy gate: InitProvider removed, JCore stays idle until consent")
        }
        syncAMapPrivacy(app.applicationContext, consented)
    }

    /** 收紧隐私上报并关闭敏感采集。 */
    @JvmStatic
    fun applyCollectionLimits(ctx: Context) {
        // Any Throwable, including a class or method missing from the JPush SDK, is caught and
        // only logged. A failing call skips the remaining steps but never reaches the caller.
        try {
            JPushInterface.setCollectControl(
                ctx,
                JPushCollectControl.Builder()
                    .imei(false)
                    .mac(false)
                    .imsi(false)
                    .ssid(false)
                    .bssid(false)
                    .wifi(false)
                    .cell(false)
                    .build(),
            )
            JPushInterface.setSmartPushEnable(ctx, false)
            JPushInterface.setGeofenceEnable(ctx, false)
            JPushInterface.setDataInsightsEnable(ctx, false)
            JPushInterface.setLinkMergeEnable(ctx, false)
            JCollectionAuth.enableAutoWakeup(ctx, false)
        } catch (t: Throwable) {
            Log.w("IxvoroJPush", "applyCollectionLimits failed: ${t.message}")
        }
    }

    /** 同步高德地图 SDK 隐私状态（可选依赖，未引入只记日志）。 */
    @JvmStatic
    fun syncAMapPrivacy(app: Context, consented: Boolean) {
        try {
            // Boolean.TYPE is the primitive boolean class, so getMethod matches parameters
            // declared as boolean rather than java.lang.Boolean.
            val booleanType = java.lang.Boolean.TYPE
            val locClient = Class.forName("com.amap.api.location.AMapLocationClient")
            // The privacy notice is always reported as shown and included; only the agree flag
            // follows the stored consent.
            locClient.getMethod("updatePrivacyShow", Context::class.java, booleanType, booleanType)
                .invoke(null, app, true, true)
            locClient.getMethod("updatePrivacyAgree", Context::class.java, booleanType)
                .invoke(null, app, consented)

            // If the location class loads but this one is missing, the location calls have already
            // run and only the maps part is skipped.
            val mapsInit = Class.forName("com.amap.api.maps.MapsInitializer")
            mapsInit.getMethod("updatePrivacyShow", Context::class.java, booleanType, booleanType)
                .invoke(null, app, true, true)
            mapsInit.getMethod("updatePrivacyAgree", Context::class.java, booleanType)
                .invoke(null, app, consented)
        } catch (e: Exception) {
            // Missing classes, missing methods and invocation failures all land here, so without
            // the map SDK this only logs.
            Log.w("IxvoroJPush", "AMap privacy consent reflect failed: ${e.message}")
        }
    }
}
