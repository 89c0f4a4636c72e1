/*
 * Shows a bottom sheet listing the pin, unpin and delete actions that apply to one message, and
 * reports the chosen action to a listener. Before the sheet is shown, the caller must call
 * setOperationMode, setMessage and setListener. onCreateDialog turns the chosen action indices
 * into list rows through OperationAdapter. A click is routed by the id of the row view, not by its
 * position, and the sheet then closes. The sheet is made non-hideable and is given a peek height
 * equal to the screen height.
 */
package io.privobex.android.sdk.messaging.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import io.privobex.android.sdk.messaging.Message;

public class MessageOperationDialog extends BottomSheetDialogFragment {
    /**
     * ICONS, LABELS and IDS are parallel arrays indexed by the same action value. Pin and unpin
     * share one icon.
     */
    private static final int[] ICONS = new int[]{R.drawable.ic_pin_message,
            R.drawable.ic_pin_message,
            R.drawable.ic_delete};
    private static final int[] LABELS = new int[]{R.string.pin_message,
            R.string.unpin_message,
            R.string.delete_message};
    private static final int[] IDS = new int[]{R.id.pin_message,
            R.id.unpin_message,
            R.id.delete_message};

    /**
     * Holds the action indices picked by setOperationMode. It stays null until that method is
     * called, and onCreate checks for null.
     */
    private int[] actions;
    private OperationListener listener;
    private Message message;

    private AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    // The row id comes from IDS, which getView sets on each bind, so the id names
                    // the action even when a row view has been recycled.
                    int viewId = view.getId();
                    if (viewId == R.id.pin_message) {
                        listener.onPin(message);
                    } else if (viewId == R.id.unpin_message) {
                        // Unpin is the only callback that is not given the message.
                        listener.onUnpin();
                    } else if (viewId == R.id.delete_message) {
                        listener.onDelete(message);
                    }

                    // The sheet closes after any click, including a click whose id matches no
                    // action.
                    MessageOperationDialog.this.dismiss();
                }
            };

    /**
     * Mode 0 gives pin and delete, mode 1 gives delete only, mode 2 gives unpin only. Any other
     * mode throws IllegalArgumentException.
     */
    void setOperationMode(int mode) {
        // Action values index into ICONS, LABELS and IDS: 0 pin, 1 unpin, 2 delete.
        switch (mode) {
            case 0:
                actions = new int[]{0, 2};
                break;
            case 1:
                actions = new int[]{2};
                break;
            case 2:
                actions = new int[]{1};
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    void setMessage(Message message) {
        this.message = message;
    }

    void setListener(OperationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made again by the framework (after a rotation, say), the sheet has lost what only the
        // setters give, so it closes instead of showing.
        if (actions == null) {
            // With showsDialog off, the fragment does not build a dialog, so onCreateDialog, which
            // needs actions, is never run with null.
            setShowsDialog(false);
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        View contentView = View.inflate(getContext(), R.layout.message_operation_dialog, null);
        dialog.setContentView(contentView);

        OperationAdapter operationAdapter = new OperationAdapter(getContext(), actions);

        ListView listView = ViewUtils.findView(contentView, android.R.id.list);
        listView.setDivider(null);
        listView.setAdapter(operationAdapter);
        listView.setOnItemClickListener(itemClickListener);

        // The content view's parent is the bottom sheet container. Its CoordinatorLayout params
        // hold the BottomSheetBehavior, so this lookup only works after setContentView.
        View parent = (View) contentView.getParent();
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)
                parent.getLayoutParams();
        BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) layoutParams.getBehavior();
        // The sheet can't be swiped away, and a peek height of the full screen height opens it
        // fully expanded rather than half shown.
        bottomSheetBehavior.setHideable(false);
        bottomSheetBehavior.setPeekHeight(getScreenHeight());

        return dialog;
    }

    /**
     * Returns the height in pixels of the default display.
     */
    private int getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)
                getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);

        return metrics.heightPixels;
    }

    /**
     * Lists action indices, not stored items. getCount supplies the row count from actions, and
     * getView maps each position to an action.
     */
    private static class OperationAdapter extends ArrayAdapter {
        private int[] actions;

        private LayoutInflater inflater;

        private OperationAdapter(@NonNull Context context, int[] actions) {
            // The layout id is passed to ArrayAdapter, but getView inflates the row itself.
            super(context, R.layout.message_operation_item);

            this.actions = actions;
        }

        @Override
        public int getCount() {
            return actions.length;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            int action = actions[position];

            View view;
            ViewHolder viewHolder;
            if (convertView == null) {
                // The inflater is created on first use from the parent's context and then cached
                // for later rows.
                if (inflater == null) {
                    inflater = LayoutInflater.from(parent.getContext());
                }

                view = inflater.inflate(R.layout.message_operation_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.icon = ViewUtils.findView(view, android.R.id.icon);
                viewHolder.label = ViewUtils.findView(view, android.R.id.title);

                // The holder is stored as the view's tag, so a recycled row reuses its icon and
                // title views without looking them up again.
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Id, icon and label are set on every call, so recycled rows show and run the current
            // action.
            view.setId(IDS[action]);
            viewHolder.icon.setImageResource(ICONS[action]);
            viewHolder.label.setText(parent.getContext().getResources().getString(LABELS[action]));

            return view;
        }

        private static class ViewHolder {
            private ImageView icon;
            private TextView label;
        }
    }

    /**
     * onPin and onDelete receive the message given to setMessage.
     */
    interface OperationListener {
        void onPin(Message message);

        void onUnpin();

        void onDelete(Message message);
    }
}
