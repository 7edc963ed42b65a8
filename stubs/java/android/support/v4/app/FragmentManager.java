// Stand-in for support-v4's FragmentManager, which Glide 3 links against (see FragmentActivity).
package android.support.v4.app;

public abstract class FragmentManager {
}
