// Stand-in for TedBottomPicker (an image-picker library that the registry does not serve): builds the
// picker; show opens it, create only builds it.
package gun0912.tedbottompicker;

import android.support.v4.app.FragmentActivity;

public class TedBottomPicker {

    public static Builder with(FragmentActivity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final FragmentActivity activity;
        private TedBottomSheetDialogFragment.OnImageSelectedListener onImageSelectedListener;
        private TedBottomSheetDialogFragment.OnErrorListener onErrorListener;

        Builder(FragmentActivity activity) {
            this.activity = activity;
        }

        public Builder setOnImageSelectedListener(TedBottomSheetDialogFragment.OnImageSelectedListener listener) {
            onImageSelectedListener = listener;
            return this;
        }

        public Builder setOnErrorListener(TedBottomSheetDialogFragment.OnErrorListener listener) {
            onErrorListener = listener;
            return this;
        }

        public Builder showTitle(boolean showTitle) {
            return this;
        }

        public TedBottomSheetDialogFragment create() {
            TedBottomSheetDialogFragment picker = new TedBottomSheetDialogFragment();
            picker.onImageSelectedListener = onImageSelectedListener;
            picker.onErrorListener = onErrorListener;
            return picker;
        }

        public void show(TedBottomSheetDialogFragment.OnImageSelectedListener listener) {
            setOnImageSelectedListener(listener);
            create().show(activity.getSupportFragmentManager(), "TedBottomPicker");
        }
    }
}
