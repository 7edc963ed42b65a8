// Stand-in for the old support library's FragmentActivity, which Glide 3 links against to tell
// activities apart; the app's activities are androidx ones, so Glide never takes this path.
package android.support.v4.app;

/**
 * Extends androidx's FragmentActivity, unlike the support one.
 */
public class FragmentActivity extends androidx.fragment.app.FragmentActivity {
}
