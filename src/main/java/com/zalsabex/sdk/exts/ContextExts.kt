/*
 * Registers a broadcast receiver on any API level. From Android 13 on it passes an explicit
 * exported flag, which defaults to not exported. Older versions use the plain two-argument call.
 */
package com.zalsabex.sdk.exts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build

@JvmOverloads
fun Context.registerReceiverCompat(
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    exported: Boolean = false
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(
            receiver,
            filter,
            if (exported) Context.RECEIVER_EXPORTED else Context.RECEIVER_NOT_EXPORTED
        )
    } else {
        registerReceiver(receiver, filter)
    }
}
