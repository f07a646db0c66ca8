/*
 * Takes a track info lookup result for one AudioItem, fills the activity's track-info fields and
 * opens dialog 2. Dialog 3 is removed and the fields are reset first. Title and description then
 * come from the item, artist, album and year from the result, and shoutcast is emptied. This
 * happens before prepareTrackInfoDialog and updateTrackInfoViews run and showingTrackInfo is set.
 */
package com.fensanex.saad_lamjarred;

final class TrackInfoListener implements TrackInfoCallback
{
    final Audio541375 activity;
    final AudioItem item;

    TrackInfoListener(Audio541375 audioplayerActivity,
            AudioItem audioItem)
    {
        activity = audioplayerActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio541375.resetTrackInfo(activity);
        // The title comes from the item, not from the lookup result, so it is set even when
        // trackInfo is null.
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty strings instead of nulls for artist,
        // album and year.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio541375.prepareTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        Audio541375.updateTrackInfoViews(activity);
        activity.showDialog(2);
    }
}
