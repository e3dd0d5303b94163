/*
 * Routes activity results back to nested fragments. A child under a dispatcher parent records its
 * request code and its own hash code in the parent's map, then lets the parent start the activity.
 * When the result arrives, the parent looks up the code, removes the entry and hands the result to
 * the child with that hash code. Otherwise it falls back to default handling.
 */
package app.core;

import android.content.Intent;
import android.util.SparseIntArray;

import java.util.List;

public class FragmentResultDispatcher extends android.app.Fragment {
    private final SparseIntArray requestCodeMap = new SparseIntArray();

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getParentFragment() instanceof FragmentResultDispatcher) {
            FragmentResultDispatcher host = (FragmentResultDispatcher) getParentFragment();
            int hash = hashCode();
            // A second request with the same code overwrites the earlier child's entry.
            host.requestCodeMap.put(requestCode, hash);
            getParentFragment().startActivityForResult(intent, requestCode);
            return;
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        int hash = this.requestCodeMap.get(requestCode);
        // SparseIntArray.get returns 0 for a code that was never recorded, so 0 means "not from a
        // child".
        if (hash != 0) {
            this.requestCodeMap.delete(requestCode);
            List<android.app.Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments != null) {
                for (android.app.Fragment fragment : fragments) {
                    if (fragment.hashCode() == hash) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                        handled = true;
                        break;
                    }
                }
            }
        }
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
