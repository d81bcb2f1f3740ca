package ru.valbenex.ypn;

import android.app.PendingIntent;
import android.service.quicksettings.TileService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTileService;

/**
 * Stand-in for the system's Quick Settings host under Robolectric, which can't start an activity
 * from a tile's PendingIntent: sends it, as the host does after collapsing the panel.
 */
@Implements(TileService.class)
public class ShadowQsTileService extends ShadowTileService {
    @Implementation(minSdk = 34)
    protected void startActivityAndCollapse(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        pendingIntent.send();
    }
}
