/*
 * Classifies current connectivity from the active network's capabilities, querying
 * ConnectivityManager on every call and keeping no state.
 */
package online.in7.app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * 网络/互联网可达性判定。
 *
 * - [State.NoNetwork] 无活动网络，或活动网络无 NET_CAPABILITY_INTERNET 能力
 * - [State.NoInternet] 有网络但未通过连通性验证
 * - [State.Ok] 可上外网
 */
object NetworkStatus {

    enum class State { Ok, NoInternet, NoNetwork }

    fun state(context: Context): State {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return State.Ok // 取不到 ConnectivityManager 时按可用处理
        // A null activeNetwork means there is no default network at all.
        val active = cm.activeNetwork ?: return State.NoNetwork
        val caps = cm.getNetworkCapabilities(active) ?: return State.NoNetwork
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return State.NoNetwork
        // The INTERNET check comes first, so a validated network without it is still NoNetwork.
        return if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) State.Ok else State.NoInternet
    }
}
