/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got; as a Runnable it
 * can run on the activity's thread.
 */
package com.fensanex.saad_lamjarred;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio541375 activity;

    TrackInfoErrorRunnable(Audio541375 audioplayerActivity)
    {
        activity = audioplayerActivity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
