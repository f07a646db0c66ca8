package com.fensanex.saad_lamjarred;

final class MetadataListener implements AssetMetadataTask.Listener
{
    final Audio541375 activity;
    final AudioItem item;

    MetadataListener(Audio541375 audioplayerActivity,
            AudioItem audioItem)
    {
        activity = audioplayerActivity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        Audio541375.showTrackInfo(activity, item, trackMetadata);
    }

    @Override
    public final void onResult(String html, int resultCode)
    {
        // Only the format and status errors store the message as lastHtml; all other codes are
        // ignored.
        if(resultCode == AssetMetadataTask.ERROR_FORMAT || resultCode == AssetMetadataTask.ERROR_STATUS)
            activity.lastHtml = html;
    }
}
