// Stand-in for TedBottomPicker (an image-picker library that the registry does not serve): a bottom
// sheet listing the images of the device's pictures folder; a tap hands the image's file Uri to the
// listener and closes it. With no picture to list it tells the OnErrorListener and does not open.
package gun0912.tedbottompicker;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TedBottomSheetDialogFragment extends BottomSheetDialogFragment {

    public interface OnImageSelectedListener {
        void onImageSelected(Uri uri);
    }

    public interface OnErrorListener {
        void onError(String message);
    }

    OnImageSelectedListener onImageSelectedListener;
    OnErrorListener onErrorListener;
    private final List<File> images = new ArrayList<>();

    @Override
    public void show(FragmentManager manager, String tag) {
        images.clear();
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().toLowerCase();
                if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                    images.add(file);
                }
            }
        }
        if (images.isEmpty()) {
            if (onErrorListener != null) {
                onErrorListener.onError("No hay imágenes");
            }
            return;
        }
        super.show(manager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.HORIZONTAL);
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        for (final File image : images) {
            ImageView thumbnail = new ImageView(inflater.getContext());
            thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumbnail.setImageURI(Uri.fromFile(image));
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onImageSelectedListener != null) {
                        onImageSelectedListener.onImageSelected(Uri.fromFile(image));
                    }
                    dismiss();
                }
            });
            list.addView(thumbnail);
        }
        return list;
    }
}
