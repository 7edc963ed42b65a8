// Stand-in for the old support library's FragmentTransaction, which Glide 3 links against; the app uses androidx,
// so Glide never takes the support-library path.
package android.support.v4.app;

public abstract class FragmentTransaction {
}
