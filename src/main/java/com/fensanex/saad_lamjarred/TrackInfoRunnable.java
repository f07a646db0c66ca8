package com.fensanex.saad_lamjarred;

/**
 * Shows the dialog with only title and description, leaving artist, album, genre and comment
 * empty. Unlike TrackInfoListener, it resets the dialog before filling the fields.
 */
final class TrackInfoRunnable implements Runnable
{
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackInfoRunnable(AudioplayerActivity audioplayerActivity,
            AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        AudioplayerActivity.stopTrackInfoTask(activity);
        AudioplayerActivity.resetTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfoText(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
