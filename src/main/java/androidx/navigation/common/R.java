package androidx.navigation.common;

public final class R {
  private R() {}

  public static final class attr {
    public static final int action = 0x7f030002;

    public static final int argType = 0x7f030039;

    public static final int destination = 0x7f03014e;

    public static final int enterAnim = 0x7f030181;

    public static final int exitAnim = 0x7f030189;

    public static final int launchSingleTop = 0x7f030233;

    public static final int mimeType = 0x7f0302cc;

    public static final int nullable = 0x7f030300;

    public static final int popEnterAnim = 0x7f03032a;

    public static final int popExitAnim = 0x7f03032b;

    public static final int popUpTo = 0x7f03032c;

    public static final int popUpToInclusive = 0x7f03032d;

    public static final int popUpToSaveState = 0x7f03032e;

    public static final int restoreState = 0x7f03034f;

    public static final int route = 0x7f030355;

    public static final int startDestination = 0x7f030391;

    public static final int uri = 0x7f030459;

    private attr() {}
  }

  public static final class styleable {
    public static final int[] NavAction = {
      0x010100d0, 0x7f03014e, 0x7f030181, 0x7f030189,
      0x7f030233, 0x7f03032a, 0x7f03032b, 0x7f03032c,
      0x7f03032d, 0x7f03032e, 0x7f03034f
    };

    public static final int NavAction_android_id = 0;

    public static final int NavAction_destination = 1;

    public static final int NavAction_enterAnim = 2;

    public static final int NavAction_exitAnim = 3;

    public static final int NavAction_launchSingleTop = 4;

    public static final int NavAction_popEnterAnim = 5;

    public static final int NavAction_popExitAnim = 6;

    public static final int NavAction_popUpTo = 7;

    public static final int NavAction_popUpToInclusive = 8;

    public static final int NavAction_popUpToSaveState = 9;

    public static final int NavAction_restoreState = 10;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#defaultValue}
     * attribute's value can be found in the {@link #NavArgument} array.
     *
     * @attr name android:defaultValue
     */
    public static final int NavArgument_android_defaultValue = 1;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#name}
     * attribute's value can be found in the {@link #NavArgument} array.
     *
     * @attr name android:name
     */
    public static final int NavArgument_android_name = 0;

    public static final int NavArgument_argType = 2;

    public static final int NavArgument_nullable = 3;

    public static final int[] NavArgument = {
      0x01010003, 0x010101ed, 0x7f030039, 0x7f030300
    };

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#autoVerify}
     * attribute's value can be found in the {@link #NavDeepLink} array.
     *
     * @attr name android:autoVerify
     */
    public static final int NavDeepLink_android_autoVerify = 0;

    public static final int NavDeepLink_action = 1;

    public static final int NavDeepLink_mimeType = 2;

    public static final int NavDeepLink_uri = 3;

    public static final int[] NavDeepLink = {
      0x010104ee, 0x7f030002, 0x7f0302cc, 0x7f030459
    };

    public static final int NavGraphNavigator_startDestination = 0;

    public static final int[] NavGraphNavigator = {
      0x7f030391
    };

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#id}
     * attribute's value can be found in the {@link #Navigator} array.
     *
     * @attr name android:id
     */
    public static final int Navigator_android_id = 1;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#label}
     * attribute's value can be found in the {@link #Navigator} array.
     *
     * @attr name android:label
     */
    public static final int Navigator_android_label = 0;

    public static final int Navigator_route = 2;

    public static final int[] Navigator = {
      0x01010001, 0x010100d0, 0x7f030355
    };

    private styleable() {}
  }
}
