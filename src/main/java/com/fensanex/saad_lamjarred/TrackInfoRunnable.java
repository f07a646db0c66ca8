/*
 * Uses the same call order as TrackInfoListener: dialog 3 is removed, the fields are reset and
 * then assigned, the dialog is prepared, showingTrackInfo is set, the views are updated and dialog
 * 2 is shown. The title and description come from the AudioItem given at construction.
 */
package com.fensanex.saad_lamjarred;

/**
 * Shows the dialog with only title and description, leaving artist, album, year and shoutcast
 * empty.
 */
final class TrackInfoRunnable implements Runnable
{
    final Audio541375 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio541375 audioplayerActivity,
            AudioItem audioItem)
    {
        activity = audioplayerActivity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio541375.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio541375.prepareTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        Audio541375.updateTrackInfoViews(activity);
        activity.showDialog(2);
    }
}
