// Stand-in for the JPush SDK's JPushCollectControl: which device data the SDK may collect.
package cn.jpush.android.data

class JPushCollectControl private constructor(val allowed: Map<String, Boolean>) {
  class Builder {
    private val allowed = mutableMapOf<String, Boolean>()
    fun imei(on: Boolean) = apply { allowed["imei"] = on }
    fun mac(on: Boolean) = apply { allowed["mac"] = on }
    fun imsi(on: Boolean) = apply { allowed["imsi"] = on }
    fun ssid(on: Boolean) = apply { allowed["ssid"] = on }
    fun bssid(on: Boolean) = apply { allowed["bssid"] = on }
    fun wifi(on: Boolean) = apply { allowed["wifi"] = on }
    fun cell(on: Boolean) = apply { allowed["cell"] = on }
    fun build() = JPushCollectControl(allowed.toMap())
  }
}
