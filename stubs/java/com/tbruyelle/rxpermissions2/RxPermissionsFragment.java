// Stand-in for RxPermissions' headless fragment: makes the permission request (Fragment.requestPermissions, which
// the activity passes to ActivityCompat.requestPermissions) and hands the combined answer back.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

public class RxPermissionsFragment extends Fragment {

    interface Result {
        void onResult(boolean allGranted);
    }

    private final SparseArray<Result> pending = new SparseArray<>();
    /**
     * Request codes start at 42 and rise with each request, unlike the library's fragment, which
     * always uses 42.
     */
    private int nextRequestCode = 42;

    public RxPermissionsFragment() {
    }

    void request(String[] permissions, Result result) {
        int requestCode = nextRequestCode++ & 0xffff;
        pending.put(requestCode, result);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Result result = pending.get(requestCode);
        if (result == null) {
            return;
        }
        pending.remove(requestCode);
        boolean all = grantResults.length > 0;
        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                all = false;
            }
        }
        result.onResult(all);
    }
}
