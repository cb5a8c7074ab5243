/*
 * Builds a PIN entry pad from the keyboard layout and keeps the typed digits as a string. Each
 * bound key sends its click to onClick. Number-tagged keys append their label, backspace drops the
 * last character, and each real change is passed to the optional TextChangeListener. The string
 * has no length limit; callers read it through getText or reset it with clear.
 */
package com.lantavel.colorcam.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantavel.colorcam.R;

public class PassCodeKeyboardView extends FrameLayout implements View.OnClickListener {
    /**
     * Starts empty rather than null, so getText and the backspace length check never see null.
     */
    private String text = "";
    TextChangeListener listener;

    public PassCodeKeyboardView(@NonNull Context context) {
        super(context);
        init();
    }

    public PassCodeKeyboardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PassCodeKeyboardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflating with this frame as root adds the keyboard layout as a child, so the key
        // lookups below search views already placed here.
        View keyboardView = inflate(getContext(), R.layout.keyboard, this);
        bindKeys(keyboardView);
    }

    private void bindKeys(View keyboardView) {
        keyboardView.findViewById(R.id.t9_key_0).setOnClickListener(this);
        keyboardView.findViewById(R.id.t9_key_1).setOnClickListener(this);
        keyboardView.findViewById(R.id.t9_key_2).setOnClickListener(this);
        keyboardView.findViewById(R.id.t9_key_3).setOnClickListener(this);
        keyboardView.findViewById(R.id.t9_key_4).setOnClickListener(this);
        keyboardView.findViewById(R.id.t9_key_5).setOnClickListener(this);
        keyboardView.findViewById(R.id.t9_key_6).setOnClickListener(this);
        keyboardView.findViewById(R.id.t9_key_7).setOnClickListener(this);
        keyboardView.findViewById(R.id.t9_key_8).setOnClickListener(this);
        keyboardView.findViewById(R.id.t9_key_9).setOnClickListener(this);
        keyboardView.findViewById(R.id.t9_key_backspace).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Digit keys are recognised by their tag, and the value appended is the key's visible
        // label, so a number key's label must be exactly the digit it enters.
        if (v.getTag() != null && "number_button".equals(v.getTag())) {
            text += ((TextView) v).getText();
            notifyTextChanged();
        } else if (v.getId() == R.id.t9_key_backspace) {
            int length = text.length();
            // Backspace on an empty string does nothing and sends no notification.
            if (length > 0) {
                text = text.substring(0, length - 1);
                notifyTextChanged();
            }

        }
    }

    @NonNull
    public String getText() {
        return text;
    }

    public void setOnTextChangeListener(@Nullable TextChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Notifies the listener even when the text was already empty.
     */
    public void clear(){
        text = "";
        notifyTextChanged();
    }

    private void notifyTextChanged() {
        if (null != listener) {
            listener.onTextChanged(text);
        }
    }

    public interface TextChangeListener {
        void onTextChanged(String newText);
    }
}
