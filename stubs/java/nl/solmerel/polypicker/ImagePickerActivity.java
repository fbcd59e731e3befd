// Stand-in for nl.solmerel.polypicker.ImagePickerActivity (the Polypicker image picker library, of
// which only GalleryFragment is in the project). It hosts GalleryFragment, keeps the selection up
// to the configured limit and returns the selected image URIs when "Done" is tapped. The camera
// button hands off to the device's camera app and adds the photo it returns.
package nl.solmerel.polypicker;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import nl.solmerel.polypicker.model.Image;
import nl.solmerel.polypicker.utils.ImageFetcher;

public class ImagePickerActivity extends FragmentActivity {

    public static final String EXTRA_IMAGE_URIS = "nl.solmerel.changer.nl.polypicker.extra.selected_image_uris";

    private static final int REQUEST_CAMERA = 1;

    private static Config sConfig = new Config.Builder().build();

    public ImageFetcher mImageFetcher;

    private final List<Image> mSelectedImages = new ArrayList<>();
    private TextView mSelectionCount;

    public static void setConfig(Config config) {
        sConfig = config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pp__activity_image_picker);

        int thumbnailSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                getResources().getDisplayMetrics());
        mImageFetcher = new ImageFetcher(this, thumbnailSize);

        findViewById(R.id.pp__top_bar).setBackgroundColor(getResources().getColor(sConfig.getTabBackgroundColor()));
        mSelectionCount = (TextView) findViewById(R.id.pp__selection_count);
        mSelectionCount.setTextColor(getResources().getColor(sConfig.getTabSelectionIndicatorColor()));

        Button cameraButton = (Button) findViewById(R.id.pp__btn_camera);
        cameraButton.setBackgroundColor(getResources().getColor(sConfig.getCameraButtonColor()));
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ImagePickerActivity.this, R.string.pp__no_camera, Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.pp__btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Parcelable[] uris = new Parcelable[mSelectedImages.size()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = mSelectedImages.get(i).mUri;
                }
                Intent data = new Intent();
                data.putExtra(EXTRA_IMAGE_URIS, uris);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.pp__fragment_container, new GalleryFragment())
                    .commit();
        }
        updateSelectionCount();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            // Without an output file the camera app returns a small bitmap, which goes to the
            // media store so that the photo has a URI like the gallery's images.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            if (photo != null) {
                String url = MediaStore.Images.Media.insertImage(getContentResolver(), photo, null, null);
                if (url != null) {
                    addImage(new Image(Uri.parse(url), 0));
                }
            }
        }
    }

    /**
     * Beyond the selection limit the image is not added.
     */
    public void addImage(Image image) {
        if (mSelectedImages.size() >= sConfig.getSelectionLimit()) {
            Toast.makeText(this, getString(R.string.pp__selection_limit, sConfig.getSelectionLimit()), Toast.LENGTH_SHORT).show();
            return;
        }
        mSelectedImages.add(image);
        updateSelectionCount();
    }

    public void removeImage(Image image) {
        mSelectedImages.remove(image);
        updateSelectionCount();
    }

    public boolean containsImage(Image image) {
        return mSelectedImages.contains(image);
    }

    private void updateSelectionCount() {
        mSelectionCount.setText(getString(R.string.pp__selected_count, mSelectedImages.size()));
    }
}
