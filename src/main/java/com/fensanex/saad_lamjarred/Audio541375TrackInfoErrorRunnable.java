/*
 * Ends a failed track info lookup on the activity: removeDialog drops dialog 3 and a long toast
 * reports the failure.
 */
package com.fensanex.saad_lamjarred;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio541375TrackInfoErrorRunnable implements Runnable
{
    final Audio541375 outer;

    Audio541375TrackInfoErrorRunnable(Audio541375 pOuter) {
        outer = pOuter;
    }

    @Override
    public final void run()
    {
        outer.removeDialog( 3 );
        Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
