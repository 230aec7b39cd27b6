/*
 * Shows toasts on the looper given to the constructor by reusing one Toast, so each message
 * replaces the text of the same toast. A what of 0 takes the text from obj, a what of 1 takes a
 * string resource id from arg1; arg2 is the duration, and any other what is ignored.
 */
package com.talvovo.microphone.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

public final class ToastHandler extends Handler
{
    private Toast toast;

    public ToastHandler(Context context, Looper looper)
    {
        super(looper);
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0:
                toast.setText((String) msg.obj);
                toast.setDuration(msg.arg2);
                toast.show();
                break;

            case 1:
                toast.setText(msg.arg1);
                toast.setDuration(msg.arg2);
                toast.show();
                break;
        }
    }
}
