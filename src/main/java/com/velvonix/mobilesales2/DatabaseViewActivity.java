/*
 * Builds form screens in code rather than from XML. onCreate sets up a RelativeLayout root holding
 * a ScrollView, and the ScrollView wraps the vertical contentLayout. Each add* helper wraps a
 * caption and a widget, appends them to contentLayout through addToContent, and returns the widget
 * so the subclass can wire or read it. currentView is shared state: createBottomLayout and
 * addPaddedLayout set it, and addIconButton appends into it. So a bar or padded block must exist
 * before buttons are added. Every helper needs onCreate to have run first, because the layout
 * fields stay null until then.
 */
package com.velvonix.mobilesales2;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.db.ApiClient;
import app.db.UiUtils;

import com.velvonix.mobilesales2.components.DateEditText;
import com.velvonix.mobilesales2.components.RightDrawableEditText;

import androidx.core.content.ContextCompat;

public class DatabaseViewActivity extends DatabaseDynActivity {
    // --- Stav layoutu
		public RelativeLayout rootLayout;
		/**
		 * Fills the root; createBottomLayout later adds an ABOVE rule to its params so it stops at
		 * the bottom bar.
		 */
		public ScrollView scrollView;
		/**
		 * Vertical, so fields appear top to bottom in the order the helpers are called; it is the
		 * ScrollView's only child.
		 */
		public LinearLayout contentLayout;
		
		/**
		 * Target of addIconButton, which casts it to LinearLayout; while it is null, adding a
		 * button throws NullPointerException.
		 */
		public View currentView = null;
		
	// --- Vytvoření spodního panelu
		public final LinearLayout createBottomLayout() {
			// The bar is pinned to the root's bottom and the scroll view is shrunk to end above
			// it, so the last fields are not hidden behind the buttons.
			LinearLayout linearLayout = new LinearLayout(this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			// With a weight sum of 1, button weights act as fractions of the bar width: two
			// buttons of 0.5 each take half, and weights summing to 0.6 leave 40% empty.
			linearLayout.setWeightSum(1.0F);
			// An id is required because the scroll view's ABOVE rule refers to the bar by id; the
			// shared counter is post-incremented so the next view gets a different one.
			linearLayout.setId(UiUtils.nextId++);
			linearLayout.setBackgroundResource(R.drawable.gradient_1);
			
			linearLayout.setPadding(0, ApiClient.dpToPx(this, 3.0F), 0, 0);
			
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			rootLayout.addView(linearLayout, layoutParams);
			
			// -- Zmena velikosti obsahoveho layoutu
			layoutParams = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
			// RelativeLayout keeps one value per rule, so calling this method again re-anchors the
			// scroll view to the newest bar.
			layoutParams.addRule(RelativeLayout.ABOVE, linearLayout.getId());
			scrollView.setLayoutParams(layoutParams);
			
			// Later addButton and addIconButton calls now land in this bar.
			currentView = linearLayout;
			return linearLayout;
		}
		
	// --- Přidání tlačítka s možností přidání ikony
		public final Button addIconButton(String text, float weight, int icon, View.OnClickListener listener) {
			// Text is held to one line and cut with an ellipsis at the end, so long captions do
			// not grow the bar.
			Button button = new Button(this);
			
			button.setText(text);
			button.setLines(1);
			button.setEllipsize(TextUtils.TruncateAt.END);
			button.setHorizontallyScrolling(true);
			
			// An icon of 0 means no icon; addButton always passes 0.
			if(icon != 0) {
			    Drawable dw = ContextCompat.getDrawable(this, icon);
			    // setCompoundDrawables draws nothing without bounds, so the drawable's intrinsic
			    // size is set first.
			    dw.setBounds(0, 0, dw.getIntrinsicWidth(), dw.getIntrinsicHeight());
			    button.setCompoundDrawables(dw, null, null, null);
			}
			
			// A width of 0 lets LinearLayout split the bar width purely by weight.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			layoutParams.weight = weight;
			((LinearLayout)currentView).addView(button, layoutParams);
			button.setOnClickListener(listener);
			
			return button;
		}
		
		public final Button addButton(String text, float weight, View.OnClickListener listener) {
			return addIconButton(text, weight, 0, listener);
		}
	
	// --- Vytvoření checkboxu
		public final CheckBox addCheckBox(String text) {
			// The checkbox sits in its own vertical wrapper with 3dp margins on every side,
			// matching the spacing of the other field helpers.
			LinearLayout ll = new LinearLayout(this);
			LinearLayout.LayoutParams layoutParams;
			int dp3 = ApiClient.dpToPx(this, 3.0F);
			CheckBox cb;
			
			ll.setOrientation(LinearLayout.VERTICAL);
			
			cb = new CheckBox(this);
			cb.setText(text);
			
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
	
			layoutParams.leftMargin = dp3;
			layoutParams.topMargin = dp3;
			layoutParams.rightMargin = dp3;
			layoutParams.bottomMargin = dp3;
			ll.addView(cb, layoutParams);
			
			addToContent(ll);
			
			return cb;
		}
	
	// --- Vytvoreni dateedittextu
		public final DateEditText addDateField(String caption) {
			// The caption sits above the date input; only the input is returned, so the caption
			// text cannot be changed later through this method.
			LinearLayout ll = new LinearLayout(this);
			LinearLayout.LayoutParams layoutParams;
			int dp3 = ApiClient.dpToPx(this, 3.0F);
			TextView tv;
			DateEditText det;
			
			ll.setOrientation(LinearLayout.VERTICAL);
			
			tv = new TextView(this);
			det = new DateEditText(this);
			
			tv.setText(caption);
			UiUtils.setTextStyle(tv, this, android.R.style.TextAppearance_Small);
			
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
	
			layoutParams.leftMargin = dp3;
			layoutParams.topMargin = dp3;
			layoutParams.rightMargin = dp3;
			layoutParams.bottomMargin = dp3;
			ll.addView(tv, layoutParams);
			// The same params object is set on both children, so changing it afterwards affects
			// both the caption and the input.
			ll.addView(det, layoutParams);
			
			addToContent(ll);
			
			return det;
		}
	
	// --- Vytvoření textového vstupu
		public final EditText addEditText(String caption) {
			// Same caption-over-input layout as addDateField, but with a plain EditText.
			LinearLayout ll = new LinearLayout(this);
			LinearLayout.LayoutParams layoutParams;
			int dp3 = ApiClient.dpToPx(this, 3.0F);
			TextView tv;
			EditText et;
			
			ll.setOrientation(LinearLayout.VERTICAL);
			
			tv = new TextView(this);
			et = new EditText(this);
			
			tv.setText(caption);
			UiUtils.setTextStyle(tv, this, android.R.style.TextAppearance_Small);
			
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			layoutParams.leftMargin = dp3;
			layoutParams.topMargin = dp3;
			layoutParams.rightMargin = dp3;
			layoutParams.bottomMargin = dp3;
			ll.addView(tv, layoutParams);
			ll.addView(et, layoutParams);
			
			currentView = tv;
			addToContent(ll);
			
			return et;
		}
		
	// --- Přidání popisku a hodnoty
		public final void addLabelPair(String label, String value) {
			// Uses padding instead of margins; the label uses the small text style and the value
			// the medium one, and nothing is returned, so the value cannot be updated afterwards.
			LinearLayout ll = new LinearLayout(this);
			int dp3 = ApiClient.dpToPx(this, 3.0F);
			TextView tvLabel, tvValue;
			
			ll.setOrientation(LinearLayout.VERTICAL);
			
			tvLabel = new TextView(this);
			tvValue = new TextView(this);
			
			tvLabel.setText(label);
			tvLabel.setPadding(dp3, dp3, dp3, dp3);
			UiUtils.setTextStyle(tvLabel, this, android.R.style.TextAppearance_Small);
			
			tvValue.setText(value);
			tvValue.setPadding(dp3, dp3, dp3, dp3);
			UiUtils.setTextStyle(tvValue, this, android.R.style.TextAppearance_Medium);
			
			ll.addView(tvLabel);
			ll.addView(tvValue);
			
			addToContent(ll);
		}
		
	// --- Vytvoření textového vstupu (enhanced varianta)
		public final RightDrawableEditText addDrawableEditText(String caption) {
			// Same caption-over-input layout, using RightDrawableEditText as the input.
			LinearLayout ll = new LinearLayout(this);
			LinearLayout.LayoutParams layoutParams;
			int dp3 = ApiClient.dpToPx(this, 3.0F);
			TextView tv;
			RightDrawableEditText et;
			
			ll.setOrientation(LinearLayout.VERTICAL);
			
			tv = new TextView(this);
			et = new RightDrawableEditText(this);
			
			tv.setText(caption);
			UiUtils.setTextStyle(tv, this, android.R.style.TextAppearance_Small);
			
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			layoutParams.leftMargin = dp3;
			layoutParams.topMargin = dp3;
			layoutParams.rightMargin = dp3;
			layoutParams.bottomMargin = dp3;
			ll.addView(tv, layoutParams);
			ll.addView(et, layoutParams);
			
			addToContent(ll);
			
			return et;
		}
		
	// --- Přidání textového pole
		public final TextView addTextView(String value) {
			// Added straight to contentLayout without a wrapper, padded 3dp on each side.
			int dp3 = ApiClient.dpToPx(this, 3.0F);
			TextView tv;
			
			tv = new TextView(this);
			
			tv.setText(value);
			tv.setPadding(dp3, dp3, dp3, dp3);
			
			UiUtils.setTextStyle(tv, this, android.R.style.TextAppearance_Small);
			addToContent(tv);
			
			return tv;
		}
		
	// --- Vytvoření výběrového seznamu
		public final Spinner addSpinner(String caption) {
			// The spinner is returned with no adapter; the caller must supply its entries.
			LinearLayout ll = new LinearLayout(this);
			LinearLayout.LayoutParams layoutParams;
			int dp3 = ApiClient.dpToPx(this, 3.0F);
			TextView tv;
			Spinner spinner;
			
			ll.setOrientation(LinearLayout.VERTICAL);
			
			tv = new TextView(this);
			spinner = new Spinner(this);
			
			tv.setText(caption);
			UiUtils.setTextStyle(tv, this, android.R.style.TextAppearance_Small);
			
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			layoutParams.leftMargin = dp3;
			layoutParams.topMargin = dp3;
			layoutParams.rightMargin = dp3;
			layoutParams.bottomMargin = dp3;
			ll.addView(tv, layoutParams);
			ll.addView(spinner, layoutParams);
			
			addToContent(ll);
			
			return spinner;
		}
		
	// --- Inicializace formuláře
		@Override
		public void onCreate(Bundle savedInstanceState) {
			RelativeLayout.LayoutParams layoutParamsRel;
			
			// The superclass is set up before the layout fields are created.
			super.onCreate(savedInstanceState);
			
			rootLayout = new RelativeLayout(this);
			
			// -- Vytvoření scrollview a layoutu uvnitř pro obsah
			scrollView = new ScrollView(this);
			contentLayout = new LinearLayout(this);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			// A ScrollView accepts a single child, so every row goes into contentLayout and never
			// into the ScrollView directly.
			scrollView.addView(contentLayout);
			
			// Full height here; createBottomLayout later limits it with the ABOVE rule.
			layoutParamsRel = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			
			layoutParamsRel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParamsRel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			rootLayout.addView(scrollView, layoutParamsRel);
			setContentView(rootLayout);
		}
		
	// --- Provede rozbalení otevřeného layoutu
		public final View inflateView(int layoutId) {
			LayoutInflater li = LayoutInflater.from(this);
			// Inflating with a null root skips the XML root's layout_ attributes; the view is then
			// appended with contentLayout's default params.
			View view = li.inflate(layoutId, null);
			
		    contentLayout.addView(view);
		    return view;
		}
		
	// --- Vytvoreni bloku pro obsah s parametry
		public final LinearLayout addPaddedLayout(int padLeft, int padTop, int padRight, int padBottom, int background) {
			LinearLayout linearLayout = new LinearLayout(this);
			LinearLayout.LayoutParams layoutParams;
			
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			
			if(background != 0) {
				linearLayout.setBackgroundResource(background);
			}
			
			linearLayout.setPadding(padLeft, padTop, padRight, padBottom);
			contentLayout.addView(linearLayout, layoutParams);
			
			// Buttons added afterwards go inside this block instead of the bottom bar.
			currentView = linearLayout;
			return linearLayout;
		}
		
		public final void addToContent(View view) {
		    // Every row spans the full width and takes only the height it needs.
		    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			
			contentLayout.addView(view, layoutParams);
		}
		
		/**
		 * Lets subclasses pad or clear the form without touching the field directly.
		 */
		public final LinearLayout getContentLayout() {
		    return contentLayout;
		}
}
