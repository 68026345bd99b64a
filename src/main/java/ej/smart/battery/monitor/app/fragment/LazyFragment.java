package ej.smart.battery.monitor.app.fragment;

/**
 * A page that is told when it is shown to the user: the pager resumes only the current page.
 */
public abstract class LazyFragment extends BaseFragment {

    @Override
    public void onResume() {
        super.onResume();
        onUserVisible();
    }

    public abstract void onUserVisible();
}
