// Stand-in for support-v4's FragmentTransaction, which Glide 3 links against (see FragmentActivity).
package android.support.v4.app;

public abstract class FragmentTransaction {
}
