/*
 * A SearchView whose pre-IME key dispatch is cut off on Android 7.0 (Build.VERSION_CODES.N) and
 * later and left to SearchView on older versions. The other overrides pass straight to SearchView.
 */
package com.selmeza.navigator.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SearchView;

public class CustomSearchView extends SearchView
{
    public interface CustomSearchViewActionObserver
    {
        public void onKeyboardBackKeyPressed();
    }

    private CustomSearchViewActionObserver observer;

    public CustomSearchView(Context context)
    {
        super(context);
    }

    public CustomSearchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Replaces any earlier observer.
     */
    public void setObserver(CustomSearchViewActionObserver observer)
    {
        this.observer = observer;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
        // Returning false without calling super reports the event as unhandled before the IME, and
        // skips this view's onKeyPreIme and the pre-IME pass to its children. Older versions keep
        // the normal SearchView path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return false;
        }
        else
        {
            return super.dispatchKeyEventPreIme(event);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // note: this callback is not reached on Android 7.0 and later
        return super.onKeyPreIme(keyCode, event);
    }
}
