package com.fensanex.saad_lamjarred;

final class TrackInfoListener implements TrackInfoCallback
{
    final AudioplayerActivity activity;
    final AudioItem item;

    TrackInfoListener(AudioplayerActivity audioplayerActivity,
            AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
        activity.removeDialog(3);
        AudioplayerActivity.stopTrackInfoTask(activity);
        activity.infoTitle = item.title;
        // A null result still opens the dialog, with empty strings instead of nulls for artist,
        // album and genre.
        if(trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfoText(activity);
        // Marked ready before the dialog is reset and shown.
        activity.trackInfoReady = true;
        AudioplayerActivity.resetTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
