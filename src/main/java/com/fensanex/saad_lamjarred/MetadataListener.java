package com.fensanex.saad_lamjarred;

final class MetadataListener implements AssetMetadataTask.Listener
{
    final AudioplayerActivity activity;
    final AudioItem item;

    MetadataListener(AudioplayerActivity audioplayerActivity,
            AudioItem audioitem)
    {
        activity = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        AudioplayerActivity.showTrackMetadata(activity, item, trackmetadata);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 store the message as metadataError; all other codes are
        // ignored.
        if(i == -3 || i == -1)
            activity.metadataError = s;
    }
}
