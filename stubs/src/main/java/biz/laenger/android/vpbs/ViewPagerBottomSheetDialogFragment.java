/*
 * Stand-in for ViewPagerBottomSheet (biz.laenger.android.vpbs), which is not served: only the
 * members the SDK calls, built on the design library's bottom sheet.
 */
package biz.laenger.android.vpbs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;

/**
 * A dialog fragment showing a ViewPagerBottomSheetDialog.
 */
public class ViewPagerBottomSheetDialogFragment extends AppCompatDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new ViewPagerBottomSheetDialog(getContext(), getTheme());
    }
}
