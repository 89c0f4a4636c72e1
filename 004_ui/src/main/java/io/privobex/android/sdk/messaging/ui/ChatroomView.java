/*
 * Chat screen widget: it inflates a message list, a text input, a send button and a loading bar,
 * and binds them to a ChatroomManager that arrives asynchronously. connect() empties the list and
 * waits for ChatroomManager.initialize(), then registers an internal event listener and connects
 * the manager. Once that listener hears onConnected, it loads the first history page, reads the
 * chat mode and current user, and sets up the input; each event it receives is also relayed to an
 * optional outside EventListener. History is paged from the top through a load-more row that asks
 * for the next older page when it is bound. Live messages are inserted in creation-time order, and
 * the list follows them only while the user is already at the bottom. The input guards guests: it
 * asks for sign-in in LOGIN mode, or for a nickname in ALL mode while the default name is kept,
 * and each successful send locks the input for the manager's send interval.
 */
package io.privobex.android.sdk.messaging.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.ikala.android.utils.iKalaUtils;

import io.privobex.android.sdk.authentication.identity.Identity;
import io.privobex.android.sdk.base.interfaces.OnResultListener;
import io.privobex.android.sdk.messaging.ChatMetadata;
import io.privobex.android.sdk.messaging.ChatMode;
import io.privobex.android.sdk.messaging.ChatroomManager;
import io.privobex.android.sdk.messaging.Message;
import io.privobex.android.sdk.messaging.User;
import io.privobex.android.sdk.messaging.interfaces.EventListener;
import io.privobex.android.sdk.messaging.message.MessageRequest;
import io.privobex.android.sdk.messaging.ui.interfaces.CredentialAuthorizeListener;
import io.privobex.android.sdk.messaging.ui.interfaces.SendMessageListener;
import io.privobex.android.sdk.messaging.ui.interfaces.SignInListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The host calls connect() before anything that reaches the manager; until then the send button
 * only logs a warning and disconnect() does nothing.
 */
public final class ChatroomView extends FrameLayout {

    private static final String TAG = ChatroomView.class.getSimpleName();

    private RecyclerView messageList;
    private MessageAdapter messageAdapter;
    private EditText inputEditText;
    private Button sendButton;
    private View loadingView;
    /**
     * Pixel padding, resolved once from the theme in initView, placed left, top and right of the
     * nickname field.
     */
    private int dialogPadding;

    private String chatroomId;
    private Identity identity;
    private ChatroomManager chatroomManager;
    private EventListener eventListener;
    private SendMessageListener sendMessageListener;
    private CredentialAuthorizeListener credentialAuthorizeListener;
    private SignInListener signInListener;
    /**
     * Context given to the constructor; hideKeyboard and the fallback drawable loader use it.
     */
    private Context context;

    /**
     * True after scrollToBottom or while the last row is fully visible; addMessage scrolls down
     * for a live message only when it is set.
     */
    private boolean atBottom = false;
    /**
     * Both this and currentUser are set from the manager in onConnected; they stay null before the
     * first connection, which the touch listener checks through currentUser.
     */
    private ChatMode chatMode;
    private User currentUser;
    /**
     * Number of history pages loaded so far; the next request asks for currentPage + 1.
     */
    private int currentPage = 0;
    /**
     * Set while a page request is pending, so a rebound load-more row does not send a second one.
     */
    private boolean loadingPage;

    public ChatroomView(Context context) {
        this(context, null);
    }

    public ChatroomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatroomView(Context context, AttributeSet attrs,
        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflated without attaching, then added by addView once its children are wired.
        ViewGroup mainView = (ViewGroup) layoutInflater
            .inflate(R.layout.chatroom_main_container, this, false);
        this.context = context;

        messageList = (RecyclerView) iKalaUtils.getView(mainView, android.R.id.list);
        loadingView = iKalaUtils.getView(mainView, R.id.loadingBar);

        inputEditText = (EditText) iKalaUtils.getView(mainView, R.id.input);
        // Guests' presses are intercepted here before the field takes focus; see
        // inputTouchListener.
        inputEditText.setOnTouchListener(inputTouchListener);

        sendButton = (Button) iKalaUtils.getView(mainView, R.id.btnSend);
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatroomManager == null) {
                    Log.w(TAG, "Chatroom is not connected. Please call connect function first.");
                    return;
                }

                // The text is read before the field is cleared; the field stays empty whether the
                // send succeeds or fails.
                final String content = inputEditText.getText().toString();
                hideKeyboard();
                inputEditText.setText("");
                listen(chatroomManager.sendMessage(content), new OnResultListener<Void, Exception>() {
                    @Override
                    public void onSuccess(Void result) {
                        // Only a successful send starts the lockout, using the manager's interval
                        // in seconds; a value of 0 or less leaves the input open.
                        startSendCooldown(chatroomManager.getSendMessageInterval());
                        if (sendMessageListener != null) {
                            sendMessageListener.onSuccess(result);
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        if (sendMessageListener != null) {
                            sendMessageListener.onFailure(error);
                        }
                    }
                });
            }
        });

        messageAdapter = new MessageAdapter();
        messageList.setAdapter(messageAdapter);
        messageList.addItemDecoration(new MessageItemDecoration(this.context));
        // Keeps atBottom current as the user scrolls.
        messageList.addOnScrollListener(new LastItemScrollListener());

        addView(mainView);
        TypedValue dialogPaddingValue = new TypedValue();
        // theme attribute holding the padding used around the nickname dialog's input
        getContext().getTheme().resolveAttribute(R.attr.dialogPreferredPadding, dialogPaddingValue,
            true);
        // Converts the resolved dimension to pixels for the current screen density.
        dialogPadding = TypedValue
            .complexToDimensionPixelSize(dialogPaddingValue.data, getResources().getDisplayMetrics());
    }

    /**
     * May be called again to switch rooms: the list is replaced at once, and once initialization
     * succeeds attachManager detaches the earlier manager's listener.
     */
    public void connect(String chatroomId, Identity identity) {
        this.identity = identity;
        this.chatroomId = chatroomId;
        // A new connection's history starts again from the first page, in an empty list.
        currentPage = 0;
        loadingPage = false;
        messageAdapter = new MessageAdapter();
        messageList.setAdapter(messageAdapter);

        // The loading bar stays up until a page arrives, or until a failure, error or disconnect
        // hides it.
        loadingView.setVisibility(VISIBLE);
        listen(ChatroomManager.initialize(), new OnResultListener<ChatroomManager, Exception>() {
            @Override
            public void onSuccess(ChatroomManager chatroomManager) {
                // Reads the identity field when the task completes, so after two quick connect
                // calls the most recent identity is used.
                attachManager(chatroomManager, ChatroomView.this.identity);
                if (credentialAuthorizeListener != null) {
                    credentialAuthorizeListener.onSuccess(chatroomManager);
                }
            }

            @Override
            public void onFailure(Exception error) {
                if (credentialAuthorizeListener != null) {
                    credentialAuthorizeListener.onFailure(error);
                }
                loadingView.setVisibility(GONE);
            }
        });
    }

    private void attachManager(ChatroomManager chatroomManager, Identity identity) {
        // The manager of an earlier connect no longer feeds this view.
        if (this.chatroomManager != null) {
            this.chatroomManager.removeEventListener(internalEventListener);
        }
        this.chatroomManager = chatroomManager;
        this.chatroomManager.addEventListener(internalEventListener);
        // The listener is added before connect, so it is in place for this connection's events.
        this.chatroomManager.connect(chatroomId, identity);
    }

    /**
     * Hands a Task's result or failure to the listener, on the main thread.
     */
    private static <T> void listen(Task<T> task, final OnResultListener<T, Exception> listener) {
        task.addOnSuccessListener(new OnSuccessListener<T>() {
            @Override
            public void onSuccess(T result) {
                listener.onSuccess(result);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                listener.onFailure(e);
            }
        });
    }

    public void disconnect() {
        if (chatroomManager != null) {
            chatroomManager.disconnect();
        }
    }

    /**
     * Needs an attached manager; it is reached from onConnected and from binding the load-more
     * row, both after attachManager.
     */
    private void loadMessages(final boolean scrollToBottom) {
        // One page request at a time: the load-more row may be bound again while it is on its way.
        if (loadingPage) {
            return;
        }
        loadingPage = true;
        // Pages are counted from 1: the first call after connect asks for page 1 with 40 messages
        // per page.
        listen(chatroomManager.getMessages(new MessageRequest.Builder().page(currentPage + 1)
            .perPage(MessageAdapter.PAGE_SIZE).build()), new OnResultListener<Message[], Exception>() {
                @Override
                public void onSuccess(Message[] result) {
                    loadingPage = false;
                    // The counter moves only on success, so a failed page would be asked for again
                    // under the same number.
                    currentPage += 1;
                    // A full page means older messages may exist: 40 results keep or add the
                    // load-more row, 12 remove it. This runs before addMessages, which offsets its
                    // insert by the row.
                    messageAdapter.setLoadMoreEnabled(result.length >= MessageAdapter.PAGE_SIZE);
                    messageAdapter.addMessages(result, scrollToBottom);
                    loadingView.setVisibility(GONE);
                }

                @Override
                public void onFailure(Exception error) {
                    loadingPage = false;
                    // Removing the row stops further paging after an error, since binding that row
                    // is what asks for the next page.
                    messageAdapter.setLoadMoreEnabled(false);
                    loadingView.setVisibility(GONE);
                }
            });
    }

    private void adjustWindowForInput(Window window) {
        // Makes the soft keyboard show when the dialog's window takes focus, so the nickname field
        // can be typed into at once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown forcibly.
        imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private String buildInputHint(User user) {
        // Only a guest who picked a nickname sees it in the hint; members and default-named guests
        // get the generic text.
        if (user.isGuest() && !isDefaultGuestName(user)) {
            return String.format(getResources().getString(R.string.input_hint_guest), user.getName());
        }
        return getResources().getString(R.string.input_hint);
    }

    /**
     * Disabling clears the field's focus but does not disable the field; callers set its enabled
     * state themselves.
     */
    private void updateInputState(boolean isEnabled, String hint) {
        setSendButtonEnabled(isEnabled);
        sendButton.setEnabled(isEnabled);
        inputEditText.setHint(hint);
        if (!isEnabled) {
            inputEditText.clearFocus();
        }
    }

    private void setSendButtonEnabled(boolean enable) {
        sendButton.setEnabled(enable);
        // A disabled button is drawn at 30% opacity.
        sendButton.setAlpha(enable ? 1.0f : 0.3f);
    }

    private void setSendBtnVisibility(int visibility) {
        sendButton.setVisibility(visibility);
    }

    /**
     * A guest in LOGIN mode gets a disabled send button with a sign-in hint; everyone else gets an
     * enabled one with the usual hint.
     */
    private void updateInputForMode(ChatMode chatMode, boolean isGuest) {
        if (isGuest && chatMode.equals(ChatMode.LOGIN)) {
            updateInputState(false, getResources().getString(R.string.plz_signin));
        } else {
            updateInputState(true, buildInputHint(currentUser));
        }
        // The field stays enabled even in LOGIN mode because Android passes touches to an
        // OnTouchListener only for enabled views, and that listener opens sign-in.
        inputEditText.setEnabled(true);
    }

    private void startSendCooldown(int interval) {
        if (interval <= 0) {
            return;
        }
        // Seconds become milliseconds, ticking twice a second: an interval of 3 runs for 3000 ms.
        new SendCooldownTimer(interval * 1000L, 500L).startCooldown();
    }

    /**
     * Returning true consumes the press, so the field gets no focus and no keyboard opens; every
     * other touch goes to the field's own handling.
     */
    private OnTouchListener inputTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // guests are asked for a nickname in ALL mode, or to sign in in LOGIN mode
            if (event.getAction() == MotionEvent.ACTION_DOWN && currentUser != null
                && currentUser.isGuest()) {
                // In ALL mode a guest who already has a nickname types normally; only the default
                // name opens the dialog.
                if (chatMode.equals(ChatMode.ALL)) {
                    if (isDefaultGuestName(currentUser)) {
                        showNicknameDialog();
                        return true;
                    }
                } else if (chatMode.equals(ChatMode.LOGIN)) {
                    // consume the click event.
                    if (signInListener != null) {
                        signInListener.signIn();
                    }
                    // The press is consumed even when no sign-in listener is set.
                    return true;
                }
            }
            // Calling onTouchEvent directly gives the field its usual focus and cursor handling,
            // and its result reports whether the event was handled.
            return v.onTouchEvent(event);
        }
    };

    /**
     * Each callback is relayed to the outside listener when one is set; a few also update this
     * view first.
     */
    private EventListener internalEventListener = new EventListener() {
        @Override
        public void onConnected() {
            // Loads page 1 and jumps to the newest message once it arrives.
            loadMessages(true);
            setSendBtnVisibility(VISIBLE);

            chatMode = chatroomManager.getChatMode();
            currentUser = chatroomManager.getCurrentUser();

            // Expects the manager to report a non-null current user by the time it connects.
            updateInputForMode(chatMode, currentUser.isGuest());
            if (eventListener != null) {
                eventListener.onConnected();
            }
        }

        @Override
        public void onConnectFailed(Exception error) {
            if (eventListener != null) {
                eventListener.onConnectFailed(error);
            }
            // Failure, error and disconnect events each hide the loading bar, since no page may
            // follow them.
            loadingView.setVisibility(GONE);
        }

        @Override
        public void onError(Exception error) {
            if (eventListener != null) {
                eventListener.onError(error);
            }
            loadingView.setVisibility(GONE);
        }

        @Override
        public void onDisconnected() {
            if (eventListener != null) {
                eventListener.onDisconnected();
            }
            loadingView.setVisibility(GONE);
        }

        @Override
        public void onChatWriteModeChanged(ChatMode chatMode) {
            ChatroomView.this.chatMode = chatMode;
            // Uses the currentUser set in onConnected, so this event is expected only after a
            // connection.
            updateInputForMode(chatMode, currentUser.isGuest());
            if (eventListener != null) {
                eventListener.onChatWriteModeChanged(chatMode);
            }
        }

        @Override
        public void onInputIntervalChanged(int interval) {
            if (eventListener != null) {
                eventListener.onInputIntervalChanged(interval);
            }
        }

        @Override
        public void onMessageAdded(Message message) {
            // Live messages are placed by creation time rather than appended; see addMessage.
            messageAdapter.addMessage(message);
            if (eventListener != null) {
                eventListener.onMessageAdded(message);
            }
        }

        @Override
        public void onMessageRemoved(String messageId) {
            // Removal and flush events are only relayed; the adapter keeps its rows.
            if (eventListener != null) {
                eventListener.onMessageRemoved(messageId);
            }
        }

        @Override
        public void onMessageFlushed() {
            if (eventListener != null) {
                eventListener.onMessageFlushed();
            }
        }

        @Override
        public void onUserJoined(User[] joiners) {
            if (eventListener != null) {
                eventListener.onUserJoined(joiners);
            }
        }

        @Override
        public void onUserUpdated(User[] updatingUsers) {
            if (eventListener != null) {
                eventListener.onUserUpdated(updatingUsers);
            }
        }

        @Override
        public void onUserLeft(Integer[] labels) {
            if (eventListener != null) {
                eventListener.onUserLeft(labels);
            }
        }

        @Override
        public void userCount(int numberOfUsers) {
            if (eventListener != null) {
                eventListener.userCount(numberOfUsers);
            }
        }

        @Override
        public void onAggregatedDataAdded(SimpleArrayMap<String, Integer> newData) {
            if (eventListener != null) {
                eventListener.onAggregatedDataAdded(newData);
            }
        }

        @Override
        public void onRawDataAdded(Message rawData) {
            if (eventListener != null) {
                eventListener.onRawDataAdded(rawData);
            }
        }

        @Override
        public void onPinnedMessageUpdated(@Nullable Message pinnedMessage) {
            if (eventListener != null) {
                eventListener.onPinnedMessageUpdated(pinnedMessage);
            }
        }

        @Override
        public void onMetadataUpdated(SimpleArrayMap<String, ChatMetadata> updates) {
            if (eventListener != null) {
                eventListener.onMetadataUpdated(updates);
            }
        }
    };

    /**
     * Null until initialization succeeds after connect.
     */
    public ChatroomManager getChatroomManager() {
        return chatroomManager;
    }

    public void setSendMessageListener(SendMessageListener sendMessageListener) {
        this.sendMessageListener = sendMessageListener;
    }

    public void setCredentialAuthorizeListener(
        CredentialAuthorizeListener credentialAuthorizeListener) {
        this.credentialAuthorizeListener = credentialAuthorizeListener;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setSignInListener(SignInListener listener) {
        this.signInListener = listener;
    }

    private void showNicknameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.enter_nickname));

        final EditText nicknameInput = new AppCompatEditText(getContext());
        // Nicknames are limited to 15 characters as they are typed, on one line.
        nicknameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        nicknameInput.setMaxLines(1);
        nicknameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Padding goes left, top and right only.
        builder.setView(nicknameInput, dialogPadding, dialogPadding, dialogPadding, 0);

        // Null listeners here; the real click handlers are set in onShow, once the buttons exist.
        builder.setPositiveButton(getResources().getString(R.string.common_confirm), null);
        builder.setNegativeButton(getResources().getString(R.string.common_cancel), null);

        final AlertDialog dialog = builder.create();
        adjustWindowForInput(dialog.getWindow());
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // AlertDialog creates its buttons only when shown, which is why they are wired in
                // this callback.
                final Button confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                // Confirm starts disabled because the field starts empty; the watcher below keeps
                // it in step.
                confirmButton.setEnabled(false);

                nicknameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Done submits only what Confirm would: a name that is not empty.
                        if (actionId == EditorInfo.IME_ACTION_DONE && confirmButton.isEnabled()) {
                            updateNickname(nicknameInput.getText().toString());
                            dialog.dismiss();
                        }
                        // Returning false lets the default Done handling run as well.
                        return false;
                    }
                });

                nicknameInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Any non-empty text, even spaces, enables Confirm.
                        confirmButton.setEnabled(s.length() != 0);
                    }
                });


                // Replacing the button's listener means the dialog closes only through these
                // dismiss calls.
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateNickname(nicknameInput.getText().toString());
                        dialog.dismiss();
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Needs an attached manager; the dialog opens only for a guest whose currentUser came from
     * onConnected.
     */
    private void updateNickname(String nickname) {
        listen(chatroomManager.updateNickname(nickname), new OnResultListener<Void, Exception>() {
            @Override
            public void onSuccess(Void result) {
                // The manager may hold a new User for this user by now (from the rename's
                // user_update), so the renamed one is read from it.
                currentUser = chatroomManager.getCurrentUser();
                updateInputState(true, buildInputHint(currentUser));
            }

            @Override
            public void onFailure(Exception error) {
                // The input is left as it was; while the name is still the default, another press
                // reopens the dialog.
                Toast.makeText(getContext(), getResources().getString(R.string.update_nickname_fail),
                    Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean isDefaultGuestName(User user) {
        // Exact, case-sensitive match; it expects a non-null name.
        return user.getName().equals("Guest");
    }

    /**
     * Locks the input for the send interval, counts the remaining seconds in the hint, then
     * reopens it.
     */
    private class SendCooldownTimer extends CountDownTimer {
        private long totalMillis;

        public SendCooldownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Kept so startCooldown can show the full count before the first tick.
            totalMillis = millisInFuture;
        }

        public CountDownTimer startCooldown() {
            updateInputState(false, getResources().getString(R.string.send_msg_time_left_android,
                totalMillis / 1000 + 1));
            // The field itself is disabled here, unlike in updateInputState, so it takes no typing
            // or touch handling during the lockout.
            inputEditText.setEnabled(false);
            return super.start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            updateInputState(false, getResources().getString(R.string.send_msg_time_left_android,
                millisUntilFinished / 1000 + 1));
        }

        @Override
        public void onFinish() {
            // The hint is rebuilt from currentUser, so a nickname set during the lockout shows up.
            updateInputState(true, buildInputHint(currentUser));
            inputEditText.setEnabled(true);
        }
    }

    /**
     * Holds messages oldest first; while hasLoadMore is true, a load-more row sits at position 0
     * and each message is shifted down by one.
     */
    private class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public static final int PAGE_SIZE = 40;
        public static final int TYPE_MESSAGE = 0;
        public static final int TYPE_LOAD_MORE = 1;

        /**
         * Kept sorted by creation time, oldest first, by addMessage and addMessages.
         */
        public List<Message> messages = new ArrayList<>();
        private boolean hasLoadMore = false;
        private LayoutInflater inflater;

        public MessageAdapter() {
            this(null);
        }

        public MessageAdapter(List<Message> messages) {
            if (messages != null) {
                this.messages = messages;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflater is taken from the first parent's context and reused.
            if (inflater == null) {
                inflater = LayoutInflater.from(parent.getContext());
            }

            switch (viewType) {
                case TYPE_LOAD_MORE:
                    View loadView = inflater.inflate(R.layout.load_more, parent, false);
                    return new LoadMoreViewHolder(loadView);
                case TYPE_MESSAGE:
                // Unknown view types fall back to a message row.
                default:
                    View messageView = inflater.inflate(R.layout.message_item, parent, false);
                    return new MessageViewHolder(messageView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof LoadMoreViewHolder) {
                // Binding the load-more row, when the user scrolls to the top, fetches the next
                // older page; loadingPage stops repeat requests while one is pending.
                loadMessages(false);
            } else if (holder instanceof MessageViewHolder) {
                // With the load-more row shown, adapter position 1 maps to messages[0].
                Message message = messages.get(position - (hasLoadMore ? 1 : 0));
                MessageViewBinder.bindNickname(((MessageViewHolder) holder).getNicknameView(), message);
                MessageViewBinder
                    .bindAvatar(((MessageViewHolder) holder).getAvatarView(), message,
                        getDrawableCompat(R.drawable.common_default_avatar));
                MessageViewBinder.bindMessage(((MessageViewHolder) holder).getMessageView(), message);
                MessageViewBinder.bindTime(((MessageViewHolder) holder).getTimeView(), message);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 && hasLoadMore) {
                return TYPE_LOAD_MORE;
            } else {
                return TYPE_MESSAGE;
            }
        }

        @Override
        public int getItemCount() {
            return messages.size() + (hasLoadMore ? 1 : 0);
        }

        public void addMessage(Message message) {
            // Defaults to the front when no message is strictly older, which also covers an empty
            // list.
            int insertPosition = 0;
            // Scans from the newest end: for times 10, 20, 30 a message at 25 stops at 20 and goes
            // in at index 2, one at 5 goes to 0, and one tied with a time lands before the
            // messages sharing that time.
            for (int i = messages.size() - 1; i >= 0; --i) {
                if (compareByTime(message, messages.get(i)) > 0) {
                    insertPosition = i + 1;
                    break;
                }
            }

            messages.add(insertPosition, message);
            // The adapter position adds one for the load-more row.
            notifyItemInserted(insertPosition + (hasLoadMore ? 1 : 0));

            // Follows the new message only if the user was already at the bottom, so reading older
            // history is not interrupted.
            if (atBottom) {
                scrollToBottom();
            }
        }

        public void addMessages(Message[] messages, boolean scrollToBottom) {
            // The page is put at the front, then the whole list is sorted; Collections.sort is
            // stable, so messages with equal times keep their order.
            this.messages.addAll(0, Arrays.asList(messages));
            Collections.sort(this.messages, new Comparator<Message>() {
                @Override
                public int compare(Message lhs, Message rhs) {
                    return compareByTime(lhs, rhs);
                }
            });

            // The page goes in after the load-more row while that row occupies position 0.
            notifyItemRangeInserted(hasLoadMore ? 1 : 0, messages.length);

            // Only the first page after connecting passes true; older pages do not scroll.
            if (scrollToBottom) {
                scrollToBottom();
            }
        }

        /**
         * Returns -1, 0 or 1 by comparing the longs, which keeps the sign right for any two
         * values.
         */
        private int compareByTime(Message msg1, Message msg2) {
            long time1 = msg1.getCreatedDate();
            long time2 = msg2.getCreatedDate();

            if (time1 > time2) {
                return 1;
            } else if (time1 < time2) {
                return -1;
            } else {
                return 0;
            }
        }

        private void scrollToBottom() {
            // The last adapter position, which counts the load-more row.
            messageList.scrollToPosition(getItemCount() - 1);
            // Setting atBottom here lets later live messages keep following until the user scrolls
            // away.
            atBottom = true;
        }

        /**
         * Returns whether the row's state changed; a repeat call with the same value neither
         * changes nor notifies anything.
         */
        public boolean setLoadMoreEnabled(boolean isEnabled) {
            if (hasLoadMore == isEnabled) {
                return false;
            }

            hasLoadMore = isEnabled;
            if (isEnabled) {
                notifyItemInserted(0);
            } else {
                notifyItemRemoved(0);
            }

            return true;
        }

        private Drawable getDrawableCompat(@DrawableRes int id) {
            try {
                // Vector resources load through the support library so they also work on older
                // platforms; a NotFoundException falls back to the platform loader.
                return VectorDrawableCompat.create(getResources(), id, null);
            } catch (Resources.NotFoundException e) {
                return ContextCompat.getDrawable(context, id);
            }
        }

        /**
         * Caches the four child views of a message row, so binding does not look them up again.
         */
        private class MessageViewHolder extends RecyclerView.ViewHolder {

            private ImageView avatarView;
            private TextView nicknameView;
            private TextView timeView;
            private TextView messageView;

            public MessageViewHolder(View itemView) {
                super(itemView);

                avatarView = (ImageView) iKalaUtils.getView(itemView, R.id.avatar);
                nicknameView = (TextView) iKalaUtils.getView(itemView, R.id.nickName);
                timeView = (TextView) iKalaUtils.getView(itemView, R.id.time);
                messageView = (TextView) iKalaUtils.getView(itemView, R.id.message);
            }

            public ImageView getAvatarView() {
                return avatarView;
            }

            public TextView getNicknameView() {
                return nicknameView;
            }

            public TextView getTimeView() {
                return timeView;
            }

            public TextView getMessageView() {
                return messageView;
            }
        }

        /**
         * Carries no fields; being bound is what triggers the next page load.
         */
        private class LoadMoreViewHolder extends RecyclerView.ViewHolder {

            public LoadMoreViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Updates atBottom only when the scroll state changes, such as when a drag or fling settles,
     * not for every scrolled pixel.
     */
    class LastItemScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // The cast expects the list to use a LinearLayoutManager or a subclass.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();
            // On an empty list both sides are -1, so atBottom becomes true.
            atBottom = (lastPosition == (recyclerView.getAdapter().getItemCount() - 1));
        }
    }
}
