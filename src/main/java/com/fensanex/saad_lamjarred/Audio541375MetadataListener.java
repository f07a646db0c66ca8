/*
 * Binds one metadata lookup to the screen and item it was started for and forwards the result to
 * Audio541375.showTrackInfo; a connection failure leaves lastHtml as it was, since only the other
 * two codes are matched.
 */
package com.fensanex.saad_lamjarred;

/**
 * Passes metadata for the item to the activity's track info display.
 */
final class Audio541375MetadataListener implements AssetMetadataTask.Listener
{
    final Audio541375   outer;
    final AudioItem     item;
    
    Audio541375MetadataListener( Audio541375 pOuter, AudioItem pItem ) {
        outer = pOuter;
        item = pItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata pTrackMetadata)
    {
        Audio541375.showTrackInfo( outer, item, pTrackMetadata );
    }

    @Override
    public final void onResult(final String pHtml, final int pError)
    {
        // The returned text is kept only for these two result codes.
        if ( pError == AssetMetadataTask.ERROR_FORMAT || pError == AssetMetadataTask.ERROR_STATUS )
        {
            // Stored on the activity, so a later result with one of these codes replaces the
            // earlier text.
            outer.lastHtml = pHtml;
        }
    }
}
