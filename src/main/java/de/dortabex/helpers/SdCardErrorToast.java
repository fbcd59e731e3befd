package de.dortabex.helpers;

import android.content.Context;
import android.widget.Toast;

import de.dortabex.R;

/**
 * A simple runnable that displays a system Toast indicating an error occurred.
 */
class SdCardErrorToast
     implements Runnable
{
    final Context theContext;


    // Set the context within the constructor so that we can create the Toast

    SdCardErrorToast(Context context)
    {
        this.theContext = context;
    }

    /**
     * Display the sd card error message.
     */
    @Override
    public void run()
    {
        // Toast.makeText needs a thread with a Looper, so post this runnable to the UI thread
        // instead of running it directly.
        Toast.makeText(this.theContext,
                R.string.error_sd_card_kitkat,
                Toast.LENGTH_LONG).show();
    }
}
