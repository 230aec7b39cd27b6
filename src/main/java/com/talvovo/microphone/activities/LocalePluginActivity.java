package com.talvovo.microphone.activities;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the plug-in edit screens. Back saves, as plug-in hosts expect; the "Don't save" menu
 * item marks the edit canceled and finishes, so finish() returns no result.
 */
public abstract class LocalePluginActivity extends Activity
{
    private static final int MENU_DONT_SAVE = 1;

    private boolean canceled = false;

    protected boolean isCanceled()
    {
        return canceled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_DONT_SAVE, Menu.NONE, "Don't save");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == MENU_DONT_SAVE)
        {
            canceled = true;
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
