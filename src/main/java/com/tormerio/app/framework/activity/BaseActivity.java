/*
 * Reports each activity's create, start, stop and destroy to ActivityLifecycleTracker and, on
 * stop, whether the activity was left through back. The backPressed flag is cleared in onStart and
 * on a first back-key press, set after onBackPressed runs, and read in onStop. onDestroy dismisses
 * any held dialog before reporting destruction.
 */
package com.tormerio.app.framework.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.ActivityLifecycleTracker;

public class BaseActivity extends Activity {
	
	private boolean backPressed = false;
	private AlertDialog dialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		
		backPressed = false;	
		ActivityLifecycleTracker.onActivityStarted(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        ActivityLifecycleTracker.onActivityStopped(this, backPressed);
	}
	
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }	
	
	@Override
	protected void onResume() {
        super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat count 0 limits this to the first event of a held back key; auto-repeats leave the
		// flag alone.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			backPressed = false;
		}	
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// 捕获系统返回处理中的异常并记录
		try {
			super.onBackPressed();
		} catch (Exception e) {
			// Framework failures are logged and swallowed, so the flag below is still set.
			EventLogger.logEvent("onBackPressedCrash");
			e.printStackTrace();
		}		
		
		backPressed = true;
	}
	

	public void dismissAlertDialog(){
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
	}
}
