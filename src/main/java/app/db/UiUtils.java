/*
 * Static Android UI helpers. The dialog builders wrap AlertDialog.Builder and treat a button
 * resource id of 0 as no button; createSimpleDialog and createProgressDialog delegate to the
 * message and view builders. The text helpers fill a TextView from a string, Spanned or Cursor
 * column and hide the TextView's parent when the value is empty, so each TextView needs its own
 * row container. The number parsers read EditText text and clamp the result to a floor. The
 * notification helpers choose a code path by Build.VERSION.
 */
package app.db;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.InputType;
import android.text.Spanned;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.invoice.OptionItem;
import com.velvonix.mobilesales2.CustomerVisitActivity;
import com.velvonix.mobilesales2.CustomersActivity;
import com.velvonix.mobilesales2.R;
import androidx.core.app.NotificationCompat;
import app.util.SoundPlayer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class UiUtils
{
	/**
	 * Builds the dialog but does not show it; its body is a custom view. Positive and negative
	 * buttons are added only for non-zero string ids, and a null listener leaves the button simply
	 * closing the dialog.
	 */
	public static final AlertDialog createViewDialog(final Context context, final String title, final View view,
			final int positiveButton, final int negativeButton,
			final DialogInterface.OnClickListener positiveClickListener,
			final DialogInterface.OnClickListener negativeClickListener, final boolean cancelable) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(view);
		builder.setCancelable(cancelable);
		if (positiveButton != 0) {
			builder.setPositiveButton(positiveButton, positiveClickListener);
		}
		if (negativeButton != 0) {
			builder.setNegativeButton(negativeButton, negativeClickListener);
		}
		return builder.create();
	}

	/**
	 * Uses the same zero-id rule as createViewDialog, plus a neutral button. With cancelable
	 * false, the back key does not close the dialog.
	 */
	public static final AlertDialog createMessageDialog(final Context context, final String title, final String message,
			final int positiveButton, final int neutralButton, final int negativeButton,
			final DialogInterface.OnClickListener positiveClickListener,
			final DialogInterface.OnClickListener neutralClickListener, final DialogInterface.OnClickListener negativeClickListener,
			final boolean cancelable) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(cancelable);
		if (positiveButton != 0) {
			builder.setPositiveButton(positiveButton, positiveClickListener);
		}
		if (neutralButton != 0) {
			builder.setNeutralButton(neutralButton, neutralClickListener);
		}
		if (negativeButton != 0) {
			builder.setNegativeButton(negativeButton, negativeClickListener);
		}
		return builder.create();
	}

	/**
	 * Passes 0 as the neutral id, so no neutral button is created.
	 */
	public static final AlertDialog createSimpleDialog(final Context context, final String title, final String message,
			final int positiveButton, final int negativeButton,
			final DialogInterface.OnClickListener positiveClickListener,
			final DialogInterface.OnClickListener negativeClickListener, final boolean cancelable) {
		return createMessageDialog(context, title, message, positiveButton, 0, negativeButton, positiveClickListener,
				null, negativeClickListener, cancelable);
	}

	/**
	 * A selection of -2 shows a plain tappable list, which AlertDialog closes as soon as an item
	 * is tapped. Any other selection shows radio items with that index checked (-1 checks none),
	 * and the dialog stays open until a button or the listener closes it. A Cancel button is
	 * always added; the positive button only when its id is non-zero.
	 */
	public static final AlertDialog createListDialog(final Activity context, final String title,
			final ArrayList<OptionItem> options, final int selection, final int positiveButton,
			final DialogInterface.OnClickListener optionClickListener, final DialogInterface.OnClickListener cancelListener,
			final DialogInterface.OnClickListener positiveClickListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		if (selection == -2) {
			builder.setAdapter(OptionItem.createSpinnerAdapter(android.R.layout.simple_list_item_1, context, options),
					optionClickListener);
		} else {
			builder.setSingleChoiceItems(
					OptionItem.createSpinnerAdapter(android.R.layout.select_dialog_singlechoice, context, options),
					selection, optionClickListener);
		}
		builder.setNegativeButton(R.string.cancel, cancelListener);
		if (positiveButton != 0) {
			builder.setPositiveButton(positiveButton, positiveClickListener);
		}
		return builder.create();
	}

	/**
	 * Like createListDialog, but it accepts any List, makes the negative button optional and has
	 * no positive button. A single-choice dialog therefore closes only through the negative
	 * button, cancellation or the item listener.
	 */
	public static final AlertDialog createChoiceDialog(final Context context, final String title,
			final List<OptionItem> options, final int selection, final int negativeButton,
			final DialogInterface.OnClickListener optionClickListener,
			final DialogInterface.OnClickListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		if (selection == -2) {
			builder.setAdapter(OptionItem.createSpinnerAdapter(android.R.layout.simple_list_item_1, context, options),
					optionClickListener);
		} else {
			builder.setSingleChoiceItems(
					OptionItem.createSpinnerAdapter(android.R.layout.select_dialog_singlechoice, context, options),
					selection, optionClickListener);
		}
		if (negativeButton != 0) {
			builder.setNegativeButton(negativeButton, cancelListener);
		}
		return builder.create();
	}

	/**
	 * The title is converted with toString, so it must not be null. The dialog has no buttons, so
	 * with cancelable false it stays open until the caller dismisses it.
	 */
	public static final AlertDialog createProgressDialog(final Context context, final CharSequence title,
			final CharSequence message, final boolean cancelable) {
		final View view = LayoutInflater.from(context).inflate(R.layout.progress_dlg, null);
		((TextView) view.findViewById(R.id.messageView)).setText(message);
		return createViewDialog(context, title.toString(), view, 0, 0, null, null, cancelable);
	}

	/**
	 * Recursively disables every descendant of vg, depth first, but leaves vg itself enabled.
	 */
	public static void disableAllViews(final ViewGroup vg)
	{
		for (int i = 0; i < vg.getChildCount(); i++) {
			final View view = vg.getChildAt(i);
			view.setEnabled(false);
			if (view instanceof ViewGroup) {
				disableAllViews((ViewGroup) view);
			}
		}
	}

	/**
	 * Reads the column as a string first, then replaces that text: integer columns become a plain
	 * decimal (42 gives "42") and float columns go through ApiClient.groupedFormat. Other column
	 * types keep the getString text, which is hidden with its row when ApiClient.isEmpty accepts
	 * it.
	 */
	@SuppressLint("NewApi")
	public static void setDialogValueFromCursor(final Cursor c, final int view_id, final Dialog dialog,
			final String column_name)
	{
		final int idx = c.getColumnIndex(column_name);
		String value = c.getString(idx);
		final int type = c.getType(idx);
		switch (type) {
		case Cursor.FIELD_TYPE_INTEGER:
			value = String.valueOf(c.getInt(idx));
			break;
		case Cursor.FIELD_TYPE_FLOAT:
			value = ApiClient.groupedFormat.format(c.getDouble(idx));
			break;
		}
		setTextOrHide((TextView) dialog.findViewById(view_id), value);
	}

	/** If text is empty the entire row is hidden */
	public static void setTextFromCursor(final int view_id, final Cursor c, final View view, final String column_name)
	{
		final TextView text = (TextView) view.findViewById(view_id);
		// The value is read as text whatever its column type, so, unlike setDialogValueFromCursor,
		// floats are not grouped.
		final String value = c.getString(c.getColumnIndex(column_name));
		setTextOrHide(text, value);
	}

	/** If text is empty the entire row is hidden */
	public static void setTextOrHide(final TextView text, final String value)
	{
		// Visibility is set in both branches, so a row hidden for an earlier empty value reappears
		// when the same row later gets text.
		if (ApiClient.isEmpty(value)) {
			((View) text.getParent()).setVisibility(View.GONE);
		} else {
			((View) text.getParent()).setVisibility(View.VISIBLE);
			text.setText(value);
		}
	}

	/** If text is empty the entire row is hidden */
	public static void setSpannedTextOrHide(final TextView text, final Spanned value)
	{
		// A null or zero-length Spanned hides the row; otherwise the spans are kept on display.
		if (value == null || value.length() == 0) {
			((View) text.getParent()).setVisibility(View.GONE);
		} else {
			((View) text.getParent()).setVisibility(View.VISIBLE);
			text.setText(value);
		}
	}

	/** If text is empty the view itself is hidden */
	public static void setTextOrHideView(final TextView text, final String value)
	{
		// Only the TextView itself is toggled, so sibling labels in the same row stay visible.
		if (ApiClient.isEmpty(value)) {
			text.setVisibility(View.GONE);
		} else {
			text.setVisibility(View.VISIBLE);
			text.setText(value);
		}
	}

	/** If either value is empty the entire row is hidden; if both values are equal the value is shown once without highlighting */
	public static void setHighlightedTextOrHide(final TextView text, final String highlightedValue, final String remainingValue)
	{
		if (ApiClient.isEmpty(highlightedValue) || ApiClient.isEmpty(remainingValue)) {
			((View) text.getParent()).setVisibility(View.GONE);
		} else {
			((View) text.getParent()).setVisibility(View.VISIBLE);
			// For differing values the remaining value comes first and the highlighted value
			// follows in bold. For example, remainingValue "30" and highlightedValue "12" display
			// as "30 12" with 12 bold.
			text.setText(highlightedValue == null || !highlightedValue.equals(remainingValue)
					? ApiClient.fromHtml(remainingValue + " <b>" + highlightedValue + "</b>")
					: highlightedValue);
		}
	}

	/** If text is empty the entire row is hidden */
	public static void setDialogTextFromColumns(final Cursor c, final int view_id, final Dialog dialog, final String column_name, final String column_remaining_val)
	{
		final TextView text = (TextView) dialog.findViewById(view_id);
		// column_name supplies the bold highlighted part and column_remaining_val the plain
		// leading part.
		final String value = c.getString(c.getColumnIndex(column_name));
		final String remaining_value = c.getString(c.getColumnIndex(column_remaining_val));
		UiUtils.setHighlightedTextOrHide(text, value, remaining_value);
	}

	@SuppressLint({ "RtlHardcoded", "InlinedApi" })
	public static void alignRight(final TextView tv)
	{
		// END resolves to the right edge in left-to-right layouts and to the left edge in
		// right-to-left ones.
		tv.setGravity(Gravity.END);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void setTextStyle(final TextView tv, final Context context, final int resid)
	{
		// The single-argument setTextAppearance exists from API 23; older versions need the
		// overload that takes a context.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			tv.setTextAppearance(resid);
		} else {
			tv.setTextAppearance(context, resid);
		}
	}

	public static void showKeyboard(final EditText et)
	{
		final InputMethodManager inputMgr = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMgr != null) {
			// The keyboard is requested before focus moves. A missing InputMethodManager skips
			// that request, but focus is still requested.
			inputMgr.showSoftInput(et, 0);
		}
		et.requestFocus();
	}

	public static void hideKeyboard(final EditText et)
	{
		final InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Hides through the field's window token; nothing happens when the input method
			// service is unavailable.
			imm.hideSoftInputFromWindow(et.getApplicationWindowToken(), 0);
		}
	}

	public static void showErrorDialog(final Context context, final String message)
	{
		ApiClient.buildErrorDialog(context, android.R.drawable.ic_dialog_alert, message).show();
	}

	public static void showInfoDialog(final Context context, final String message)
	{
		// Same dialog as showErrorDialog, only with the info icon.
		ApiClient.buildErrorDialog(context, android.R.drawable.ic_dialog_info, message).show();
	}

	public static Date parseDate(final String birthdate) throws Exception
	{
		// Tries each pattern in order with the default locale and returns the first successful
		// parse. SimpleDateFormat ignores text after the date and is lenient by default. For
		// example, "2020-01-05 10:00" parses as 2020-01-05, and "2020-13-01" rolls over to
		// 2021-01-01.
		final String[] formats = { "yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd" };
		for (final String format : formats) {
			final SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
			try {
				return dateFormat.parse(birthdate);
			} catch (final Exception e) {
			}
		}
		// Reached only when all three patterns fail; callers must handle this checked Exception.
		throw new Exception("Invalid date: " + birthdate + ". Valid formats are: yyyy-MM-dd, yyyy/MM/dd, yyyy.MM.dd");
	}

	public static int getIntOrZero(final EditText et)
	{
		try {
			// Negative input is clamped to 0, and empty, non-numeric or out-of-range text also
			// yields 0. For example, "-5" gives 0, "12" gives 12 and "1.5" gives 0.
			return Math.max(Integer.parseInt(et.getText().toString()), 0);
		} catch (final Exception e) {
			return 0;
		}
	}

	public static double getDoubleOrDefault(final EditText et, final double default_val)
	{
		// default_val also acts as a floor: any parsed value below it is replaced by it.
		return parseDoubleOrDefault(et.getText().toString(), default_val, null);
	}

	public static double getFormattedDouble(final EditText et, final DecimalFormat decimalFormat)
	{
		// Passes 0 as the default, so negative input reads as 0.
		return parseDoubleOrDefault(et.getText().toString(), 0, decimalFormat);
	}

	public static double parseDoubleOrDefault(String text, final double default_val, final DecimalFormat decimalFormat)
	{
		try {
			// Rewrites locale-formatted text into the form Double.parseDouble accepts: grouping
			// separators are dropped and the decimal separator becomes '.'. For example, with '.'
			// grouping and ',' decimal, "1.234,5" becomes "1234.5". Without a format the text is
			// parsed unchanged.
			if (decimalFormat != null) {
				final DecimalFormatSymbols decimalFormatSymbols = decimalFormat.getDecimalFormatSymbols();
				final char groupingSeparator = decimalFormatSymbols.getGroupingSeparator();
				final char decimalSeparator = decimalFormatSymbols.getDecimalSeparator();
				final StringBuilder buffer = new StringBuilder();
				for (int i = 0; i < text.length(); i++) {
					char c = text.charAt(i);
					if (c != groupingSeparator) {
						if (c == decimalSeparator) {
							c = '.';
						}
						buffer.append(c);
					}
				}
				text = buffer.toString();
			}
			// The result is never below default_val; null text, parse failures and smaller values
			// all return default_val.
			return Math.max(Double.parseDouble(text), default_val);
		} catch (final Exception e) {
			return default_val;
		}
	}

	public static double getNumber(final EditText et, final boolean isFractional)
	{
		// Both branches floor at 0. The integer branch turns text with a fraction, such as "2.5",
		// into 0.
		return isFractional ? UiUtils.getDoubleOrDefault(et, 0) : UiUtils.getIntOrZero(et);
	}

	public static void setNumber(final EditText et, final double value, final boolean isFractional)
	{
		// The integer branch truncates toward zero, so 2.9 is written as "2".
		et.setText(isFractional ? ApiClient.threeDecimalFormat.format(value) : String.valueOf((int) value));
	}

	public static void setDecimalInputType(final EditText et, final boolean isFractional)
	{
		// Neither type sets the signed flag, so a minus sign cannot be entered; the integer type
		// also rules out a decimal point.
		et.setInputType(isFractional ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER);
	}

	/**
	 * Returns the notification without posting it. The sound plays first when soundResId is
	 * non-zero and the "general.sounds" setting is on, which is the case when the setting was
	 * never saved. From API 26 the notification is tied to channelId; older versions ignore
	 * channelId and use the default sound, vibration and lights instead. Both paths cancel on tap
	 * and stamp the current time.
	 */
	@SuppressLint("NewApi")
	public static Notification buildNotification(final Context context, final PendingIntent intent,
			final int iconResId, final String title, final String text,
			final String channelId,
			final int soundResId)
	{
		if (soundResId != 0 && context.getSharedPreferences("Settings", 0).getBoolean("general.sounds", true)) {
			SoundPlayer.play(context, soundResId, 5000);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final Notification.Builder builder = new Notification.Builder(context, channelId);
			final Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_2021);
			builder.setSmallIcon(iconResId)
					.setLargeIcon(icon)
					.setTicker(text)
					.setContentIntent(intent)
					.setWhen(System.currentTimeMillis())
					.setContentTitle(title)
					.setContentText(text)
					.setAutoCancel(true);
			return builder.build();
		} else {
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			// DEFAULT_ALL includes the lights, so this also sets FLAG_SHOW_LIGHTS.
			builder.setDefaults(Notification.DEFAULT_ALL);
			builder.setSmallIcon(iconResId);
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_2021);
			// Scale the large icon down to the maximum size allowed for notifications
			if (largeIcon != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
				final Resources resources = context.getResources();
				final int maxWidth = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
				final int maxHeight = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
				if (largeIcon.getWidth() > maxWidth || largeIcon.getHeight() > maxHeight) {
					// Scales by the tighter of the two limits so the aspect ratio is kept. For
					// example, a 128x96 icon with 64x64 limits gives min(0.5, 0.67) = 0.5 and a
					// 64x48 result. Math.max(1, ...) avoids dividing by a zero dimension.
					final double scale = Math.min((double) maxWidth / Math.max(1, largeIcon.getWidth()),
							(double) maxHeight / Math.max(1, largeIcon.getHeight()));
					largeIcon = Bitmap.createScaledBitmap(largeIcon, (int) Math.ceil(largeIcon.getWidth() * scale),
							(int) Math.ceil(largeIcon.getHeight() * scale), true);
				}
			}
			builder.setLargeIcon(largeIcon);
			builder.setTicker(text);
			builder.setContentIntent(intent);
			builder.setWhen(System.currentTimeMillis());
			builder.setContentTitle(title);
			builder.setContentText(text);
			builder.setAutoCancel(true);
			return builder.build();
		}
	}

	public static int nextId = 1;

	@SuppressLint("NewApi")
	public static int withImmutableFlag(final int flags)
	{
		// FLAG_IMMUTABLE is added only on API 31 and later, where a PendingIntent must declare its
		// mutability; older versions get the flags unchanged.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | PendingIntent.FLAG_IMMUTABLE
				: flags;
	}

	/**
	 * Returns the channel id, creating the channel on first use. It returns null below API 26 or
	 * when no NotificationManager is available. The id is channel_str with "0" appended, so "sync"
	 * becomes "sync0". An existing channel is returned as is, so a different name passed later
	 * does not rename it.
	 */
	@SuppressLint("NewApi")
	public static String getOrCreateNotificationChannel(final Context context, final String channel_str, final String name)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return null;
		}
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) {
			return null;
		}
		NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channel_str + 0);
		if (notificationChannel == null) {
			final int index = 0;
			final int importance = NotificationManager.IMPORTANCE_DEFAULT;
			notificationChannel = new NotificationChannel(channel_str + index, name, importance);
			notificationChannel.setShowBadge(true);
			// The channel itself stays silent; audible alerts come from the SoundPlayer call in
			// buildNotification.
			notificationChannel.setSound(null, null);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationChannel.setSound(null, null);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		return notificationChannel.getId();
	}

	/**
	 * Searches depth first: a child group's descendants are checked before that child's own tag,
	 * and the first match wins. The tag of vg itself is never compared; null is returned when
	 * nothing matches.
	 */
	public static View findViewByTag(final ViewGroup vg, final String current_path)
	{
		for (int i = 0, li = vg.getChildCount(); i < li; i++) {
			final View v = vg.getChildAt(i);
			if (v instanceof ViewGroup) {
				final View match = findViewByTag((ViewGroup) v, current_path);
				if (match != null) {
					return match;
				}
			}
			final Object tag = v.getTag();
			if (tag != null && tag.equals(current_path)) {
				return v;
			}
		}
		return null;
	}

	public static boolean isValidEmailList(final String cc)
	{
		if (ApiClient.isEmpty(cc)) {
			return false;
		}
		for (final String address : cc.split(",")) {
			if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
				return false;
			}
		}
		return true;
	}
}
