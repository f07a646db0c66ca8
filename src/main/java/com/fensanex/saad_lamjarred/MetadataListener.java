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
        // Only status codes -3 and -1 store the message as lastHtml; all other codes are
        // ignored.
        if(resultCode == -3 || resultCode == -1)
            activity.lastHtml = html;
    }
}
