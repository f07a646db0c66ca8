/*
 * Opens dialog 2 for an item from its own title and description, taking the same steps in the same
 * order as Audio541387TrackInfoListener does for a null lookup result.
 */
package com.fensanex.saad_lamjarred;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * left empty.
 */
final class Audio541387TrackInfoRunnable implements Runnable
{
    final Audio541387 outer;
    final AudioItem item;

    Audio541387TrackInfoRunnable(Audio541387 pOuter, AudioItem pItem) {
        outer = pOuter;
        item = pItem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, as on the lookup path, so it is gone before dialog 2 appears.
        outer.removeDialog( 3 );

        Audio541387.resetTrackInfo( outer );
        outer.trackInfoTitle       = item.title;
        outer.trackInfoArtist      = "";
        outer.trackInfoAlbum       = "";
        outer.trackInfoYear        = "";
        outer.trackInfoShoutcast   = "";
        outer.trackInfoDescription = item.description;

        Audio541387.prepareTrackInfoDialog( outer );
        outer.showingTrackInfo = true;
        Audio541387.updateTrackInfoViews( outer );
        outer.showDialog( 2 );
    }
}
