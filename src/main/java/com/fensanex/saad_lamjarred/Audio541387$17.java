package com.fensanex.saad_lamjarred;

/**
 * Fills the activity's track info fields from the lookup result. A null result leaves artist,
 * album and year empty, while title and description always come from the item.
 */
final class Audio541387$17 implements TrackInfoCallback
{
    final Audio541387   outer;
    final AudioItem     val$item;

    Audio541387$17( Audio541387 pOuter, AudioItem pNote ) {
        outer    = pOuter;
        val$item = pNote;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the fields are reset and dialog 2 is shown.
        outer.removeDialog( 3 );
        Audio541387.resetTrackInfo( outer );

        outer.trackInfoTitle = val$item.title;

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

        outer.trackInfoshoutcast   = "";
        outer.trackInfoDescription = val$item.description;
        Audio541387.prepareTrackInfoDialog( outer );

        outer.showingTrackInfo = true;
        Audio541387.updateTrackInfoViews( outer );
        outer.showDialog( 2 );
    }
}
