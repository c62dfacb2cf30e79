/*
 * Reports whether the device has validated internet, as a LiveData<Boolean> that watches
 * connectivity only while it has active observers. On activation it seeds the value from the
 * current default network. It then registers a callback whose events maintain a set of validated
 * networks and post whether that set is non-empty. Deactivation unregisters the callback.
 */
package ir.obnetec.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.LiveData
import java.util.concurrent.ConcurrentHashMap

class NetworkStateLiveData(
  private val context: Context,
) : LiveData<Boolean>() {
  private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  /** Networks with validated internet; the device stays online while any one remains. */
  private val validated = ConcurrentHashMap.newKeySet<Network>()

  /**
   * The callbacks run on a ConnectivityManager thread, so they use postValue instead of setting
   * value. For example, with Wi-Fi and cellular both validated, losing Wi-Fi leaves cellular in
   * the set and posts true.
   */
  private val callback =
    object : ConnectivityManager.NetworkCallback() {
      // This posts true as soon as a network with INTERNET appears, before it is validated. The
      // next capability change replaces that value with the set's state.
      override fun onAvailable(network: Network) {
        postValue(true)
      }

      override fun onLost(network: Network) {
        validated.remove(network)
        postValue(validated.isNotEmpty())
      }

      override fun onCapabilitiesChanged(
        network: Network,
        caps: NetworkCapabilities,
      ) {
        val hasInternet =
          caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (hasInternet) validated.add(network) else validated.remove(network)
        postValue(validated.isNotEmpty())
      }
    }

  override fun onActive() {
    super.onActive()
    val active = cm.activeNetwork
    val caps = active?.let { cm.getNetworkCapabilities(it) }
    val connected = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
    value = connected
    // The callback reports every matching network again once registered.
    validated.clear()
    val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
    cm.registerNetworkCallback(request, callback)
  }

  override fun onInactive() {
    super.onInactive()
    // unregisterNetworkCallback throws if the callback is not registered, and runCatching keeps
    // that from crashing deactivation.
    runCatching { cm.unregisterNetworkCallback(callback) }
  }
}
