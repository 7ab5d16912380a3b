/*
 * Builds invitation intents for email or SMS that carry a code inside a localized message. Each
 * builder returns null when no installed activity can take its intent, so callers must check the
 * result before starting it.
 */
package com.cylevel.youchat.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.cylevel.youchat.R;

import java.util.List;

public class InviteIntents {

    public static Intent createInviteEmail( Context context, String code ) {
        // Only email clients should handle this
        Uri uri = Uri.fromParts( "mailto", "", null );
        Intent it = new Intent( Intent.ACTION_SENDTO, uri );
        it.putExtra( Intent.EXTRA_SUBJECT, context.getString( R.string.invitation_subject ) );
        it.putExtra( Intent.EXTRA_TEXT, context.getString( R.string.invitation_message, code ) );
        return isIntentResolvable( context, it ) ? it : null;
    }

    public static boolean isIntentResolvable( Context context, Intent intent ) {
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = manager.queryIntentActivities( intent,
                PackageManager.MATCH_DEFAULT_ONLY );
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity can launch.
        return resolveInfos.size() > 0;
    }

    public static Intent createInviteSms( Context context, String code ) {
        // Only SMS apps should handle this.
        Uri smsUri = Uri.fromParts( "sms", "", null );
        Intent sms = new Intent( Intent.ACTION_SENDTO, smsUri );
        // Messaging apps read sms_body as the prefilled text; no subject is set for SMS.
        sms.putExtra( "sms_body", context.getString( R.string.invitation_message, code ) );
        return isIntentResolvable( context, sms ) ? sms : null;
    }

}
