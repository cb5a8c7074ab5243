/*
 * Turns the photo grid into a passcode-protected private album. onCreate loads the stored passcode
 * hash and starts either at creating a passcode or at entering one. Each full keypad entry moves
 * passcodeState, and updatePasscodeView maps that state to the prompt, the lock layout and the
 * visibility of the grid. Saving a new passcode also records a device account. Later, "forget
 * passcode" asks that account to confirm its credentials before the passcode is cleared.
 * Select-mode actions are redirected: confirm deletes the selected files and reset unlocks them
 * out of the album.
 */
package com.lantavel.colorcam.album.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantavel.colorcam.ForgetPasscodeActivity;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.SetEmailActivity;
import com.lantavel.colorcam.album.adapter.AlbumAdapter;
import com.lantavel.colorcam.album.database.MediaDatabase;
import com.lantavel.colorcam.album.listener.ItemSelectListener;
import com.lantavel.colorcam.album.media.MediaController;
import com.lantavel.colorcam.album.media.PhotoLockUtils;
import com.lantavel.colorcam.album.model.MediaItem;
import com.lantavel.colorcam.dialog.DialogBuilder;
import com.lantavel.colorcam.utils.ButtonBackgrounds;
import com.lantavel.colorcam.widget.PassCodeDigitalView;
import com.lantavel.colorcam.widget.PassCodeKeyboardView;
import com.tormerio.keyboardutils.dialog.ProgressAdDialog;
import com.kc.analytics.AnalyticsTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PrivateAlbumFragment extends PhotoPickerFragment
        implements View.OnClickListener, ItemSelectListener {
    // 0 unlocked, 1 new passcode, 2 confirm new passcode, 3 confirmation mismatch,
    // 4 input passcode, 5 wrong passcode entered
    private int passcodeState = 0;
    /**
     * Loaded once in onCreate and read only when an entered passcode is checked in states 4 and 5.
     */
    private byte[] passcodeHash;
    /**
     * Holds the first entry of a new passcode while the second entry is compared with it in states
     * 2 and 3.
     */
    private String firstPasscode;

    private View passwordLayout;
    private View forgetPasswordTip;
    private View noPhotoLayout;
    private View googleLoginTip;

    private PassCodeKeyboardView keyboardView;
    private PassCodeDigitalView digitalView;
    private TextView tipText;
    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and after onAttach, so this fixed id replaces any "album_id"
        // value read from the arguments. An arguments bundle is still needed for onAttach.
        albumId = "com.lantavel.colorcam.private.album";
        super.onCreate(savedInstanceState);
        title = getString(R.string.album_toolbar_title_private_album);

        MediaController.getInstance().ensurePrivateAlbumLoaded();
        passcodeHash = MediaDatabase.getInstance().getPasscodeHash();
        // No stored hash means no passcode exists yet, so the user starts by creating one (state
        // 1); otherwise the user must enter it (state 4).
        passcodeState = passcodeHash == null ? 1 : 4;
        if (passcodeState == 4)
            AnalyticsTracker.logEvent("PrivateAlbum_PageInputPassword_show");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forget_pwd_tip:
                AnalyticsTracker.logEvent("PrivateAlbum_PageInputPassword_forgetPassword_clicked");
                Context context = getActivity();
                // When no mailbox account was saved, the passcode is cleared straight away and the
                // user goes back to creating a new one.
                final String googleEmail = PhotoLockUtils.loadMailboxAccount();
                if (TextUtils.isEmpty(googleEmail)) {
                    resetPasscode();
                    return;
                }

                // Looks for a device account of type "com.google" whose name equals the saved
                // address; the first match wins.
                Account account = null;
                AccountManager am = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
                Account[] accountsByType = am.getAccountsByType("com.google");
                if (accountsByType != null && accountsByType.length > 0) {
                    for (Account account1 : accountsByType) {
                        if (googleEmail.equals(account1.name)) {
                            account = account1;
                            break;
                        }
                    }
                }
                // With a matching account the user confirms its credentials in a dialog. Without
                // one, ForgetPasscodeActivity is opened with the saved address.
                if (account != null) {
                    final Account matchedAccount = account;
                    DialogBuilder.create(getActivity())
                            .setTitle(getString(R.string.alert_forget_password_title))
                            .setMessage(getString(R.string.alert_forget_password_message))
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(getString(R.string.alert_verify), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AnalyticsTracker.logEvent("PrivateAlbum_PageForgetPassword_confirm_clicked");
                                    try {
                                        // The request is asynchronous. With a null handler,
                                        // AccountManager posts the callback to the main thread,
                                        // and it runs after this dialog has been dismissed.
                                        AccountManager.get(getActivity()).confirmCredentials(matchedAccount, new Bundle(), getActivity(),
                                                new AccountManagerCallback<Bundle>() {
                                                    @Override
                                                    public void run(AccountManagerFuture<Bundle> future) {
                                                        boolean notify = false;
                                                        try {
                                                            Bundle result = future.getResult();
                                                            // Only an explicit true under KEY_BOOLEAN_RESULT
                                                            // resets the passcode. A missing key, false, or an
                                                            // exception from getResult counts as a failed
                                                            // identification.
                                                            notify = result.containsKey(AccountManager.KEY_BOOLEAN_RESULT) ?
                                                                    result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT) : false;
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        if (notify) {
                                                            resetPasscode();
                                                            AnalyticsTracker.logEvent("PrivateAlbum_ForgetPassword_identifySucceed");
                                                        } else {
                                                            AnalyticsTracker.logEvent("PrivateAlbum_ForgetPassword_identifyFailed");
                                                        }
                                                    }
                                                }, null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        AnalyticsTracker.logEvent("PrivateAlbum_ForgetPassword_identifyFailed");
                                    } finally {
                                        // The dialog closes whether or not the request could be
                                        // started.
                                        dialog.dismiss();
                                    }
                                }
                            }).build().show();
                    // Logged when the dialog is shown, before the user chooses either button.
                    AnalyticsTracker.logEvent("PrivateAlbum_ForgetPassword_identifyRequest");
                } else {
                    AnalyticsTracker.logEvent("PrivateAlbum_ForgetPassword_withoutGoogleaccount");
                    Intent intent = new Intent(getActivity(), ForgetPasscodeActivity.class);
                    intent.putExtra("email", googleEmail);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onAlbumsChanged(List<String> updateAlbums) {
        super.onAlbumsChanged(updateAlbums);
        // Redrawn after the base refresh so the empty-album placeholder follows the album's new
        // item count.
        updatePasscodeView();
    }

    /**
     * Clears the stored passcode and returns to state 1, so the next two full entries define a new
     * passcode.
     */
    private void resetPasscode() {
        passcodeState = 1;
        MediaDatabase.getInstance().clearPasscode();
        updatePasscodeView();
    }

    private void checkGoogleAccount(String passcode) {
        final String passcode1 = passcode;
        final AccountManager accountManager = (AccountManager) getActivity().getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccountsByType("com.google");
        // When the device has accounts, the passcode is saved at once with the first account as
        // the mailbox. SetEmailActivity then lets the user pick another address, which
        // onActivityResult stores for request code 1.
        if (accounts != null && accounts.length > 0) {
            setPasscode(passcode, accounts[0].name);
            startActivityForResult(new Intent(getActivity(), SetEmailActivity.class).putExtra("intent_key_account", accounts), 1);
        } else {
            // Without any account, the login tip is shown and its button starts adding one. The
            // passcode is saved only if that succeeds.
            googleLoginTip.setVisibility(View.VISIBLE);
            View confirmGoogleAccount = getView().findViewById(R.id.confirm_to_login_google_account);
            confirmGoogleAccount.setBackgroundDrawable(ButtonBackgrounds
                    .createRipple(getResources().getColor(R.color.colorAccent), getResources().getDimension(R.dimen.corner_radius)));
            confirmGoogleAccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addGoogleAccount(passcode1, accountManager);
                }
            });
            // Drops back to state 1. The keypad listener then clears the input and redraws, so the
            // user sees the new-passcode prompt behind the login tip.
            passcodeState = 1;
        }
    }

    private void addGoogleAccount(final String passcode, AccountManager accountManager) {
        // Passing the activity lets the system show its own add-account screens. A returned
        // account name saves the passcode; an empty name or cancellation keeps state 1, and I/O or
        // authenticator errors are only printed.
        accountManager.addAccount("com.google",
                "oauth2:https://www.googleapis.com/auth/tasks", null, null, getActivity(), new AccountManagerCallback<Bundle>() {
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            final Bundle result = future.getResult();
                            String accountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                            if (!TextUtils.isEmpty(accountName)) {
                                setPasscode(passcode, accountName);
                            } else {
                                passcodeState = 1;
                            }
                        } catch (OperationCanceledException e) {
                            passcodeState = 1;
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (AuthenticatorException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);

    }

    private void setPasscode(String passcode, String accountName) {
        // Nothing changes unless the database reports the passcode as saved. On success the login
        // tip is hidden and the album unlocks (state 0).
        if (MediaDatabase.getInstance().savePasscode(passcode)) {
            AnalyticsTracker.logEvent("PrivateAlbum_Password_Set");
            PhotoLockUtils.ensureNoMediaFile();
            PhotoLockUtils.saveMailboxAccount(accountName);
            getView().findViewById(R.id.login_google_account_tip).setVisibility(View.GONE);
            passcodeState = 0;
            updatePasscodeView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View w = inflater.inflate(R.layout.album_fragment_private_album, container, false);
        tipText = (TextView) w.findViewById(R.id.pwd_tip_info);
        passwordLayout = w.findViewById(R.id.password_layout);
        forgetPasswordTip = w.findViewById(R.id.forget_pwd_tip);
        noPhotoLayout = w.findViewById(R.id.no_photo_layout);
        googleLoginTip = w.findViewById(R.id.login_google_account_tip);

        forgetPasswordTip.setOnClickListener(this);

        digitalView = (PassCodeDigitalView) w.findViewById(R.id.pass_code_digital_view);
        // The digit display starts empty each time the view is created.
        digitalView.setText("");
        keyboardView = (PassCodeKeyboardView) w.findViewById(R.id.pass_code_keyboard_view);
        keyboardView.setOnTextChangeListener(textChangeListener);

        // The lock icon is hidden while photos are being picked for a collage.
        if (isCollagePhotosMode()) {
            w.findViewById(R.id.lock_img).setVisibility(View.GONE);
        } else {
            w.findViewById(R.id.lock_img).setVisibility(View.VISIBLE);
        }
        // The grid and adapter must exist before updatePasscodeView runs, because it toggles
        // recyclerView and reads the adapter's item count.
        initRecyclerView(w);
        updatePasscodeView();
        return w;
    }

    PassCodeKeyboardView.TextChangeListener textChangeListener = new PassCodeKeyboardView.TextChangeListener() {
        @Override
        public void onTextChanged(String passcode) {
            // Null input and input longer than the display's digit count are ignored. With four
            // digits, "12" is only displayed and "1234" is evaluated.
            if (passcode == null || passcode.length() > digitalView.getDigitCount()) {
                return;
            }
            digitalView.setText(passcode);
            // Any keystroke hides the forget link; a wrong full entry shows it again through state
            // 5.
            forgetPasswordTip.setVisibility(View.INVISIBLE);
            if (passcode.length() != digitalView.getDigitCount()) {
                return;
            }
            // Example with four digits: 1234 in state 1 moves to 2; 1243 in state 2 moves to 3;
            // 1234 in state 3 still matches the first entry and goes on to the account step, while
            // 5555 there returns to state 1.
            switch (passcodeState) {
                case 0:
                    break;
                case 1:
                    firstPasscode = passcode;
                    passcodeState = 2;
                    break;
                case 2:
                    if (firstPasscode != null && firstPasscode.equals(passcode)) {
                        checkGoogleAccount(passcode);
                    } else {
                        passcodeState = 3;
                    }
                    break;
                case 3:
                    if (firstPasscode != null && firstPasscode.equals(passcode)) {
                        checkGoogleAccount(passcode);
                    } else {
                        passcodeState = 1;
                    }
                    break;
                case 4:
                case 5:
                    // States 4 and 5 both compare the entry with the stored hash. A match unlocks
                    // the album; a mismatch shows the tip text and moves to state 5, which also
                    // reveals the forget link.
                    if (PhotoLockUtils.matchesMd5(passcode, passcodeHash)) {
                        AnalyticsTracker.logEvent("PrivateAlbum_Password_Unlock");
                        passcodeState = 0;
                    } else {
                        tipText.setVisibility(View.VISIBLE);
                        passcodeState = 5;
                    }
                    break;
            }
            // The keypad is cleared after every full entry, whatever the outcome, so the next
            // entry starts from zero digits.
            keyboardView.clear();
            updatePasscodeView();
        }
    };

    private void updatePasscodeView() {
        // The views from onCreateView must exist before this runs. States 4 and 5 share the same
        // prompt and differ only in whether the forget link is visible.
        switch (passcodeState) {
            case 0:
                passwordLayout.setVisibility(View.GONE);
                forgetPasswordTip.setVisibility(View.INVISIBLE);
                break;
            case 1:
                tipText.setText(R.string.album_new_pwd);
                passwordLayout.setVisibility(View.VISIBLE);
                forgetPasswordTip.setVisibility(View.INVISIBLE);
                break;
            case 2:
                tipText.setText(R.string.album_confirm_new_pwd);
                passwordLayout.setVisibility(View.VISIBLE);
                forgetPasswordTip.setVisibility(View.INVISIBLE);
                break;
            case 3:
                tipText.setText(R.string.album_not_confirm_new_pwd);
                passwordLayout.setVisibility(View.VISIBLE);
                forgetPasswordTip.setVisibility(View.INVISIBLE);
                break;
            case 4:
                tipText.setText(R.string.album_input_pwd);
                passwordLayout.setVisibility(View.VISIBLE);
                forgetPasswordTip.setVisibility(View.INVISIBLE);
                break;
            case 5:
                tipText.setText(R.string.album_input_pwd);
                passwordLayout.setVisibility(View.VISIBLE);
                forgetPasswordTip.setVisibility(View.VISIBLE);
                break;
        }
        // The grid stays invisible, not gone, while locked, so its layout is kept.
        if (passcodeState == 0) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.INVISIBLE);
        }
        // The empty placeholder appears only once the album is unlocked and the adapter has no
        // items.
        if (passcodeState == 0 && photoAdapter.getItemCount() == 0) {
            noPhotoLayout.setVisibility(View.VISIBLE);
        } else {
            noPhotoLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                String loginAccount = null;
                if (resultCode == Activity.RESULT_OK) {
                    // A cancelled or failed pick leaves loginAccount null.
                    loginAccount = data.getStringExtra("intent_key_result_email");
                }
                // With no returned address, the account saved earlier in checkGoogleAccount stays
                // in place.
                if (!TextUtils.isEmpty(loginAccount)) {
                    PhotoLockUtils.saveMailboxAccount(loginAccount);
                }
                break;
        }
    }

    @Override
    public boolean hideIfNeeded() {
        // Back is consumed first by leaving select mode, then by closing the login tip; only when
        // neither applies does it pass on.
        if (selectMode) {
            exitSelectMode();
            return true;
        } else if (googleLoginTip != null && googleLoginTip.getVisibility() == View.VISIBLE) {
            googleLoginTip.setVisibility(View.GONE);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void confirmSelection() {
        // Unlike the base class, which removes items from the media store, this deletes the
        // selected files through PhotoLockUtils.
        PhotoLockUtils.deleteAlbumFiles(photoAdapter.getSelectedItems());
    }

    @Override
    public void onReset() {
        // The selected items are copied into a separate list, and that list is what unlockPhotos
        // receives.
        ArrayList<MediaItem> toRemove = new ArrayList<>();
        toRemove.addAll(photoAdapter.getSelectedItems());
        PhotoLockUtils.unlockPhotos(getActivity(), toRemove, new ProgressAdDialog.OnFinishListener() {
            @Override
            public void onFinish(boolean ok, boolean cancelled) {
                // The finish callback clears the selection and leaves select mode whatever the ok
                // and cancelled flags say.
                resetSelection();
                if (selectMode) {
                    exitSelectMode();
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();
        AnalyticsTracker.logEvent("tab_PrivateAlbum_clicked");
    }

    @Override
    public String getTitle() {
        // Set in onCreate from a string resource, so it is null if requested before onCreate.
        return title;
    }

    @Override
    public void onItemSelected(AlbumAdapter.AlbumItem item) {
    }

    @Override
    public void onStart() {
        // Defers to the base class, which registers the media listener again after an onStop
        // removed it.
        super.onStart();
    }
}
