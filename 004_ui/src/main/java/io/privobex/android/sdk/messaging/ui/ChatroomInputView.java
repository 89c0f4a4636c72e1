/*
 * Provides the chat input bar: a text field, a send button and a sticker button that post messages
 * through a ChatroomManager. The view registers an EventListener on the manager, and connection,
 * user-update and chat-mode events refresh the cached user and mode and then recompute the hint
 * and enabled state in updateInputState. Touches and sticker clicks from guests are redirected to
 * sign-in or to a nickname dialog, depending on the chat mode. Each successful send clears the
 * field and can start a countdown that locks input for the manager's send interval. The
 * nicknameUpdated flag is kept across state saves through SavedState.
 */
package io.privobex.android.sdk.messaging.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.view.AbsSavedState;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import io.privobex.android.sdk.base.interfaces.OnResultListener;
import io.privobex.android.sdk.messaging.ChatMetadata;
import io.privobex.android.sdk.messaging.ChatMode;
import io.privobex.android.sdk.messaging.ChatroomManager;
import io.privobex.android.sdk.messaging.ChatroomState;
import io.privobex.android.sdk.messaging.Message;
import io.privobex.android.sdk.messaging.MessagingException;
import io.privobex.android.sdk.messaging.Role;
import io.privobex.android.sdk.messaging.User;
import io.privobex.android.sdk.messaging.interfaces.EventListener;
import io.privobex.android.sdk.messaging.ui.interfaces.SignInListener;
import io.privobex.android.sdk.messaging.ui.sticker.panel.StickerPanelAdapter;
import io.privobex.android.sdk.messaging.ui.sticker.panel.StickerPanelDialog;
import io.privobex.android.sdk.messaging.ui.sticker.panel.preference.BasePreferenceManager;

import java.util.List;

public class ChatroomInputView extends BaseChatroomInputView implements StickerPanelDialog.OnStickerMessageListener {

    private static final String LOG_TAG = ChatroomInputView.class.getSimpleName();

    private EditText inputEditText;
    private View sendButton;
    private View stickerButton;

    /**
     * Pixel size of the theme's dialogPreferredPadding, resolved once in initView and used as the
     * nickname dialog's side and top padding.
     */
    private int dialogPadding;

    private ChatMode chatMode;
    private User currentUser;
    /**
     * Becomes true only after updateNickname succeeds. It is written to SavedState so a recreated
     * view does not ask a guest for a nickname again.
     */
    private boolean nicknameUpdated;

    private SignInListener signInListener;
    /**
     * Stays null unless the host activity is a FragmentActivity. The sticker button is made
     * visible only when this is set, because showStickerPanel needs its fragment manager.
     */
    private FragmentActivity activity;
    private StickerPanelAdapter stickerAdapter;

    /**
     * The listener callers pass to setOnTouchListener. It gets touch events from the edit text
     * once touchListener has not consumed them.
     */
    private View.OnTouchListener externalTouchListener;

    private OnCompleteListener<Void> sendMessageListener;

    private ChatroomManager chatroomManager;

    /**
     * Attached to the edit text. On a guest's ACTION_DOWN it consumes the touch and starts sign-in
     * for ANCHOR and LOGIN modes, or opens the nickname dialog in ALL mode until a nickname is
     * set. Every other touch goes to the external listener and then, if that one returns false, to
     * the edit text's own onTouchEvent, so normal focus and cursor handling still happens.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // define touch action
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (currentUser != null && currentUser.isGuest()) {
                    switch (chatMode) {
                        case ANCHOR:
                        case LOGIN:
                            if (signInListener != null) {
                                signInListener.signIn();
                            }
                            return true;
                        case ALL:
                            if (!nicknameUpdated) {
                                showNicknameDialog();
                                return true;
                            }
                            break;
                    }
                }
            }
            // pass touch action to external touch listener
            return (externalTouchListener != null && externalTouchListener.onTouch(ChatroomInputView.this, event)) || v.onTouchEvent(event);
        }
    };

    /**
     * Only connection, user-update and write-mode events change state here. Each one refreshes
     * currentUser or chatMode before calling updateInputState, which reads both.
     */
    private EventListener eventListener = new EventListener() {
        @Override
        public void onConnected() {
            currentUser = chatroomManager.getCurrentUser();
            chatMode = chatroomManager.getChatMode();
            updateInputState();
            if (activity != null) {
                // The sticker button appears only after a connection and only with a
                // FragmentActivity host.
                setBtnStickerVisible(true);
            }
        }

        @Override
        public void onConnectFailed(Exception e) {

        }

        @Override
        public void onMetadataUpdated(SimpleArrayMap<String, ChatMetadata> chatMetadataMap) {

        }

        @Override
        public void onError(Exception e) {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onMessageAdded(Message message) {

        }

        @Override
        public void onMessageRemoved(String messageId) {

        }

        @Override
        public void onAggregatedDataAdded(SimpleArrayMap<String, Integer> map) {

        }

        @Override
        public void onRawDataAdded(Message message) {

        }

        @Override
        public void onMessageFlushed() {

        }

        @Override
        public void onUserJoined(User[] users) {

        }

        @Override
        public void onUserUpdated(User[] users) {
            // Users are matched by label. A matching entry replaces the cached user, so role and
            // name changes reach the hint. updateNickname also calls this directly with the
            // manager's current user.
            for (User user : users) {
                if (user.getLabel().equals(currentUser.getLabel())) {
                    currentUser = user;
                    updateInputState();
                }
            }
        }

        @Override
        public void onUserLeft(Integer[] labels) {

        }

        @Override
        public void userCount(int count) {

        }

        @Override
        public void onChatWriteModeChanged(ChatMode chatWriteMode) {
            chatMode = chatWriteMode;
            updateInputState();
        }

        @Override
        public void onInputIntervalChanged(int interval) {

        }

        @Override
        public void onPinnedMessageUpdated(@Nullable Message pinnedMessage) {

        }
    };

    public ChatroomInputView(Context context) {
        this(context, null);
    }

    public ChatroomInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here, so initView runs exactly once for each instance.
     */
    public ChatroomInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    /**
     * Starts event delivery from the current manager; disableUpdate stops it. Neither does
     * anything before a manager is set.
     */
    @Override
    public void enableUpdate() {
        if (chatroomManager != null) {
            chatroomManager.addEventListener(eventListener);
        }
    }

    @Override
    public void disableUpdate() {
        if (chatroomManager != null) {
            chatroomManager.removeEventListener(eventListener);
        }
    }

    /**
     * Inflates the themed layout, wires the edit text, send and sticker buttons, and reads the
     * Chatroom styleable attributes. The TypedArray stays open until the end of the method and is
     * recycled there.
     */
    private void initView(AttributeSet attrs) {
        // initialize inflater with chatroom theme wrapper
        final Context themeContext = new ContextThemeWrapper(getContext(), R.style.ChatroomTheme);

        final LayoutInflater inflater = LayoutInflater.from(themeContext);
        // Inflated with attachToRoot false and then added with addView below, so the layout params
        // come from this view.
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.chatroom_input_layout, this, false);

        // get the value of dialog's padding
        final TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.dialogPreferredPadding, outValue, true);
        dialogPadding = getResources().getDimensionPixelSize(outValue.resourceId);

        addView(layout);

        // use chatroom theme wrapper for following
        TypedArray a = themeContext.obtainStyledAttributes(attrs, R.styleable.Chatroom, 0, R.style.ChatroomTheme);

        BasePreferenceManager.init(getContext());

        Activity act = ViewUtils.getActivity(layout);
        if (act instanceof FragmentActivity) {
            activity = (FragmentActivity) act;
        }

        inputEditText = ViewUtils.findView(layout, R.id.inputEditText);
        // Falls back to 4 lines when the inputMaxLines attribute is not set.
        setInputMaxLines(a.getInt(R.styleable.Chatroom_inputMaxLines, 4));
        inputEditText.setOnTouchListener(touchListener);
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Sends only when the action matches the IME action set on the field. An empty
                // field returns false, so the keyboard keeps its default handling.
                if (actionId == v.getImeOptions()) {
                    CharSequence text = v.getText();
                    if (TextUtils.isEmpty(text)) {
                        return false;
                    }
                    sendMessage(text.toString());
                    return true;
                }
                return false;
            }
        });
        inputEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the send button's enabled state in step with whether the field has text,
                // checking first so the button is not reset on every keystroke.
                if (s.length() != 0) {
                    if (!sendButton.isEnabled()) {
                        setSendButtonEnabled(true);
                    }
                    // convert newLine '\n' to space " "
                    String noNewLineContent = s.toString().replaceAll("\\n", " ");
                    // Calling setText starts this watcher again, but the second pass finds no
                    // newline, so the recursion stops after one level. One character is swapped
                    // for one, so the saved cursor index stays valid; for example "hi\nyou" with
                    // the cursor at 3 becomes "hi you" with the cursor still at 3.
                    if (!TextUtils.equals(s.toString(), noNewLineContent)) {
                        final int cursorIndex = inputEditText.getSelectionEnd();
                        inputEditText.setText(noNewLineContent);
                        inputEditText.setSelection(cursorIndex);
                    }
                } else if (sendButton.isEnabled()) {
                    setSendButtonEnabled(false);
                }
            }
        });


        sendButton = ViewUtils.findView(layout, R.id.btnSend);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage(inputEditText.getText().toString());
            }
        });

        stickerButton = ViewUtils.findView(layout, R.id.btnSticker);
        stickerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the same guest gating as touchListener before the sticker panel may
                // open.
                if (currentUser.isGuest()) {
                    switch (chatMode) {
                        case ANCHOR:
                        case LOGIN:
                            if (signInListener != null) {
                                signInListener.signIn();
                            }
                            return;
                        case ALL:
                            if (!nicknameUpdated) {
                                showNicknameDialog();
                                return;
                            }
                            break;
                    }
                }
                showStickerPanel();
            }
        });

        setChatroomManager(chatroomManager);

        a.recycle();
    }

    /**
     * Overrides View's setter. The listener is stored and called from touchListener instead of
     * being attached to this view itself.
     */
    public void setOnTouchListener(View.OnTouchListener listener) {
        externalTouchListener = listener;
    }

    /**
     * The completion listener is attached even when sendInternal returns an already failed or
     * already finished task. A Task calls listeners added after completion right away, so
     * rejections reach it too.
     */
    public void sendMessage(String message) {
        Task<Void> task = sendInternal(message);
        if (sendMessageListener != null) {
            task.addOnCompleteListener(sendMessageListener);
        }
    }

    /**
     * Use this function for setting input view max lines.
     *
     * @param maxLines use 1 for one line input only
     */
    public ChatroomInputView setInputMaxLines(int maxLines) {
        // Any value below 1 is rejected, so 0 and negative values throw.
        if (maxLines < 1) {
            throw new IllegalArgumentException("Must larger than 1.");
        }

        // One line drops the multi-line flag, so the keyboard does not offer a newline. Larger
        // values add TYPE_TEXT_FLAG_MULTI_LINE, and afterTextChanged still turns typed newlines
        // into spaces.
        if (maxLines == 1) {
            inputEditText.setInputType(InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        } else {
            inputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }

        inputEditText.setMaxLines(maxLines);
        return this;
    }

    public int getInputMaxLines() {
        return TextViewCompat.getMaxLines(inputEditText);
    }

    /**
     * Rejects sends in this order: no manager, empty text, then a disabled field, which
     * updateInputState and the countdown use to block input. Each rejection is returned as a
     * failed Task wrapping RequestRejectedException rather than thrown.
     */
    private Task<Void> sendInternal(String message) {
        if (chatroomManager == null) {
            Log.w(LOG_TAG, "Chatroom is not connected. Please call connect function first.");
            return Tasks.forException(new MessagingException.RequestRejectedException(new IllegalStateException("Chatroom is not connected. Please call connect function first.")));
        }

        if (TextUtils.isEmpty(message)) {
            return Tasks.forException(new MessagingException.RequestRejectedException(new IllegalArgumentException("Message is empty, say something please.")));
        }

        if (!inputEditText.isEnabled()) {
            Log.w(LOG_TAG, "Current user can't talk in this mode");
            return Tasks.forException(new MessagingException.RequestRejectedException(new IllegalStateException("Input is disabled.")));
        }

        ViewUtils.hideSoftKeyboard(getContext(), getWindowToken());

        // Clears the field only when it holds text, so a sticker send also clears any typed draft.
        // It then starts the rate-limit countdown using the manager's interval in seconds.
        final OnSuccessListener<Void> successCallForViewClearing = new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (!TextUtils.isEmpty(inputEditText.getText().toString())) {
                    inputEditText.setText("");
                    inputEditText.clearFocus();
                }
                startCountDown(chatroomManager.getSendMessageInterval());
            }
        };

        // Non-blocked users get the manager's real send task, and the view is cleared only if it
        // succeeds.
        if (chatroomManager.getCurrentUser().getRole() != Role.BLOCKED) {
            return chatroomManager.sendMessage(message).addOnSuccessListener(successCallForViewClearing);
        } else {
            // fake message for blocked user
            successCallForViewClearing.onSuccess(null);
            chatroomManager.addFakeMessage(new Message.Builder("").buildCreator(chatroomManager.getCurrentUser())
                    .buildText(message).buildCreatedDate(System.currentTimeMillis()).build());
            return Tasks.forResult(null);
        }
    }

    /**
     * A null argument leaves the current manager and its listener untouched. Otherwise the
     * listener is moved from the old manager to the new one, so only one manager delivers events
     * at a time.
     */
    public void setChatroomManager(@NonNull ChatroomManager chatroomManager) {
        if (chatroomManager == null) {
            return;
        }

        if (this.chatroomManager != null) {
            this.chatroomManager.removeEventListener(eventListener);
        }

        this.chatroomManager = chatroomManager;
        this.chatroomManager.addEventListener(eventListener);

        // A manager that is already connected will not fire onConnected again, so it is called
        // directly to load the user, mode and sticker button.
        if (this.chatroomManager.getChatroomState() == ChatroomState.CONNECTED) {
            eventListener.onConnected();
        }
    }

    /**
     * The send button is enabled only when input is allowed and the field is not empty. Clearing
     * focus on disable lets the keyboard's target move away from the locked field.
     */
    private void setInputHint(boolean isEnabled, String hint) {
        setSendButtonEnabled(isEnabled && !TextUtils.isEmpty(inputEditText.getText()));
        inputEditText.setHint(hint);
        if (!isEnabled) {
            inputEditText.clearFocus();
        }
    }

    private void setSendButtonEnabled(boolean enable) {
        sendButton.setEnabled(enable);
        // A disabled button is dimmed to 30 percent opacity, not hidden.
        sendButton.setAlpha(enable ? 1.0f : 0.3f);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable state = super.onSaveInstanceState();

        SavedState savedState = new SavedState(state);
        savedState.nicknameUpdated = nicknameUpdated;
        return savedState;
    }

    /**
     * Restores the nickname flag and then re-runs setChatroomManager with the current manager.
     * This detaches and reattaches the listener and, if connected, recomputes the hint with the
     * restored flag.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        nicknameUpdated = savedState.nicknameUpdated;
        setChatroomManager(chatroomManager);
    }

    /**
     * Decides the hint, send button and field state from chatMode and currentUser, and must only
     * run after both are set. A LOGIN-mode guest keeps an enabled field with the sign-in hint, so
     * touchListener can catch the tap. In ANCHOR mode, NORMAL, BLOCKED and UNKNOWN roles get the
     * anchor hint, and only guests keep an enabled field, for the same touch reason. All other
     * cases, including ALL mode, fall through to the normal hint with input enabled.
     */
    private void updateInputState() {
        switch (chatMode) {
            case LOGIN:
                if (currentUser.isGuest()) {
                    setInputHint(false, getResources().getString(R.string.plz_signin));
                    inputEditText.setEnabled(true);
                    return;
                }
                break;
            case ANCHOR:
                Role role = currentUser.getRole();
                if (role == Role.NORMAL || role == Role.BLOCKED || role == Role.UNKNOWN) {
                    setInputHint(false, getResources().getString(R.string.anchor_chat_mode));
                    inputEditText.setEnabled(currentUser.isGuest());
                    return;
                }
                break;
        }
        setInputHint(true, getInputHint(currentUser));
        inputEditText.setEnabled(true);
    }

    private void setBtnStickerVisible(boolean visible) {
        stickerButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The interval is in seconds and zero or negative means no limit. For example, 3 becomes a
     * 3000 ms timer that ticks every 500 ms.
     */
    private void startCountDown(int interval) {
        if (interval <= 0) {
            return;
        }
        new InputCountDownTimer(interval * 1000L, 500).startTimer();
    }

    /**
     * Only a guest who has set a nickname sees the name-formatted hint; everyone else gets the
     * generic one.
     */
    private String getInputHint(User me) {
        if (me.isGuest() && nicknameUpdated) {
            return String.format(getResources().getString(R.string.input_hint_guest), me.getName());
        }
        return getResources().getString(R.string.input_hint);
    }

    /**
     * Both paths end in nameListener.onSuccess. That sets nicknameUpdated and pushes the manager's
     * current user through onUserUpdated, which refreshes currentUser and the hint. A failure
     * shows a long toast and leaves the flag unchanged.
     */
    private void updateNickname(String nickname) {
        final OnResultListener<Void, Exception> nameListener = new OnResultListener<Void, Exception>() {
            @Override
            public void onSuccess(Void aVoid) {
                nicknameUpdated = true;
                eventListener.onUserUpdated(new User[]{ chatroomManager.getCurrentUser() });
            }

            @Override
            public void onFailure(Exception e) {
                Toast.makeText(getContext(), getResources().getString(R.string.update_nickname_fail), Toast.LENGTH_LONG).show();
            }
        };

        if (currentUser.getRole() != Role.BLOCKED) {
            chatroomManager.updateNickname(nickname)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            nameListener.onSuccess(aVoid);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            nameListener.onFailure(e);
                        }
                    });
        } else {
            // set local user name for blocked user
            currentUser.setName(nickname);
            nameListener.onSuccess(null);
        }
    }

    /**
     * Builds a nickname prompt limited to 15 characters. The buttons are created with null
     * listeners and then rewired in onShow, because AlertDialog buttons exist only after the
     * dialog is shown and the default listeners would dismiss it with no check.
     */
    private void showNicknameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.enter_nickname));

        final EditText input = new AppCompatEditText(getContext());

        // restrict nickname length
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        input.setInputType(InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);

        builder.setPositiveButton(getResources().getString(R.string.common_confirm), null);
        builder.setNegativeButton(getResources().getString(R.string.common_cancel), null);

        final AlertDialog alertDialog = builder.create();
        // Asks the window to show the soft keyboard as soon as the dialog appears.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        alertDialog.setView(input, dialogPadding, dialogPadding, dialogPadding, 0);

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final Button btnNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // Confirm starts disabled and is enabled by the watcher below only while the field
                // has text.
                btnPositive.setEnabled(false);
                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Done submits only what Confirm would: a name that is not empty.
                        if (actionId == v.getImeOptions() && btnPositive.isEnabled()) {
                            updateNickname(input.getText().toString());
                            alertDialog.dismiss();
                        }
                        // Returning false leaves the keyboard action to its default handling even
                        // after a submit.
                        return false;
                    }
                });
                input.addTextChangedListener(new TextWatcherAdapter() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        btnPositive.setEnabled(s.length() != 0);
                    }
                });
                btnPositive.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateNickname(input.getText().toString());
                        alertDialog.dismiss();
                    }
                });
                btnNegative.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
            }
        });

        alertDialog.show();
    }

    public void setSendMessageListener(OnCompleteListener<Void> listener) {
        sendMessageListener = listener;
    }

    public void setSignInListener(SignInListener signInListener) {
        this.signInListener = signInListener;
    }

    /**
     * Does nothing when the manager has no sticker list. The adapter is built from the first list
     * and then reused for every later panel, and it is released in onDetachedFromWindow.
     */
    private void showStickerPanel() {
        List stickerList = chatroomManager.getSticker();
        if (stickerList == null) {
            return;
        }

        if (stickerAdapter == null) {
            stickerAdapter = new StickerPanelAdapter(stickerList);
        }

        StickerPanelDialog stickerPanelDialog = new StickerPanelDialog();
        stickerPanelDialog.setStickers(chatroomManager.getSticker());
        stickerPanelDialog.setStickerAdapter(stickerAdapter);
        stickerPanelDialog.setOnStickerMessageListener(this);
        // Relies on activity being non-null, which holds because the sticker button is shown only
        // when activity was resolved.
        stickerPanelDialog.show(activity.getSupportFragmentManager(), stickerPanelDialog.getTag());
    }

    /**
     * Stickers are sent as ordinary text messages, so they go through the same checks and
     * countdown as typed text.
     */
    @Override
    public void onStickerMessage(String stickerMessage) {
        sendMessage(stickerMessage);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (stickerAdapter != null) {
            stickerAdapter.release();
        }
    }

    /**
     * Locks the field for the send interval and shows the seconds left. Adding 1 rounds up: 2500
     * ms left shows 3, 400 ms shows 1, and the starting 3000 ms shows 4.
     */
    private class InputCountDownTimer extends CountDownTimer {

        private long totalMillis;

        InputCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalMillis = millisInFuture;
        }

        /**
         * Sets the locked hint and disables the field before starting, so sendInternal rejects
         * sends from the first moment of the countdown.
         */
        CountDownTimer startTimer() {
            setInputHint(false, getResources().getString(R.string.send_msg_time_left_android, totalMillis / 1000 + 1));
            inputEditText.setEnabled(false);
            return super.start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            setInputHint(false, getResources().getString(R.string.send_msg_time_left_android, millisUntilFinished / 1000 + 1));
        }

        /**
         * Restores the normal hint and re-enables the field.
         */
        @Override
        public void onFinish() {
            setInputHint(true, getInputHint(currentUser));
            inputEditText.setEnabled(true);
        }
    }

    /**
     * Empty TextWatcher methods, so the anonymous watchers above only need to override
     * afterTextChanged.
     */
    private abstract static class TextWatcherAdapter implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * Holds only nicknameUpdated, stored as one byte after the parent state. The constructor must
     * read the fields in the same order writeToParcel writes them.
     */
    private static class SavedState extends AbsSavedState {
        boolean nicknameUpdated;

        public static final Creator<SavedState> CREATOR =
                ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                        return new SavedState(in, loader);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                });

        SavedState(Parcel source, ClassLoader loader) {
            super(source, loader);
            nicknameUpdated = source.readByte() != 0;
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeByte((byte) (nicknameUpdated ? 1 : 0));
        }
    }
}
