/*
 * Builds an ACTION_SEND intent with a subject, an HTML message converted to styled text and an
 * optional stream attachment. FLAG_ACTIVITY_NEW_TASK allows it to be started from a non-activity
 * context.
 */
package com.renrotec.dressuphome.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

public class EmailHelper {
    public static Intent generateEmailIntent(String subject, String message, Uri attachment) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The MIME type is image/png even when no attachment is given.
        emailIntent.setType("image/png");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        if (attachment != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));
        return emailIntent;
    }
}
