/*
 * Base for fragments that must live inside a BaseActivity: attaching to any other context throws,
 * and the cast activity is kept for subclasses and for forwarding toasts.
 */
package ej.smart.battery.monitor.app.fragment;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import ej.smart.battery.monitor.app.activity.BaseActivity;

public abstract class BaseFragment extends Fragment {

    protected BaseActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            activity = (BaseActivity) context;
        } else {
            throw new RuntimeException("请在BaseActivity实例中使用");
        }
    }

    /**
     * Looks up a view in this fragment's own layout; with no view yet created, or after it is
     * destroyed, it returns null instead of throwing.
     */
    public <T extends View> T findViewById(int id) {
        if (getView() != null) {
            return getView().findViewById(id);
        }
        return null;
    }

    public void showToast(Object msg) {
        activity.showToast(msg);
    }
}
