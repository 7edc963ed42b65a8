// Stand-in for support-v4 (not served), which Glide 3 links against: Glide.with(Context) tests each
// context against FragmentActivity. The app's activities are androidx ones, so none is one of these
// and Glide takes its plain-Activity path, as it would with the real library present. Glide's
// support-fragment path is never taken, so these classes have no members.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
