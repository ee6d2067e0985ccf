/*
 * Builds an EditText whose keyboard, length limit and hint line depend on the validation type and
 * on the min_value and max_value columns read in the constructor. TextChangeWatcher saves and
 * reports each edit. For phone fields with the phone_validation.installed setting on, a validate
 * button starts the check carried out by ValidateClickListener, PhoneCodeDialogListener and
 * PhoneValidationCallback. The result of that check is kept in the validated column. validate then
 * checks the entered value against the same limits and, for phone fields, against that flag.
 */
package app.form.field;

import android.content.Context;
import android.database.Cursor;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.invoice.UserSession;

import java.util.HashMap;

/**
 * текстовое поле ввода
 */
public class TextField extends FormItem {

	// минимальное значение (для текста без проверки - минимальная длина)
	public final double minValue;
	
	// максимальное значение (для текста без проверки - максимальная длина)
	public final double maxValue;

	// задано ли min_value
	public final boolean required2;
	
	/**
	 * True when max_value is not null. It gates the max check in validate and the max part of the
	 * hint.
	 */
	public final boolean hasMax;

	/**
	 * Created in createView and null until then; the validation listeners read it.
	 */
	public EditText editText;
	
	/**
	 * Created only for phone fields when the validation setting is on, and null otherwise.
	 */
	public Button validateButton;
	
	public final TextChangeWatcher textWatcher;

	public final ValidateClickListener validateClickListener;

	public TextField(Cursor cursor, int resultId, String formCode) {
		super(cursor, resultId, formCode);
		this.textWatcher = new TextChangeWatcher(this);
		this.validateClickListener = new ValidateClickListener(this);
		// When min_value or max_value is null, required2 or hasMax keeps the double read below
		// from being used.
		this.required2 = !cursor.isNull(cursor.getColumnIndex("min_value"));
		this.hasMax = !cursor.isNull(cursor.getColumnIndex("max_value"));
		this.minValue = cursor.getDouble(cursor.getColumnIndex("min_value"));
		this.maxValue = cursor.getDouble(cursor.getColumnIndex("max_value"));
	}

	@Override
	public ViewGroup createView(Context context, HashMap<String, String> savedValues) {
		final ViewGroup formItemView = super.createView(context, savedValues);
		final ViewGroup childLayout = (LinearLayout)formItemView.findViewById(R.id.childLayout);

		editText = new EditText(context);
		final String validation = this.validation;
		if ("phone".equals(validation))
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
		else if ("email".equals(validation))
			editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_CLASS_TEXT);
		else if ("integer".equals(validation))
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		else if ("float".equals(validation))
			editText.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		else {
			// Any other validation type, including the empty one, gives plain text with
			// suggestions off and the visible-password variation.
			editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		final double maxValue = this.maxValue;
		final int max_length = 250;
		final int maxLength;
		// A max_value of 40 gives a limit of 40, while 300 or 0 gives the cap of 250.
		if (maxValue > 0 && (int)maxValue < max_length)
			maxLength = (int)maxValue;
		else
			maxLength = max_length;
		editText.setFilters(new InputFilter[] {
			new InputFilter.LengthFilter(maxLength)
		});
		editText.setHint(description);
		final String code = this.code;
		if (savedValues.containsKey(code))
			editText.setText(savedValues.get(code));
		// Attached after the saved text is set, so restoring a value neither writes it back nor
		// notifies the listener.
		editText.addTextChangedListener(textWatcher);

		childLayout.addView(editText, 
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT
		));
		if (required2 || hasMax) {
			// The hint starts from the comment. For example, comment "Age" with min 18 and max 99
			// on an integer field gives "Age, <min label>: 18, <max label>: 99", while a float
			// field shows 18.0 and 99.0.
			final StringBuilder hintText = new StringBuilder(comment);
			final double minValue;
			if (required2) {
				if (hintText.length() > 0)
					hintText.append(", ");
				hintText.append(context.getString(R.string.min_sm))
					.append(": ");
				minValue = this.minValue;
				if ("integer".equals(validation) || "".equals(validation))
					hintText.append((int)minValue);
				else
					hintText.append(minValue);
			}
			if (hasMax) {
				if (hintText.length() > 0)
					hintText.append(", ");
				hintText.append(context.getString(R.string.max_sm))
					.append(": ");
				if ("integer".equals(validation) || "".equals(validation))
					hintText.append((int)maxValue);
				else
					hintText.append(maxValue);
			}
			((TextView)formItemView.findViewById(R.id.hintView)).setText(hintText.toString());
			((TextView)formItemView.findViewById(R.id.hintView)).setVisibility(View.VISIBLE);
		}
		if ("phone".equals(validation)) {
			final UserSession session = UserSession.getInstance(context);
			if (session.settings.getBoolean("phone_validation.installed", false)) {
				validateButton = new Button(context);
				validateButton.setText(R.string.validate);
				validateButton.setOnClickListener(validateClickListener);
				childLayout.addView(validateButton, 
					new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT
					)
				);
				final int resultId = this.resultId;
				// A non-empty saved number keeps its stored flag, and the input is locked when
				// that flag is 1. An empty or missing value resets the flag to 0, so the number
				// has to be validated again.
				if (savedValues.containsKey(code) && !ApiClient.isEmpty(savedValues.get(code))) {
					final int validated = DatabaseHelper.queryInt(
						"select validated from form_result_details where form_result_id=? and form_code=? limit 1",
						new String[]{String.valueOf(resultId),code});
					if (validated == 1) {
						// Кнопка валидации по телефону отключается, если в базе в form_result_details уже установлен в 1 признак успешной валидации
						validateButton.setEnabled(false);
						editText.setEnabled(false);
					}
				} else {// значение пустое - признак валидации сбрасывается
					ApiClient.database.execSQL("update form_result_details set validated=? where form_result_id=? and form_code=?",
						new Object[]{0,resultId,code});
				}
			}
		}
		return formItemView;
	}//--createView
	
	
	@Override
	public void validate(Context context, int resultId, String code)
	throws Exception {
			super.validate(context, resultId, code);
			// With no validation type the limits are lengths: a min of 3 rejects "ab", and an
			// empty value passes both checks.
			if ("".equals(validation)) {
				if (!ApiClient.isEmpty(code)) {
					if (required2 && code.length() < (int)minValue)
						throw new Exception(context.getString(R.string.min_length_for_form_error_fmt, description, String.valueOf((int)minValue)));
					if (hasMax && code.length() > (int)maxValue)
						throw new Exception(context.getString(R.string.min_length_for_form_error_fmt, description, String.valueOf((int)maxValue)));
				}
				return;
			}
			if ("phone".equals(validation)) {
				// A phone field fails while the stored validated flag is 0;
				// PhoneValidationCallback is what sets it to 1.
				final int validated = DatabaseHelper.queryInt("select validated from form_result_details where _id=?", 
					new String[]{String.valueOf(resultId)});
				if (validated == 0)
					throw new Exception(context.getString(R.string.form_must_be_validated_fmt, description));
			} else if ("email".equals(validation)) {
				// An empty email passes; anything else has to match Patterns.EMAIL_ADDRESS.
				if (!ApiClient.isEmpty(code) && !Patterns.EMAIL_ADDRESS.matcher(code).matches())
					throw new Exception(this.description+": "+context.getString(R.string.invalid_email));
			} else if ("integer".equals(validation) || "float".equals(validation)) {
				// Empty numbers pass. "17" with a min of 18 throws the min message, and text that
				// is not a number makes parseDouble throw NumberFormatException.
				if (ApiClient.isEmpty(code))
					return;
				final double value = Double.parseDouble(code);
				if (required2 && value < minValue)
					throw new Exception(context.getString(R.string.min_value_for_form_error_fmt, description, String.valueOf(minValue)));
				if (hasMax && value > maxValue)
					throw new Exception(context.getString(R.string.max_value_for_form_error_fmt, description, String.valueOf(maxValue)));
			}
	}
	
}
