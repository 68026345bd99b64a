/*
 * Base for the app's screens: onCreate keeps a reference to the activity and applies a transparent
 * status bar through ImmersionBar. It also manages one loading dialog per activity. The dialog is
 * built lazily on the first showLoading call, reused with new text and cancel settings on later
 * calls, and dismissed when the activity is destroyed.
 */
package ej.smart.battery.monitor.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.tu.loadingdialog.LoadingDailog;
import com.gyf.immersionbar.ImmersionBar;

import ej.smart.battery.monitor.app.R;
import ej.smart.battery.monitor.app.util.S;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Set in onCreate so that subclasses and their inner classes can use it as a Context without
     * qualifying this.
     */
    protected BaseActivity activity;
    protected LoadingDailog loadingDailog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        onInitImmersionBar();
    }

    /**
     * Public so subclasses can override it; called from onCreate after super.onCreate.
     */
    public void onInitImmersionBar() {
        ImmersionBar.with(this).statusBarDarkFont(false).transparentStatusBar()
                .fitsSystemWindows(false).init();
    }

    /**
     * A null message is shown as the text "null" rather than throwing.
     */
    public void showToast(Object msg) {
        Toast.makeText(this, msg==null ? "null" : msg.toString(), Toast.LENGTH_SHORT).show();
    }

    public void showLoading() {
        showLoading(getResources().getString(R.string.loading),false);
    }
    public void showLoading(String msg) {
        showLoading(msg,false);
    }

    /**
     * The cancel flag is applied on every call to both back-press and outside-touch cancelling,
     * overriding the builder's defaults. An empty message hides the tip text view, and the view is
     * null-checked in case the dialog layout lacks that id.
     */
    public void showLoading(String msg,boolean cancel) {
        if (loadingDailog == null){
            initLoadingDialog();
        }
        loadingDailog.setCancelable(cancel);
        loadingDailog.setCanceledOnTouchOutside(cancel);

        TextView tv = loadingDailog.findViewById(R.id.tipTextView);
        if (S.isNotEmpty(msg)) {
            if (tv != null) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(msg);
            }
        } else {
            if(tv!=null) tv.setVisibility(View.GONE);
        }
        loadingDailog.show();
    }

    public void closeLoading(){
        if(loadingDailog!=null){
            loadingDailog.dismiss();
        }
    }


    /**
     * Builder settings such as cancelable(true) only act as initial values, because showLoading
     * resets them each time it shows the dialog.
     */
    public void initLoadingDialog() {
        LoadingDailog.Builder loadBuilder=new LoadingDailog.Builder(this)
                .setMessage(getResources().getString(R.string.loading))
                .setCancelable(true)
                .setCancelOutside(true)
                .setShowMessage(true);

        loadingDailog=loadBuilder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any open loading dialog so it is not left attached to a destroyed window.
        closeLoading();
    }

}
