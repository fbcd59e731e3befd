/*
 * Shows a bitmap in a row: getElementView inflates the image layout only when no recycled view is
 * given, keeps the ResizableImageView in a ViewHolder tag and binds the current bitmap.
 */
package de.dortabex.ui.easydialog;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import de.dortabex.AppContext;
import de.dortabex.R;
import de.dortabex.ui.custom.ResizableImageView;

public class EDImageElement implements EDElement {
	private LayoutInflater inflater;
	private Bitmap image;
	/**
	 * Last image view bound by getElementView; null until the first bind, so setImage before that
	 * only stores the bitmap for the next bind.
	 */
	private ResizableImageView imageView;

	public EDImageElement(Bitmap image) {
		this.inflater = LayoutInflater.from(AppContext.getContext());
		this.image = image;
	}

	@Override
	public View getElementView(View convertView) {
		ViewHolder holder;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.ed_imageelement, null);
			holder = new ViewHolder((ResizableImageView)convertView.findViewById(R.id.image));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		holder.image.setImageBitmap(image);
		// Remembered so setImage can update the visible row in place.
		imageView = holder.image;
		return convertView;
	}
	public void setImage(Bitmap image) {
		this.image = image;
		if(imageView != null)
			imageView.setImageBitmap(image);
	}

	@Override
	public int getViewType() {
		return EDElementType.EDELEMENT_TYPE_IMAGE.ordinal();
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	@Override
	public void setLayoutType(EDAdapter.EDAdapterLayoutType layoutType) {

	}

	private static class ViewHolder {
		final ResizableImageView image;
		private ViewHolder(ResizableImageView image) {
			this.image = image;
		}
	}
}
