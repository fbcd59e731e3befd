/*
 * Shows the media store's images as a grid of thumbnails, newest first, and toggles their
 * selection in the hosting picker activity on tap. onCreateView queries the store once, fills an
 * array adapter with Image entries, binds it to the grid and installs a click listener. The
 * selected set lives in ImagePickerActivity. The listener adds or removes the tapped image there
 * and notifies the adapter, whose getView asks the activity whether each image is selected in
 * order to draw an overlay. getView also asks the activity's image fetcher to load thumbnails. The
 * host must be an ImagePickerActivity, or the cast in onCreateView fails.
 */
package nl.solmerel.polypicker;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import nl.solmerel.polypicker.model.Image;

/**
 * Fragment that displays the user's recently taken photographs in a grid.
 */
public class GalleryFragment extends Fragment {
    private static final String TAG = "GalleryFragment";

    /**
     * Per-cell holder kept in the view's tag; mImage records which image the thumbnail was last
     * loaded for.
     */
    class ViewHolder {
        ImageView mThumbnail;
        Image mImage;
    }

    // Activity that holds the list of selected photos
    private ImagePickerActivity mActivity;

    // Adapter that maps the gallery images to views within the grid view
    private ImageGalleryAdapter mGalleryAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The View for this fragment
        View layout = inflater.inflate(R.layout.pp__fragment_gallery, container, false);

        // Initialize the adapter and bind it to the grid view
        mGalleryAdapter = new ImageGalleryAdapter(getActivity());
        GridView galleryGrid = (GridView) layout.findViewById(R.id.pp__gallery_grid);
        // Must be set before the grid calls getView, which reads the activity for the selection
        // state and the image fetcher.
        mActivity = (ImagePickerActivity) getActivity();

        Cursor cursor = null;
        try {
            String[] projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
            // Sorting by DATE_TAKEN descending puts the newest photos first; only the file path
            // and id columns are requested.
            cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            // If the query returns null, the resulting exception is caught below and the grid
            // stays empty; a failure partway through keeps the images already added.
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                // The DATA column holds a file path, which is wrapped as a Uri for the Image
                // model.
                Uri uri = Uri.parse(path);
                mGalleryAdapter.add(new Image(uri, 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the cursor on both the normal and the exception path.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        galleryGrid.setAdapter(mGalleryAdapter);
        galleryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Image image = mGalleryAdapter.getItem(position);

                // Selection is a toggle: whether the activity already holds the image decides
                // between adding and removing it.
                if (!mActivity.containsImage(image)) {
                    mActivity.addImage(image);
                } else {
                    mActivity.removeImage(image);
                }

                // Redraws the visible cells so that the selection overlay reflects the change.
                mGalleryAdapter.notifyDataSetChanged();
            }
        });

        return layout;
    }

    public class ImageGalleryAdapter extends ArrayAdapter<Image> {
        public ImageGalleryAdapter(Context context) {
            // Resource id 0 is never used for inflation, because getView is overridden and
            // inflates its own layout.
            super(context, 0);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A null foreground clears the overlay when a recycled cell now shows an unselected
            // image.
            Drawable noForeground = null;
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.pp__grid_item_gallery_thumbnail, null);

                holder = new ViewHolder();
                holder.mThumbnail = (ImageView) view.findViewById(R.id.pp__thumbnail_image);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Image image = getItem(position);

            boolean isSelected = mActivity.containsImage(image);
            // Assumes the thumbnail layout's root is a FrameLayout, which provides setForeground.
            FrameLayout itemLayout = (FrameLayout) view;
            itemLayout.setForeground((isSelected ? getResources().getDrawable(R.drawable.gallery_photo_selected) : noForeground));

            // Loads the thumbnail only when the cell is new or now shows a different image by
            // Image.equals, so notifyDataSetChanged after a tap updates the overlays without
            // fetching again.
            if (holder.mImage == null || !holder.mImage.equals(image)) {
                mActivity.mImageFetcher.loadImage(image.mUri, holder.mThumbnail);
                holder.mImage = image;
            }

            return view;
        }
    }
}
