/*
 * Ties a view's chatroom subscription to its window attachment. Attaching calls enableUpdate and
 * detaching calls disableUpdate, each after the FrameLayout's own handling. Subclasses only define
 * how to start and stop following events.
 */
package io.privobex.android.sdk.messaging.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of the views that follow a chatroom's events: they listen only while attached to a window.
 */
public abstract class BaseChatroomInputView extends FrameLayout {

    public BaseChatroomInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts following the chatroom's events.
     */
    public abstract void enableUpdate();

    /**
     * Stops following the chatroom's events.
     */
    public abstract void disableUpdate();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        enableUpdate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        disableUpdate();
    }
}
