// Stand-in for support-v4's Fragment, which Glide 3 links against (see FragmentActivity).
package android.support.v4.app;

public class Fragment {
}
