/*
 * Stand-in for androidx.databinding:viewbinding, which no registry here serves: the members that
 * PermissionX's default explain / forward-to-settings dialog calls.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
