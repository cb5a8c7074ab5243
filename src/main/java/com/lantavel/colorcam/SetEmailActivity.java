/*
 * Lets the user enter or pick an email address and returns it to the caller. Account objects
 * passed in the "intent_key_account" extra prefill the field with the first account's name, and
 * when there are several, a drop-down icon on the field's right opens a menu of all account names.
 * Confirming returns the address in "intent_key_result_email" with RESULT_OK only if it matches
 * the platform email pattern; cancelling or pressing back goes through a confirmation dialog
 * first.
 */
package com.lantavel.colorcam;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.PopupMenu;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.tormerio.app.framework.activity.BaseAppCompatActivity;
import com.lantavel.colorcam.dialog.DialogBuilder;

public class SetEmailActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private AppCompatEditText emailInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null when the caller sent no accounts; the prefill step at the end of onCreate
        // checks for that before indexing.
        final Parcelable[] accounts = getIntent().getParcelableArrayExtra("intent_key_account");
        setContentView(R.layout.activity_set_email);
        findViewById(R.id.set_email).setOnClickListener(this);
        findViewById(R.id.cancel_set_email).setOnClickListener(this);
        emailInput = (AppCompatEditText) findViewById(R.id.email_input);
        emailInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                // Index 2 of the compound drawables is the right-hand one; onCreate only sets it
                // when more than one account was passed, so the account menu can only open in that
                // case.
                Drawable drawable = emailInput.getCompoundDrawables()[2];
                //如果右边没有图片，不再处理
                if (drawable != null) {
                    final int action = event.getAction();
                    if (action == MotionEvent.ACTION_UP) {
                        //如果不是按在图标范围内，不处理相应点击事件
                        if (event.getRawX() >= (emailInput.getRight() - drawable.getBounds().width())) {
                            // Built anew on each tap, filled with the name of every account from
                            // the launching intent; picking an entry replaces the whole field
                            // text.
                            PopupMenu popupMenu = new PopupMenu(SetEmailActivity.this, emailInput);
                            for (Parcelable account : accounts) {
                                popupMenu.getMenu().add(((Account) account).name);
                            }
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    emailInput.setText(item.getTitle());
                                    return true;
                                }
                            });
                            popupMenu.show();
                            // Returning true keeps this release from reaching the EditText's own
                            // touch handling, so a tap on the icon only opens the menu.
                            consumed = true;
                        }
                    }
                }
                return consumed;
            }
        });
        if (accounts != null) {
            // The first account's name is the default; with exactly one account no drop-down icon
            // is added, since there is nothing else to pick.
            emailInput.setText(((Account) accounts[0]).name);
            if (accounts.length > 1) {
                emailInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_white_24dp, 0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_email:
                String email = emailInput.getText().toString();
                // Input with no '@', or with no dot in the part after the '@', fails the pattern:
                // the error toast shows and the screen stays open with the text unchanged.
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Intent intent = new Intent();
                    intent.putExtra("intent_key_result_email", email);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.toast_set_email_error), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.cancel_set_email:
                showCancelDialog();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen directly; leaving requires the
        // dialog's cancel button, which sets RESULT_CANCELED.
        showCancelDialog();
    }

    /**
     * The negative button, labelled "cancel", leaves with RESULT_CANCELED and no extra. The
     * positive button only closes the dialog and keeps the user on this screen.
     */
    private void showCancelDialog() {
        DialogBuilder.create(this)
                .setMessage(getString(R.string.alert_left_set_email_title))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SetEmailActivity.this.setResult(RESULT_CANCELED);
                        SetEmailActivity.this.finish();
                    }
                })
                .setPositiveButton(getString(R.string.alert_left_set_email_positive_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .build()
                .show();
    }
}
