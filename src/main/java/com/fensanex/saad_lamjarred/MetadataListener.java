package com.fensanex.saad_lamjarred;

final class MetadataListener implements AssetMetadataTask.Listener
{
    final Audio541375 activity;
    final AudioItem item;

    MetadataListener(Audio541375 audioplayerActivity,
            AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        Audio541375.showTrackInfo(activity, item, trackmetadata);
    }

    @Override
    public final void onResult(String s, int i)
    {
        // Only status codes -3 and -1 store the message as lastHtml; all other codes are
        // ignored.
        if(i == -3 || i == -1)
            activity.lastHtml = s;
    }
}
