/*
 * Base class for every form field. It reads one field definition from a cursor row, and create
 * picks the subclass from the type column. createView builds the shared frame (description, hint,
 * reference images and attachment list), which each subclass fills through childLayout. validate
 * applies the common required-value and required-image rules; subclasses call it first and then
 * add their own checks.
 */
package app.form.field;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.components.ImageList;

import app.db.ApiClient;
import app.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class FormItem {
   /**
    * Zero means no stored result. In that case CheckListItem, DateChangedListener, EditTextItem,
    * GeoAreaItem and SpinnerItem skip their database writes and only notify the listener.
    */
   public final int resultId;

   public final String code;
   public final String description;
   public final String validation;
   public final int type;
   /**
    * Controls image behaviour: 0 hides the attachment list, 3 or 4 allow adding from the gallery,
    * and 2 or 4 make validate require at least one attached image.
    */
   public final int imagesImportance;
   public final boolean required;
   public final String categoryCode;
   public final String comment;
   public final boolean hasImages;
   public final String source;

   public boolean enabled;
   public boolean loaded;

   public LinearLayout layout;
   public ImageList imageList;

   public SelectionListener listener;
   public final ArrayList<Option> pendingItems = new ArrayList<>();

   public FormItem(Cursor cursor, int resultId, String formSource) {
      this.resultId = resultId;

      this.code = cursor.getString(cursor.getColumnIndex("code"));
      this.description = cursor.getString(cursor.getColumnIndex("description"));
      this.validation = cursor.getString(cursor.getColumnIndex("validation"));
      this.type = cursor.getInt(cursor.getColumnIndex("type"));
      // Optional columns are probed with getColumnIndex, which returns -1 when a column is absent.
      // Queries without them still build a field, defaulting to 0, empty text or false.
      this.imagesImportance = cursor.getColumnIndex("images_importance") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("images_importance"));
      this.required = cursor.getInt(cursor.getColumnIndex("required")) == 1;
      String categoryCode = cursor.getColumnIndex("form_category_code") == -1 ? "" : cursor.getString(cursor.getColumnIndex("form_category_code"));
      this.categoryCode = categoryCode == null ? "" : categoryCode;
      String comment = cursor.getColumnIndex("comment") == -1 ? "" : cursor.getString(cursor.getColumnIndex("comment"));
      this.comment = comment == null ? "" : comment;
      this.enabled = true;
      this.loaded = true;
      this.hasImages = cursor.getColumnIndex("images_cnt") != -1 && cursor.getInt(cursor.getColumnIndex("images_cnt")) > 0;
      this.source = formSource;
   }

   /**
    * Type codes 0 to 5 and 7 to 12 map to subclasses. Any other code, 6 included, throws a
    * RuntimeException.
    */
   public static FormItem create(Cursor cursor, int resultId, String source) {
      int type = cursor.getInt(cursor.getColumnIndex("type"));
      switch (type) {
         case 0:
            return new CheckListItem(cursor, resultId, source);
         case 1:
            return new RadioField(cursor, resultId, source);
         case 2:
            return new SpinnerItem(cursor, resultId, source);
         case 3:
            return new TextField(cursor, resultId, source);
         case 4:
            return new IdentityField(cursor, resultId, source);
         case 5:
            return new GeoAreaItem(cursor, resultId, source);
         case 7:
            return new DateItem(cursor, resultId, source);
         case 8:
            return new EditTextItem(cursor, resultId, source);
         case 9:
            return new SignatureField(cursor, resultId, source);
         case 10:
            return new LookupField(cursor, resultId, source);
         case 11:
            return new ListField(cursor, resultId, source);
         case 12:
            return new TimeField(cursor, resultId, source);
        default:
            throw new RuntimeException("Form type is not supported: " + type);
      }
   }

   /**
    * Types 0 to 2 are option-based, so they are validated by how many options are chosen rather
    * than by a text value.
    */
   public static boolean isSimpleType(int type) {
      switch (type) {
         case 0:
         case 1:
         case 2:
            return true;
         default:
            return false;
      }
   }

   /**
    * Inflates a new layout on each call and keeps it in layout. Subclasses call this first and
    * then add their widgets into its childLayout.
    */
   public ViewGroup createView(Context context, HashMap<String, String> hashMap) {
      ViewGroup formView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.form, (ViewGroup) null);
      this.layout = (LinearLayout) formView;

      TextView descriptionView = formView.findViewById(R.id.descriptionView);
      descriptionView.setText(this.description);
      String commentText = this.comment;
      if (!ApiClient.isEmpty(commentText)) {
         TextView hintView = formView.findViewById(R.id.hintView);
         hintView.setText(commentText);
         formView.findViewById(R.id.hintView).setVisibility(View.VISIBLE);
      }

      // Reference images are read from the images table by this record code and type forms, in
      // priority order. Signature fields never show them.
      if ((this.hasImages) && !(this instanceof SignatureField)) {
         ImageList imageList = (ImageList) formView.findViewById(R.id.formImageList);
         Cursor imageCursor = ApiClient.database.rawQuery("select _id,file_name from images where record_code=? and type=? order by priority", new String[]{this.code, "forms"});

         while (imageCursor.moveToNext()) {
            imageList.addImage(imageCursor.getInt(0), imageCursor.getString(1));
         }
         imageCursor.close();
         imageList.setVisibility(View.VISIBLE);
      }

      this.imageList = (ImageList) formView.findViewById(R.id.imageList);

      int importance = this.imagesImportance;
      ImageList imageList = this.imageList;
      // Importance 0 and signature fields hide the attachment list. The null checks skip this when
      // the layout has no such view.
      if (imageList != null && (importance == 0 || this instanceof SignatureField)) {
          imageList.setVisibility(View.GONE);
      } else if (imageList != null && (importance == 3 || importance == 4)) {
          imageList.setEditableFromGallery(true);
      }

      return formView;
   }

   public void validate(Context context, int optionCount, String value) throws Exception {
      if (this.required) {
         // && binds tighter than ||, so this means (simple type and no option chosen) or (other
         // type and blank value). A required text field holding only spaces fails, while a
         // required spinner with optionCount 1 passes whatever value holds.
         if (isSimpleType(this.type) && optionCount == 0 || !isSimpleType(this.type) && (value == null || value.trim().length() == 0)) {
            throw new Exception(String.format(context.getString(R.string.required_for_fmt), context.getString(R.string.value), this.description));
         }
      }

      if (this.imagesImportance == 2 || this.imagesImportance == 4) {
         // Counts the images attached for this result and field, using resultId as given even when
         // it is 0.
         int count = DatabaseHelper.queryInt("select count(*) from form_result_images where form_result_id=? and form_code=?", new String[]{String.valueOf(this.resultId), this.code});
         if (count == 0) {
            throw new Exception(String.format(context.getString(R.string.required_for_fmt), context.getString(R.string.image), this.description));
         }
      }
   }

   /**
    * Option fields pass the option code as value and its text as label. The date, text and area
    * fields here pass a null value and the displayed value as label.
    */
   public abstract static class SelectionListener {
      public abstract void onValueChanged(FormItem formItem, String value, String label);
   }

   public final static class Option {
      public final String code;
      public final String description;

      public Option(String optionCode, String optionDescription) {
         this.code = optionCode;
         this.description = optionDescription;
      }
   }
}
