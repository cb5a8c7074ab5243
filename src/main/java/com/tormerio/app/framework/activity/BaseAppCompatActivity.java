/*
 * Gives AppCompat screens the same lifecycle reporting as BaseActivity, and also locks each screen
 * to portrait. Subclasses get ActivityLifecycleTracker calls on create, start, stop and destroy,
 * with onStop passing whether back was pressed since the last start. The backPressed flag is reset
 * in onStart and on the first back-key event, and set only after onBackPressed completes or its
 * exception is logged.
 */
package com.tormerio.app.framework.activity;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.ActivityLifecycleTracker;

/**
 * v7兼容包的Activity生命周期监听基类
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    private AlertDialog dialog;
    private boolean backPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActivityLifecycleTracker.onActivityCreated(this);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissAlertDialog();
        ActivityLifecycleTracker.onActivityDestroyed(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.backPressed = false;
        ActivityLifecycleTracker.onActivityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
        ActivityLifecycleTracker.onActivityStopped(this, backPressed);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.backPressed = false;
		}	
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// 捕获系统返回处理中的异常并记录
		try {
			super.onBackPressed();
		} catch (Exception e) {
			EventLogger.logEvent("onBackPressedCrash");
			e.printStackTrace();
		}		
		
		// Set even when super threw, so onStop reports a back exit either way.
		backPressed = true;
	}

	/**
	 * 关闭已显示的对话框 {@link #dialog}
	 */
	public void dismissAlertDialog(){
		// The null check lets this run from onDestroy when no dialog is held.
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
	}
}
