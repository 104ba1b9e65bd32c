package app;

import cloud.taltero.twa.R;

/** The app's layouts, under the names LauncherActivity inflates. */
public final class Layouts {
    public static final int playerView = R.layout.player_view;

    private Layouts() {}
}
