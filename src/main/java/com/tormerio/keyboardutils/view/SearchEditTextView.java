/*
 * Builds a search box from an inflated layout holding a text field, a delete icon, a divider and a
 * search icon. Typing shows or hides the delete icon and divider, depending on whether the field
 * is empty. The keyboard's search action and a tap on the search icon both hand the current text
 * to the registered OnSearchListener. The delete icon clears the text, or drops focus when the
 * field is already empty. When the window gains focus, the soft keyboard is requested, and style
 * attributes can replace the icons and the background.
 */
package com.tormerio.keyboardutils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormerio.keyboardutils.display.DisplayUtils;
import com.tormerio.keyboardutils.R;
import com.tormerio.keyboardutils.display.BackgroundDrawables;

public class SearchEditTextView extends LinearLayout {
    private EditText editText;
    private ImageView deleteIcon;
    private ImageView searchIcon;
    private View divider;
    /**
     * May stay null, in which case submitSearch only requests focus.
     */
    private OnSearchListener searchListener;

    public interface OnSearchListener {
        void onSearch(String keyword);
    }

    public SearchEditTextView(Context context) {
        this(context, null);
    }

    public SearchEditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's views become children of this LinearLayout and the
        // findViewById calls below can see them.
        layoutInflater.inflate(R.layout.search_edit_view, this, true);

        View rootView = findViewById(R.id.search_edit_text_root_view);
        int backgroundColor = ContextCompat.getColor(getContext(), R.color.search_bg);
        // Default background; it is replaced further down when search_background_color is set in
        // XML.
        rootView.setBackgroundDrawable(BackgroundDrawables.createRipple(backgroundColor, backgroundColor, DisplayUtils.dpToPx(2)));

        editText = (EditText) findViewById(R.id.search_edit_text);
        deleteIcon = (ImageView) findViewById(R.id.search_delete_icon);
        divider = findViewById(R.id.search_divider_view);
        searchIcon = (ImageView) findViewById(R.id.search_button_image);

        // Listeners are attached before the attrs check so that instances built in code, which
        // return early below, still react.
        editText.addTextChangedListener(textWatcher);
        editText.setOnEditorActionListener(editorActionListener);
        deleteIcon.setOnClickListener(clickListener);
        searchIcon.setOnClickListener(clickListener);

        // Without attrs the layout's own icons and the default background stay in place.
        if (attrs == null) {
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SearchEditTextView, 0, 0);
        try {
            // hasValue guards each attribute, so unset ones keep whatever the layout defines
            // rather than the fallback drawables.
            if (typedArray.hasValue(R.styleable.SearchEditTextView_ic_delete)) {
                deleteIcon.setImageResource(typedArray.getResourceId(R.styleable.SearchEditTextView_ic_delete, R.drawable.ic_close_button_circle));
            }

            if (typedArray.hasValue(R.styleable.SearchEditTextView_ic_search)) {
                searchIcon.setImageResource(typedArray.getResourceId(R.styleable.SearchEditTextView_ic_search, R.drawable.ic_locker_search));
            }

            if (typedArray.hasValue(R.styleable.SearchEditTextView_search_background_color)) {
                int bgColor = typedArray.getColor(R.styleable.SearchEditTextView_search_background_color, Color.GRAY);
                rootView.setBackgroundDrawable(BackgroundDrawables.createRipple(bgColor, bgColor, DisplayUtils.dpToPx(2)));
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if a setter throws.
            typedArray.recycle();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Acts only when focus is gained; losing window focus does nothing here.
        if (hasWindowFocus && editText != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // Posted so the work runs on a later pass of the view's message queue, after this
                // focus change has been dispatched.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Brings the delete icon and divider in line with the text the field holds
                        // at that moment.
                        updateIconsVisibility(editText.getText());
                        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires on every edit: typing a first character shows the icons, and deleting the last
            // one hides them again.
            updateIconsVisibility(s);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the search action submits, yet true is returned for every action, so all editor
            // actions count as handled.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                submitSearch();
            }

            return true;
        }
    };

    private void updateIconsVisibility(CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            // GONE rather than INVISIBLE, so the hidden views take no space in the row.
            deleteIcon.setVisibility(GONE);
            divider.setVisibility(GONE);
        } else {
            deleteIcon.setVisibility(VISIBLE);
            divider.setVisibility(VISIBLE);
        }
        invalidate();
    }

    /**
     * Works in two steps: a tap on a non-empty field clears it and keeps focus, and a second tap
     * on the now-empty field gives up focus.
     */
    private void clearSearch() {
        if (TextUtils.isEmpty(editText.getText())) {
            clearFocus();
        } else {
            // Setting empty text fires the TextWatcher, which hides the delete icon and divider.
            editText.setText("");
            editText.requestFocus();
        }

    }

    private void submitSearch() {
        editText.requestFocus();

        if (searchListener != null) {
            // The text is passed as it stands and may be empty.
            searchListener.onSearch(editText.getText().toString());
        }
    }

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both icons, told apart by object identity; clicks from any other
            // view are ignored.
            if (v == searchIcon) {
                submitSearch();

            } else if (v == deleteIcon) {
                clearSearch();
            }
        }
    };

    public void setSearchButtonClickListener(OnSearchListener searchListener) {
        // Replaces any earlier listener; passing null stops search callbacks.
        this.searchListener = searchListener;
    }
}
