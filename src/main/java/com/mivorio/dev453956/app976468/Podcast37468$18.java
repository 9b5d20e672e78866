package com.mivorio.dev453956.app976468;

import android.widget.Toast;

final class Podcast37468$18
        implements Runnable
{

    final Podcast37468 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast37468$18(Podcast37468 podcast)
    {
        this$0 = podcast;
    }
}
