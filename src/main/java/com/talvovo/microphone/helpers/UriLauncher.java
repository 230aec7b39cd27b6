/*
 * Opens a URI as HTML in an activity that can view it, returning true only when such an activity
 * was found and started.
 */
package com.talvovo.microphone.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class UriLauncher
{
    public static final boolean openInBrowser(Context context, Uri uri)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "text/html");

        boolean b = false;

        try
        {
            PackageManager packageManager = context.getPackageManager();
            // Checking for a matching default activity first avoids starting an intent nothing
            // handles; with no match nothing is started and false is returned.
            if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0)
            {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                b = true;
            }
        }
        catch (ActivityNotFoundException e)
        {

        }

        return b;
    }
}
