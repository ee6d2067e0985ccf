/*
 * Runs a capture, crop and record flow for an invoice photo. onCreate starts the camera, writing
 * to a cache file, on the fragment's first creation only. onActivityResult decodes that file at
 * reduced size, deletes it and hands the bitmap to CropView. CropView fits the image into the view
 * and lets a drag define a crop rectangle clamped to the image. saveCrop writes the cropped JPEG
 * and inserts an invoice_take_actions row with the session's customer, address and user codes,
 * then pops the fragment. The photo field outlives the view, so onCreateView puts it back into a
 * new CropView.
 */
package crop;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import app.db.UiUtils;
import app.invoice.UserSession;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes a photo of an invoice's access code with the camera, lets the user frame the code by
 * dragging a rectangle over it, and records the cropped image as an invoice take action.
 */
public class ImageCropFragment extends Fragment {

	/**
	 * This request code is matched in onActivityResult.
	 */
	public static final int REQUEST_PHOTO = 1;
	private static final int MAX_SIDE = 2048;

	/**
	 * takePhoto sets this to the file the camera writes into, and onActivityResult reads it.
	 */
	public File photoFile;
	/**
	 * Null means no photo has been taken yet. In that case saveCrop starts the camera instead of
	 * saving.
	 */
	public Bitmap photo;
	public CropView cropView;

	/**
	 * Shows the photo fitted into the view with the crop rectangle drawn over it.
	 */
	public static final class CropView extends View {
		public Bitmap bitmap;
		/**
		 * imageRect is where the bitmap sits in view coordinates. The touch clamp keeps cropRect
		 * inside it.
		 */
		public final RectF imageRect = new RectF();
		public final RectF cropRect = new RectF();
		/**
		 * These hold the corner where the current drag began.
		 */
		public float startX, startY;
		private final Paint framePaint = new Paint();
		private final Paint shadePaint = new Paint();

		public CropView(Context context) {
			super(context);
			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setColor(Color.YELLOW);
			framePaint.setStrokeWidth(ApiClient.dpToPx(context, 2));
			shadePaint.setColor(0x80000000);
		}

		public final void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			fitImage();
			// A new bitmap resets the crop to the whole image.
			cropRect.set(imageRect);
			invalidate();
		}

		public final void fitImage() {
			// Before layout the view has no size, so the rect is emptied. onSizeChanged fits the
			// image again later.
			if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
				imageRect.set(0, 0, 0, 0);
				return;
			}
			// The image is fitted with its aspect ratio kept. For example, a 1000x1500 view and a
			// 2000x1500 bitmap give a scale of min(0.5, 1) = 0.5, an image of 1000x750, left 0 and
			// top 375.
			float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
			float w = bitmap.getWidth() * scale;
			float h = bitmap.getHeight() * scale;
			float left = (getWidth() - w) / 2;
			float top = (getHeight() - h) / 2;
			imageRect.set(left, top, left + w, top + h);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			fitImage();
			// Resizing also discards the user's current selection.
			cropRect.set(imageRect);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (bitmap == null) {
				return false;
			}
			// Clamping the touch point keeps the crop rectangle from leaving the image.
			float x = Math.max(imageRect.left, Math.min(imageRect.right, event.getX()));
			float y = Math.max(imageRect.top, Math.min(imageRect.bottom, event.getY()));
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					startX = x;
					startY = y;
					// A touch down starts a zero-size rect. Min and max below let a drag go in any
					// direction.
					cropRect.set(x, y, x, y);
					break;
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					cropRect.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
					break;
				default:
					return false;
			}
			invalidate();
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap == null) {
				return;
			}
			canvas.drawBitmap(bitmap, null, imageRect, null);
			// The four shade bands follow. Top and bottom span the full width, while left and
			// right only span the crop's height, so no area is darkened twice.
			canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, shadePaint);
			canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, shadePaint);
			canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
			canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, shadePaint);
			canvas.drawRect(cropRect, framePaint);
		}

		/**
		 * The part of the photo under the crop rectangle; the whole photo when the rectangle is
		 * empty.
		 */
		public final Bitmap getCroppedBitmap() {
			// A tap with no drag, or a view with no layout yet, returns the whole photo object
			// itself.
			if (imageRect.width() <= 0 || cropRect.width() < 1 || cropRect.height() < 1) {
				return bitmap;
			}
			// A single scale serves both axes because fitImage kept the aspect ratio. For example,
			// an image width of 1000 on a 2000 px bitmap gives 2, so a crop edge 100 px in from
			// the image's left becomes 200.
			float scale = bitmap.getWidth() / imageRect.width();
			Rect source = new Rect(
				(int) ((cropRect.left - imageRect.left) * scale),
				(int) ((cropRect.top - imageRect.top) * scale),
				(int) ((cropRect.right - imageRect.left) * scale),
				(int) ((cropRect.bottom - imageRect.top) * scale));
			// The intersection trims rounding overshoot at the bitmap edges.
			source.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			if (source.width() < 1 || source.height() < 1) {
				return bitmap;
			}
			return Bitmap.createBitmap(bitmap, source.left, source.top, source.width(), source.height());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.BLACK);
		// Touches must not fall through to the screen below while the fragment is shown.
		layout.setClickable(true);
		cropView = new CropView(context);
		// A zero height with weight 1 gives the crop view all the space above the buttons.
		layout.addView(cropView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button photoButton = new Button(context);
		photoButton.setText(R.string.photo);
		photoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		Button acceptButton = new Button(context);
		acceptButton.setText(R.string.accept);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCrop();
			}
		});
		buttons.addView(photoButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
		buttons.addView(acceptButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
		layout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// This re-applies a photo taken before the view was recreated.
		if (photo != null) {
			cropView.setBitmap(photo);
		}
		return layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored fragment does not start the camera again.
		if (savedInstanceState == null) {
			takePhoto();
		}
	}

	public final void takePhoto() {
		File dir = requireContext().getExternalCacheDir();
		photoFile = new File(dir, String.valueOf(System.currentTimeMillis()) + ".jpg");
		// The authority is the package name plus ".fileprovider", and a FileProvider with that
		// authority has to be declared for getUriForFile to succeed. The camera writes through
		// this content Uri.
		Uri uri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".fileprovider", photoFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// This grants the camera app permission to write to the Uri.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			// Failures such as a missing camera app end in an error dialog.
			startActivityForResult(intent, REQUEST_PHOTO);
		} catch (Exception e) {
			UiUtils.showErrorDialog(requireContext(), e.getMessage());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PHOTO) {
			// The length check covers a camera that reports OK but wrote nothing.
			if (resultCode == Activity.RESULT_OK && photoFile != null && photoFile.length() > 0) {
				photo = decodeScaled(photoFile.getAbsolutePath());
				// Only the decoded bitmap is kept, so the full-size file is removed.
				photoFile.delete();
				// cropView is null if the view does not exist yet. onCreateView then takes the
				// photo from the field.
				if (cropView != null && photo != null) {
					cropView.setBitmap(photo);
				}
			} else if (photo == null) {
				// Nothing to crop: the fragment closes again.
				getParentFragmentManager().popBackStack();
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Loads the photo at most MAX_SIDE pixels on its longer side.
	 */
	public static Bitmap decodeScaled(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only pass reads the image size without loading any pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The sample size doubles until the longer side fits. For example, a 4000x3000 photo gives
		// 4000 > 2048 at sample 1 and 2000 at sample 2, so it loads as 2000x1500.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Writes the framed part of the photo to a file and records it with the visit's customer, as the
	 * screen's own accept button records a scanned code.
	 */
	public final void saveCrop() {
		if (photo == null) {
			takePhoto();
			return;
		}
		Context context = requireContext();
		// The saved crop goes to a new timestamp-named file in the cache directory.
		File file = new File(context.getExternalCacheDir(), String.valueOf(System.currentTimeMillis()) + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			// JPEG quality is 85.
			cropView.getCroppedBitmap().compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
			UserSession userSession = UserSession.getInstance(context);
			ContentValues values = new ContentValues();
			values.put("customer_code", userSession.customerCode);
			values.put("customer_address_code", userSession.customerAddressCode);
			// The record is an image, not a scanned code, so the barcode is empty.
			values.put("barcode", "");
			values.put("file_name", file.getAbsolutePath());
			values.put("user_code", userSession.userCode);
			// insertOrThrow raises on failure, so the catch below removes the file that was just
			// written.
			ApiClient.database.insertOrThrow("invoice_take_actions", null, values);
		} catch (Exception e) {
			file.delete();
			UiUtils.showErrorDialog(context, e.getMessage());
			return;
		}
		Toast.makeText(context, getString(R.string.saved_you_may_continue), Toast.LENGTH_LONG).show();
		// After a successful save the fragment closes.
		getParentFragmentManager().popBackStack();
	}
}
