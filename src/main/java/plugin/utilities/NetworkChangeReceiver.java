package plugin.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that dispatches the current network status on each broadcast.
 */
class NetworkChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Not forced, so repeated broadcasts with an unchanged status are dropped.
		NetworkUtilities.dispatchStatus(context, true, false);
	}
}
