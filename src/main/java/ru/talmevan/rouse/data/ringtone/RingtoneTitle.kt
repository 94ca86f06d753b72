/*
 * Looks up a ringtone's display title from its URI string; any exception or blank title yields
 * null.
 */
package ru.talmevan.rouse.data.ringtone

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri

fun ringtoneTitle(context: Context, uri: String): String? = runCatching {
    RingtoneManager.getRingtone(context, Uri.parse(uri))?.getTitle(context)
}.getOrNull()?.takeIf { it.isNotBlank() }
