/*
 * Receives the result of a track info lookup for one item and turns it into the contents of the
 * activity's dialog 2.
 */
package com.fensanex.saad_lamjarred;

/**
 * Fills the activity's track info fields from the lookup result. A null result leaves artist,
 * album and year empty, while title and description always come from the item.
 */
final class Audio541375TrackInfoListener implements TrackInfoCallback
{
    final Audio541375   outer;
    final AudioItem     item;

    Audio541375TrackInfoListener( Audio541375 pOuter, AudioItem pItem ) {
        outer = pOuter;
        item  = pItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        outer.removeDialog( 3 );
        // Clearing first means no field from an earlier track survives; each one is then set
        // below.
        Audio541375.resetTrackInfo( outer );

        outer.trackInfoTitle = item.title;

        if ( trackInfo != null )
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum  = trackInfo.album;
            outer.trackInfoYear   = trackInfo.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum  = "";
            outer.trackInfoYear   = "";
        }

        // TrackInfo supplies no shoutcast value, so this field is always empty on this path.
        outer.trackInfoShoutcast   = "";
        outer.trackInfoDescription = item.description;
        Audio541375.prepareTrackInfoDialog( outer );

        outer.showingTrackInfo = true;
        Audio541375.updateTrackInfoViews( outer );
        // Shown last, once the fields and views hold this track's values.
        outer.showDialog( 2 );
    }
}
