package app;

import cloud.taltero.twa.R;

/** The app's drawables, under the names LauncherActivity's nav bar uses. */
public final class Drawables {
    public static final int home = R.drawable.home;
    public static final int shorts = R.drawable.shorts;
    public static final int subscriptions = R.drawable.subscriptions;
    public static final int avatar = R.drawable.avatar;

    private Drawables() {}
}
