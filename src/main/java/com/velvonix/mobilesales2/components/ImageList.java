/*
 * Shows a row of 70 dp image thumbnails with camera and gallery buttons. It tracks each
 * thumbnail's id and path and turns camera or gallery results into scaled JPEG files in the
 * external cache. Pressing an add button records this list in the static pendingList and starts an
 * activity for result. When that result is passed to this list's onActivityResult, it saves the
 * file, asks the ActionListener for an id and adds the thumbnail. Paths under the cache directory
 * are files the list owns and deletes when an image is removed or cleared; any other path is
 * loaded by URL. Removal goes through ImageLongClickListener and RemoveConfirmListener, which edit
 * this class's public fields directly.
 */
package com.velvonix.mobilesales2.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.velvonix.mobilesales2.ImageActivity;
import com.velvonix.mobilesales2.R;

import app.handlers.MaskWarper;
import app.invoice.UserSession;
import app.db.ApiClient;
import app.db.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ImageList extends LinearLayout {
    /**
     * This field is static, so only one list at a time is recorded as waiting for a camera or
     * gallery result. Starting a new request from any list replaces it.
     */
    public static ImageList pendingList;
    /**
     * Keys are the thumbnail ImageViews and values are their ImageEntry objects. getImages returns
     * this same map, and RemoveConfirmListener removes entries from it directly.
     */
    public final HashMap imageEntries = new HashMap();
    public LinearLayout vImagesLayout;
    /**
     * Set by the long-press listener; RemoveConfirmListener reads it and clears it once removal is
     * confirmed.
     */
    public ImageView selectedView = null;
    public boolean editable = true, editableFromGallery = false, hideBackground = false;
    public String objectName = "";
    /**
     * pendingPhoto is the file that a camera or gallery result is written to. It is reassigned for
     * each new request.
     */
    public File cacheDir, pendingPhoto;
    public ActionListener actionListener;

    public ImageList(Context context) {
        super(context);
        applyAttributes(null);
    }

    public ImageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    /**
     * The id is whatever the caller passes: registerImage's result after a capture, or 0 when
     * there is no ActionListener. The long-press removal listener is attached only if the list is
     * editable when the image is added, so a later setEditable does not change existing
     * thumbnails.
     */
    public final void addImage(int id, String path) {
        ImageView iv = new ImageView(vImagesLayout.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ApiClient.dpToPx(getContext(), 70),
                ApiClient.dpToPx(getContext(), 70));

        iv.setAdjustViewBounds(false);
        params.setMargins(0, 0, ApiClient.dpToPx(getContext(), 3), 0);

        ImageLoader imgLdr = ImageLoader.getInstance(getContext());

        // Files in the cache are decoded directly. Any other path is loaded through a URL built
        // from the path and objectName, so setObject has to come before adding such images.
        if (isLocalPath(path)) {
            iv.setImageBitmap(imgLdr.decodeSampledBitmap(new File(path), 150));
        }
        else {
            imgLdr.displayImage(ApiClient.buildFileUrl(path, objectName, true), iv, 150);
        }

        imageEntries.put(iv, new ImageEntry(id, path));
        vImagesLayout.addView(iv, params);

        iv.setOnClickListener(imageClickListener);

        if (editable) {
            iv.setOnLongClickListener(longClickListener);
        }
    }

    /**
     * Local files are deleted before the map is cleared, and the ActionListener is not notified.
     */
    public final void clearImages() {
        Iterator it = imageEntries.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            ImageEntry entry = (ImageEntry) pairs.getValue();

            if (isLocalPath(entry.path)) {
                new File(entry.path).delete();
            }
        }

        imageEntries.clear();
        selectedView = null;

        LinearLayout imagesLayout = (LinearLayout) findViewById(R.id.imagesLayout);
        View v;
        int id;

        // Walking backwards keeps the remaining indices valid while views are removed. The two add
        // buttons live in the same layout and are kept.
        for (int i = imagesLayout.getChildCount() - 1; i >= 0; --i) {
            v = imagesLayout.getChildAt(i);
            id = v.getId();

            if (id != R.id.newBtn && id != R.id.newFromGalleryBtn) {
                imagesLayout.removeViewAt(i);
            }
        }
    }

    public int getImageCount() {
        return imageEntries.size();
    }

    public Map<ImageView, ImageEntry> getImages() {
        return imageEntries;
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each child is stretched over this view's full bounds, r - l wide and b - t high, and
        // LinearLayout's own arrangement is skipped.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);

            v.layout(0, 0, r - l, b - t);
        }
    }

    // 19000: photo taken with the camera, 19001: image picked from the gallery
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 19000) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    ImageLoader imgLoader = ImageLoader.getInstance(getContext());

                    // The camera has already written the full photo into pendingPhoto. It is
                    // decoded through ImageLoader with 800 as the size argument, rotated and
                    // size-limited, then written back over the same file. The thumbnail and the
                    // stored path therefore refer to the processed image.
                    saveScaledBitmap(imgLoader.decodeSampledBitmap(pendingPhoto, 800), pendingPhoto);
                    addImage(actionListener == null ? 0 : actionListener.registerImage(this,
                            pendingPhoto.getAbsolutePath()), pendingPhoto.getAbsolutePath());

                    if (actionListener != null) {
                        actionListener.onImagesChanged();
                    }
                }
                catch (Exception e) {
                    // Any failure in decoding, saving or registering skips the remaining steps and
                    // shows a toast with the exception message.
                    Toast.makeText(getContext(),
                            String.format(getContext().getString(R.string.error_fmt), e.getMessage()), Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (requestCode == 19001) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The picked image is first copied into a new timestamped JPEG at quality 95
                    // in the cache directory. Its path therefore passes isLocalPath, and the copy
                    // goes through the same scaling step as a camera photo.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), intent.getData());

                    pendingPhoto = new File(cacheDir, String.valueOf(System.currentTimeMillis()) + ".jpg");

                    FileOutputStream out = new FileOutputStream(pendingPhoto);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                    out.close();

                    ImageLoader imgLoader = ImageLoader.getInstance(getContext());

                    saveScaledBitmap(imgLoader.decodeSampledBitmap(pendingPhoto, 800), pendingPhoto);
                    addImage(actionListener == null ? 0 : actionListener.registerImage(this,
                            pendingPhoto.getAbsolutePath()), pendingPhoto.getAbsolutePath());

                    if (actionListener != null) {
                        actionListener.onImagesChanged();
                    }
                }
                catch (Exception e) {
                    Toast.makeText(getContext(),
                            String.format(getContext().getString(R.string.error_fmt), e.getMessage()), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Attribute indices follow MaskWarper.editableAttrs: 0 is editable, 1 hides the background and
     * 2 is the object name. Without attributes the field defaults stay.
     */
    public final void applyAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, MaskWarper.editableAttrs);

            hideBackground = a.getBoolean(1, false);
            editable = a.getBoolean(0, true);
            objectName = a.getString(2);

            a.recycle();
        }

        if (!hideBackground) {
            setBackgroundResource(R.drawable.image_list);
        }

        cacheDir = getContext().getExternalCacheDir();

        if (!cacheDir.isDirectory()) {
            cacheDir.mkdir();
        }

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // The layout is attached to this view before setEditable runs, because setEditable looks
        // up the add buttons by id.
        layoutInflater.inflate(R.layout.image_list, this, true);
        setEditable(editable);

        vImagesLayout = findViewById(R.id.imagesLayout);
    }

    public final boolean isLocalPath(String path) {
        // A path counts as local only when it starts with the cache directory's path. null is
        // never local.
        return path != null && path.indexOf(cacheDir.toString()) == 0;
    }

    /**
     * EXIF orientation is read before the file is overwritten. Only 90, 180 and 270 rotations are
     * applied. An image too large is scaled with its aspect kept; for example, 5000 x 3000 with
     * the default max of 4000 becomes 4000 x 2400.
     */
    public final void saveScaledBitmap(Bitmap b, File file) throws IOException {
        int orientation = 0;

        if (file.exists()) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());

            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }

        if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_180
                || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            Matrix matrix = new Matrix();

            matrix.postRotate(orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : 270);
            b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        }

        // Both values come from the user settings, with 4000 px and quality 85 as defaults.
        int maxSize = UserSession.getInstance(getContext()).settings.getInt(4000, "mobilvendor.images.max_size");
        int quality = UserSession.getInstance(getContext()).settings.getInt(85, "mobilvendor.images.quality");

        // The width branch also takes square images; otherwise the height is limited. For example,
        // 3000 x 6000 with a max of 4000 becomes 2000 x 4000. The scaled side is truncated to an
        // int.
        if (b.getWidth() > maxSize && b.getWidth() >= b.getHeight()) {
            b = Bitmap.createScaledBitmap(b, maxSize, (int) (b.getHeight() * ((double) maxSize / b.getWidth())), false);
        }
        else if (b.getHeight() > maxSize) {
            b = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * ((double) maxSize / b.getHeight())), maxSize, false);
        }

        FileOutputStream out = new FileOutputStream(file);

        b.compress(Bitmap.CompressFormat.JPEG, quality, out);
        out.close();
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setEditable(boolean enabled) {
        editable = enabled;

        // The camera button's listener is wired only when enabling; disabling just hides the
        // button.
        if (enabled) {
            findViewById(R.id.newBtn).setVisibility(VISIBLE);
            findViewById(R.id.newBtn).setOnClickListener(cameraListener);
        }
        else {
            findViewById(R.id.newBtn).setVisibility(GONE);
        }

        // The gallery button is recomputed because it is shown only when both editable and
        // editableFromGallery are true.
        setEditableFromGallery(editableFromGallery);
    }

    public void setEditableFromGallery(boolean enabled) {
        editableFromGallery = enabled;

        if (editable && enabled) {
            findViewById(R.id.newFromGalleryBtn).setVisibility(VISIBLE);
            findViewById(R.id.newFromGalleryBtn).setOnClickListener(galleryListener);
        }
        else {
            findViewById(R.id.newFromGalleryBtn).setVisibility(GONE);
        }
    }

    /**
     * This affects only URLs built after the change. Thumbnails already added keep their URLs,
     * while taps rebuild the URL each time.
     */
    public void setObject(String object) {
        this.objectName = object;
    }

    /**
     * id is the value from registerImage, or 0 without a listener, and it is passed back through
     * onImageRemoved.
     */
    public final class ImageEntry {
        public final int id;
        public final String path;

        public ImageEntry(int id, String path) {
            this.id = id;
            this.path = path;
        }
    }

    /**
     * canEdit is asked before the camera or gallery starts. registerImage returns the id stored
     * for a new local image, and onImageRemoved receives that id after a confirmed removal.
     * onImagesChanged follows each successful capture or pick.
     */
    public static abstract class ActionListener {
        public abstract boolean canEdit(ImageList imageList);

        public abstract int registerImage(ImageList imageList, String path);

        public abstract void onImageRemoved(int id);

        public abstract void onImagesChanged();
    }

    public final View.OnClickListener galleryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no ActionListener, editing is always allowed.
            if (actionListener == null || actionListener.canEdit(ImageList.this)) {
                try {
                    Intent pIntent = new Intent(Intent.ACTION_GET_CONTENT)
                            .setType("image/*");
                    Intent gIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*");
                    // The chooser offers ACTION_GET_CONTENT and adds ACTION_PICK on the media
                    // store as an extra choice. Both casts require this view's context to be an
                    // Activity.
                    Intent chooser = Intent.createChooser(pIntent,
                            ((Activity) ImageList.this.getContext()).getString(R.string.pick_photo_from_gallery))
                            .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{gIntent});

                    ((Activity) ImageList.this.getContext()).startActivityForResult(chooser, 19001);
                    // pendingList is set only after the request has started without throwing.
                    pendingList = ImageList.this;
                }
                catch (Exception e) {
                    Toast.makeText(getContext(),
                            ((Activity) ImageList.this.getContext()).getString(R.string.error_fmt,
                                    e.getMessage()), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    public final View.OnClickListener cameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (actionListener == null || actionListener.canEdit(ImageList.this)) {
                // The file is named by the current time in milliseconds.
                pendingPhoto = new File(cacheDir, String.valueOf(System.currentTimeMillis()) + ".jpg");
                pendingList = ImageList.this;

                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app gets a content URI from the FileProvider registered under the
                // package name plus ".fileprovider" rather than a raw file path. EXTRA_OUTPUT
                // tells it where to write the full-size photo.
                Uri photoURI = FileProvider.getUriForFile(getContext(),
                        getContext().getPackageName() + ".fileprovider", pendingPhoto);

                captureIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                ((Activity) ImageList.this.getContext()).startActivityForResult(captureIntent, 19000);
            }
        }
    };

    public final OnClickListener imageClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageView iv = (ImageView) view;
            Intent intent = new Intent(view.getContext(), ImageActivity.class);
            ImageEntry entry = (ImageEntry) imageEntries.get(iv);
            String path = entry.path;

            // ImageActivity receives either a local file path under "path" or a server URL under
            // "url". Here the URL is built with false as the third argument, where addImage passes
            // true.
            if (isLocalPath(path)) {
                intent.putExtra("path", path);
            }
            else {
                intent.putExtra("url", ApiClient.buildFileUrl(path, objectName, false));
            }

            iv.getContext().startActivity(intent);
        }
    };

    /**
     * One listener instance is shared by every thumbnail; it learns which thumbnail was pressed
     * from the view passed to it.
     */
    public final ImageLongClickListener longClickListener = new ImageLongClickListener(this);
}
