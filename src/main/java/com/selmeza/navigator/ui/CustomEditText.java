/*
 * An EditText whose constructors all set the same background drawable. It reports the Back key to
 * one registered observer while the keyboard has focus, and consumes that key.
 */
package com.selmeza.navigator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.selmeza.navigator.R;

public class CustomEditText extends EditText
{
    public interface CustomEditTextActionObserver
    {
        public void onKeyboardBackKeyPressed();
    }

    /**
     * Holds a single listener: setObserver replaces any earlier one, and null stops reporting.
     */
    private CustomEditTextActionObserver observer;

    public CustomEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // set default image
        this.setBackgroundResource(R.drawable.apptheme_textfield);
    }

    public CustomEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // set default image
        this.setBackgroundResource(R.drawable.apptheme_textfield);
    }

    public CustomEditText(Context context)
    {
        super(context);
        // set default image
        this.setBackgroundResource(R.drawable.apptheme_textfield);
    }

    public void setObserver(CustomEditTextActionObserver observer)
    {
        this.observer = observer;
    }

    // catches the back button
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // No action is checked, so the observer can be called for both the down and up events of
        // one press. Back is consumed even with no observer, while other keys return false and go
        // on to normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (observer != null)
            {
                observer.onKeyboardBackKeyPressed();
            }
            // do not pass this event further
            return true;
        }
        return false;
    }
}
