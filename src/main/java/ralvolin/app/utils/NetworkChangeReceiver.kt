/*
 * Turns each system connectivity broadcast into a local NETWORK_AVAILABLE_ACTION broadcast, so
 * in-app listeners get a plain boolean.
 */
package ralvolin.app.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Passes connectivity changes on as a local broadcast telling whether the network is available.
 */
class NetworkChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val networkIntent = Intent(NETWORK_AVAILABLE_ACTION)
        // The received intent is not read; the flag comes from asking NetworkManager at the time
        // of delivery.
        networkIntent.putExtra(IS_NETWORK_AVAILABLE, NetworkManager.getInstance().isConnected())
        LocalBroadcastManager.getInstance(context).sendBroadcast(networkIntent)
    }

    companion object {
        const val NETWORK_AVAILABLE_ACTION = "ralvolin.app.NETWORK_AVAILABLE"
        const val IS_NETWORK_AVAILABLE = "isNetworkAvailable"
    }
}
