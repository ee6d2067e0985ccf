/*
 * Shows the user's sales catalogs as a swipeable pager with one WebView page per article, plus an
 * optional welcome page, all read from the local SQLite database. loadCatalog builds the page list
 * from the chosen catalog and the family and brand filters. ArticlePagerAdapter renders each page
 * on demand by filling a layout's HTML template with the row's columns, images and prices. Page
 * changes update selectedArticle, which the info button uses to open either a single-article
 * dialog or a list of the article and its variants. A search activity can narrow the filters and
 * jump to a given article.
 */
package com.velvonix.mobilesales2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.ImageLoader;
import app.db.UiUtils;
import app.invoice.Article;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Relies on Android managed dialogs: showDialog creates each dialog once in onCreateDialog, and
 * onPrepareDialog refreshes it on every show.
 */
public class CatalogActivity extends SherlockFragmentActivity {

	/**
	 * Request code sent with the search activity; onActivityResult only reacts to this value.
	 */
	private static final int REQUESTCODE_SEARCH = 5485;

	private static final int MENU_SEARCH		= 167;

	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_CATALOG		= 101;
	private static final int DIALOG_ARTICLE		= 103;
	private static final int DIALOG_ARTICLES	= 104;

	/**
	 * One pager page. For kind 0, articleId is an article _id and code is the article code. For
	 * kind 1, the welcome page, they hold the catalog's _id and code.
	 */
	public static final class CatalogItem {
		public final int articleId;
		public final String code;
		public final int kind;								// 0:article|1:welcome

		public CatalogItem(int articleId, int kind, String code) {
			this.articleId = articleId;
			this.code = code;
			this.kind = kind;
		}
	}

	/**
	 * Builds a fresh WebView for a page when the ViewPager asks for it, and removes it when the
	 * page is dropped.
	 */
	public final class ArticlePagerAdapter extends PagerAdapter {

		public final List<CatalogItem> items;

		/**
		 * The raw list is stored as List<CatalogItem>, so every element must be a CatalogItem or
		 * the cast in instantiateItem fails.
		 */
		public ArticlePagerAdapter(ArrayList data) {
			this.items = data;
		}

		@Override
		public final void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@SuppressLint("NewApi")
		@Override
		public final Object instantiateItem(View container, int position) {
			CatalogItem tmp = items.get(position);
			WebView webView = new WebView(CatalogActivity.this);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
			try {
				webView.getSettings().setAllowFileAccess(true);
			} catch (Exception ignore){
			}
			Cursor cursor;
			// Article pages also get their category description. Welcome pages read the catalog
			// row and alias welcome_layout_code as layout_code, so the layout lookup below finds
			// it under one column name.
			if (tmp.kind == 0) {
				cursor = ApiClient.database.rawQuery("select a.*, b.description as category_description" +
							" from articles a" +
								" left join categories b on b.code=a.category_code" +
							" where a._id=?",  new String[]{ String.valueOf(tmp.articleId) });
			} else {
				cursor = ApiClient.database.rawQuery("select _id,code,description,html,welcome_layout_code as layout_code from catalogs where _id=?",
						new String[]{ String.valueOf(tmp.articleId) });
			}
			// When no row matches, the WebView is still added to the pager, with no content
			// loaded.
			if (cursor.moveToNext()) {
				webView.setBackgroundColor(0x00000000);
				webView.setBackgroundColor(0xFF000000);
				webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				// The layout is taken from the first non-empty source: the row's own layout_code,
				// then the current catalog's layoutCode, then the "catalog.layout_code" setting.
				// For example, an article with a null layout_code in a catalog whose layout is
				// "L1" renders with L1.
				String layoutCode = (cursor.getColumnIndex("layout_code") == -1) ? "" : cursor.getString(cursor.getColumnIndex("layout_code"));
				String background = "";
				if (ApiClient.isEmpty(layoutCode)) { layoutCode = CatalogActivity.this.layoutCode; }
				if (ApiClient.isEmpty(layoutCode)) { layoutCode = UserSession.getInstance(CatalogActivity.this).settings.getString("catalog.layout_code", ""); }
				String html;
				// With no layout found, the template is empty, so the page loads blank HTML on a
				// black background.
				if (ApiClient.isEmpty(layoutCode)) {
					html = "";
				} else {
					// One layouts row supplies both the template HTML and the background image
					// file name. A missing row leaves both empty.
					Cursor tmpCursor = ApiClient.database.rawQuery("select html,background from layouts where code=?", new String[]{ layoutCode });
					if (tmpCursor.moveToNext()) {
						html = tmpCursor.getString(0); if (html == null) { html = ""; }
						background = tmpCursor.getString(1);
					} else {
						background = html = "";
					}
					tmpCursor.close();
				}
				// The background is tiled behind the WebView only when the template does not place
				// it itself through {$background$}. Otherwise it is inlined as an img and the view
				// stays black.
				if (!ApiClient.isEmpty(background) && (html.indexOf("{$background$}") == -1)) {
					Bitmap bm = ImageLoader.decodeSampledBitmap(fileHelper.getCacheFile(ApiClient.buildFileUrl(background, "layouts", false)), 800);
					BitmapDrawable drawable;
					drawable = new BitmapDrawable(getResources(), bm);
					drawable.setTileModeX(Shader.TileMode.REPEAT);
					drawable.setTileModeY(Shader.TileMode.REPEAT);
					webView.setBackground(drawable);
				} else {
					webView.setBackgroundColor(0xFF000000);
				}
				// Used by the images and prices queries. On a welcome page it holds the catalog
				// code.
				String articlecode = (cursor.getColumnIndex("code") == -1) ? "" : cursor.getString(cursor.getColumnIndex("code"));
				StringBuilder buf = new StringBuilder();
				String defaultImage = null;
				// replace {$name$} placeholders with column values or generated html
				Pattern p = Pattern.compile("\\{\\$([a-z_]+)\\$\\}");
				Matcher m = p.matcher(html);
				String name;
				int eidx = 0,
					idx;
				// Each pass copies the text between the previous match and this one, then appends
				// the replacement. eidx marks the end of the last match.
				while(m.find()) {
					buf.append(html.substring(eidx, m.start()));
					// Drops the two-character delimiters "{$" and "$}" on each side.
					name = html.substring(m.start()+2, m.end()-2);
					idx = cursor.getColumnIndex(name);
					// These special names are checked before plain column lookup, so a column with
					// one of these names is never inserted directly.
					if ("background".equals(name)) {
						if (!ApiClient.isEmpty(background)) {
							buf.append("<img src='file:///")
								.append(fileHelper.getCacheFile(ApiClient.buildFileUrl(background, "layouts", false)))
								.append("' class='background'/>");
						}
					} else if ("backgroundfile".equals(name)) {
						if (!ApiClient.isEmpty(background)) {
							buf.append("file:///")
								.append(fileHelper.getCacheFile(ApiClient.buildFileUrl(background, "layouts", false)));
						}
					} else if ("default_image".equals(name)) {
						String imagename = (idx == -1) ? "" : cursor.getString(idx);
						if (!ApiClient.isEmpty(imagename)) {
							defaultImage = imagename;
							buf.append("<img src='file:///")
								.append(fileHelper.getCacheFile(ApiClient.buildFileUrl(imagename, "articles", false)).getAbsolutePath())
								.append("' class='default_image'/>");
						}
					} else if ("default_image_thumb".equals(name)) {
						String imagename = cursor.getString(cursor.getColumnIndex("default_image"));
						if (!ApiClient.isEmpty(imagename)) {
							defaultImage = imagename;
							buf.append("<img src='file:///")
								.append(fileHelper.getCacheFile(ApiClient.buildFileUrl(imagename, "articles", true)).getAbsolutePath())
								.append("' class='default_image_thumb'/>");
						}
					} else if ("images".equals(name)) {
						// The wrapper div is opened on the first image that is not the default
						// one. With no such image, no empty div is written.
						boolean create = true;
						Cursor tmpCursor = ApiClient.database.rawQuery("select file_name from article_images where article_code=?", new String[]{ articlecode });
						while(tmpCursor.moveToNext()) {
							String imagename = tmpCursor.getString(0);
							if ((defaultImage != null) && (defaultImage.equals(imagename))) {
								// this image is default image >> show it ONLY once.
							} else {
								if (create) {
									buf.append("<div class='images'>");
									create = false;
								}
								buf.append("<img src='file:///")
									.append(fileHelper.getCacheFile(ApiClient.buildFileUrl(imagename, "articles", false)).getAbsolutePath())
									.append("'>");
							}
						}
						tmpCursor.close();
						if (!create) {
							buf.append("</div>");
						}
					} else if ("prices".equals(name)) {
						// Lists prices for the article and for every article whose parent_code is
						// that article. Only rows in the current price list whose validity range
						// includes today's ISO date are returned. ISO dates compare correctly as
						// strings.
						Cursor tmpCursor = ApiClient.database.rawQuery("select a.value,b.code,b.description from article_prices a" +
								" inner join articles b on b.code=a.article_code and a.price_list_code=? and (? between a.valid_from and a.valid_to)" +
								" where b.code=? or b.parent_code=?", new String[]{ priceListCode, ApiClient.dateFormatIso.format(new Date()), articlecode, articlecode });
						// The header row is written only when at least one price exists. Otherwise
						// the placeholder simply disappears.
						if (tmpCursor.getCount() > 0) {
							buf.append("<table class='prices'><tr><th>").append(getString(R.string.code))
								.append("</th><th>").append(getString(R.string.description))
								.append("</th><th>").append(getString(R.string.price)).append("</th></tr>");
							while(tmpCursor.moveToNext()) {
								buf.append("<tr><td class='code'>").append(tmpCursor.getString(1)).append("</td>")
									.append("<td class='description'>").append(tmpCursor.getString(2)).append("</td>")
									.append("<td class='price'>");
								// With the setting enabled, the value from computeTaxes is added
								// to the stored price. For example, a stored value of 10 with
								// computed taxes of 2.2 is formatted as 12.2.
								if (showArticlePrices) {
									double value = tmpCursor.getDouble(0);
									buf.append(ApiClient.currencyFormat.format(value+Article.computeTaxes(CatalogActivity.this, value, 1.0, tmpCursor.getString(1), customerCode, null)));
								} else {
									buf.append(ApiClient.currencyFormat.format(tmpCursor.getDouble(0)));
								}
								buf.append("</td></tr>");
							}
							buf.append("</table>");
						}
						tmpCursor.close();
					} else {
						idx = cursor.getColumnIndex(name);
						if ((idx == -1) || cursor.isNull(idx)) {
							// not found, remove placeholder
						} else {
							buf.append(cursor.getString(idx));
						}
					}
					eidx = m.end();
				}
				// Appends the text after the last placeholder. A template with no placeholders is
				// copied whole.
				if (eidx < html.length()) {
					buf.append(html.substring(eidx));
				}
				webView.loadDataWithBaseURL(null, buf.toString(), "text/html", "utf-8", null);
				webView.setFocusable(false);
			}
			cursor.close();
			((ViewPager)container).addView(webView, 0);
			return webView;
		}

		@Override
		public final boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the WebView itself, so the page object and its view are the
			// same instance.
			return view.equals(object);
		}

		public final void i() {
		}
	}

	public ListView listView;
	public Button catalogButton, totalButton, infoButton;
	public ImageLoader fileHelper;
	/**
	 * 0 shows the article pager and 1 shows the list. See setViewMode.
	 */
	public int viewMode = 0;
	/**
	 * Passed to SoundPlayer.showsStock to decide whether the variants dialog shows stock.
	 */
	public int stockMode = 0;
	public ViewPager articlePager;
	/**
	 * catalogs holds the user's catalogs as OptionItems. articleChoices is rebuilt each time the
	 * variants dialog is prepared and is indexed by its click handler.
	 */
	public ArrayList catalogs, articleChoices;
	public ArticlePagerAdapter pagerAdapter;
	public String catalogCode, catalogDescription, layoutCode, customerCode, familyCode, brandCode,
		priceListCode, storageCode;
	/**
	 * selectedArticle follows the visible page. pendingArticle is the article the detail dialog
	 * will show, and may be a variant that is not in the pager.
	 */
	public CatalogItem selectedArticle, pendingArticle;
	public boolean showArticlePrices;

	/**
	 * Rebuilds the pager from catalogCode, familyCode and brandCode and selects the first page.
	 * With no catalog code, it clears the pager and the selection.
	 */
	public void loadCatalog(){
		if (ApiClient.isEmpty(catalogCode)) {
			articlePager.setAdapter(this.pagerAdapter = null);
			setSelectedArticle(null);
			return;
		}
		this.selectedArticle = this.pendingArticle = null;
		ArrayList catalogItems = new ArrayList();

		// Holds the catalog's filter_code. When it is set, articles are chosen by
		// SoundPlayer.appendFilter instead of by membership in articles_in_catalogs.
		String onlyAtIndex = null;
		Cursor tmpCursor = ApiClient.database.rawQuery("select * from catalogs where code=?", new String[]{ catalogCode });
		if (tmpCursor.moveToNext()) {
			// Falls back to the user's default price list, or to any price list, when the catalog
			// has none.
			resolvePriceList(tmpCursor.getString(tmpCursor.getColumnIndex("price_list_code")));	// could be null, no worries
			layoutCode = tmpCursor.getString(tmpCursor.getColumnIndex("layout_code"));			// could be null, no worries
			catalogDescription = tmpCursor.getString(tmpCursor.getColumnIndex("description"));
			onlyAtIndex = tmpCursor.getString(tmpCursor.getColumnIndex("filter_code"));
			// A catalog with a welcome layout gets a welcome page placed before all articles.
			if (!tmpCursor.isNull(tmpCursor.getColumnIndex("welcome_layout_code"))) {
				catalogItems.add(new CatalogItem(tmpCursor.getInt(tmpCursor.getColumnIndex("_id")), 1, tmpCursor.getString(tmpCursor.getColumnIndex("code"))));
			}
		}
		tmpCursor.close();
		ArrayList<String> params = new ArrayList();
		StringBuilder sql = new StringBuilder();
		sql.append("select a._id,a.code,a.layout_code");
		// appendClause is called at three points: after the select list (0), after the joins (1)
		// and at the start of the order by (2).
		appendClause(sql, params, 0); // select
		sql.append(" from articles a");
		if (ApiClient.isEmpty(onlyAtIndex)) {
			sql.append(" inner join articles_in_catalogs aic on aic.article_code=a.code and aic.catalog_code=?");
			params.add(catalogCode);
		}
		appendClause(sql, params, 1); // from
		// "1=1" lets every optional condition below start with " and", whatever is appended first.
		sql.append(" where 1=1");
		if (!ApiClient.isEmpty(onlyAtIndex)) {
			SoundPlayer.appendFilter(onlyAtIndex, "a.", sql, params);
		}
		// Only active top-level articles of sale types become pages. Child articles appear through
		// the prices table and the variants dialog.
		sql.append(" and a.status=1");
		sql.append(" and a.parent_code is null");
		sql.append(" and a.type in (").append(Article.getSaleArticleTypes(this)).append(")");
		if (!ApiClient.isEmpty(familyCode)) {
			sql.append(" and a.family_code=?");
			params.add(familyCode);
		}
		if (!ApiClient.isEmpty(brandCode)) {
			sql.append(" and a.brand_code=?");
			params.add(brandCode);
		}
		sql.append(" order by ");
		appendClause(sql, params, 2); // order by params are part of sql

		// The sort column comes from settings and is concatenated into the SQL, not bound as a
		// parameter. It defaults to description.
		sql.append(" a.priority,a.").append(UserSession.getInstance(this).settings.getString("general.articles_sort_column", "description"));
		tmpCursor = ApiClient.database.rawQuery(sql.toString(), params.toArray(new String[params.size()]));
		while(tmpCursor.moveToNext()) {
			catalogItems.add(new CatalogItem(tmpCursor.getInt(tmpCursor.getColumnIndex("_id")), 0, tmpCursor.getString(tmpCursor.getColumnIndex("code"))));
		}
		tmpCursor.close();
		// The count excludes the welcome page. For example, a welcome page plus 12 articles gives
		// 13 items and the title "Name (12)".
		setTitle(catalogDescription + " ("+(catalogItems.size()-(((catalogItems.size() > 0) && (((CatalogItem)catalogItems.get(0)).kind == 1)) ? 1 : 0))+")");

		this.pagerAdapter = new ArticlePagerAdapter(catalogItems);
		articlePager.setAdapter(pagerAdapter);
		// Sets the selection for the first page directly so that infoButton reflects the new list.
		setSelectedArticle((catalogItems.size() > 0) ? (CatalogItem)catalogItems.get(0) : null);
	}

	public void appendClause(StringBuilder sql, ArrayList out, int clause) {
	}

	/**
	 * pendingArticle must be set before showDialog, because onPrepareDialog reads it to fill the
	 * dialog.
	 */
	public void showArticleDialog(CatalogItem article) {
		pendingArticle = article;
		showDialog(DIALOG_ARTICLE);
	}

	public void setSelectedArticle(CatalogItem article) {
		selectedArticle = pendingArticle = article;
		// Info is enabled only for article pages. Welcome pages and an empty pager disable it.
		infoButton.setEnabled((article != null) && (article.kind == 0));
	}

	/**
	 * Mode 0 shows the pager and its buttons, and mode 1 shows the list. Any other value hides
	 * both views.
	 */
	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		articlePager.setVisibility((this.viewMode == 0) ? View.VISIBLE : View.INVISIBLE);
		listView.setVisibility((this.viewMode == 1) ? View.VISIBLE : View.INVISIBLE);
		catalogButton.setVisibility((this.viewMode == 0) ? View.VISIBLE : View.INVISIBLE);
		infoButton.setVisibility(catalogButton.getVisibility());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUESTCODE_SEARCH:{
				if (resultCode == RESULT_OK) {
					// Null extras become "" so they compare equal to the fields, which start as
					// "". The catalog is reloaded only when a filter actually changed.
					String familyCode = (data.getStringExtra("family_code") == null) ? "" : data.getStringExtra("family_code");
					String brandCode = (data.getStringExtra("brand_code") == null) ? "" : data.getStringExtra("brand_code");
					if ((!familyCode.equals(this.familyCode)) || (!brandCode.equals(this.brandCode))) {
						this.familyCode = familyCode;
						this.brandCode = brandCode;
						loadCatalog();
					}
					if (pagerAdapter != null) {
						// Searches by articleId. A welcome page's id is a catalog id, so welcome
						// pages are skipped.
						int articleId = data.getIntExtra("id", 0);
						int idx = -1;
						for(int i=0; i<pagerAdapter.items.size(); i++) {
							if ((pagerAdapter.items.get(i).kind == 0) && (pagerAdapter.items.get(i).articleId == articleId)) { idx = i; break; }
						}
						if (idx == -1) {
							Toast.makeText(this, R.string.not_found, Toast.LENGTH_SHORT).show();
						} else {
							// Jumps straight to the found page without animation. onPageSelected
							// then updates the selection.
							articlePager.setCurrentItem(idx, false);
						}
					}
				}
				break;
			}
			default:{ break; }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catalog);

		// A stored value of 1 turns on tax-inclusive prices in the prices table.
		showArticlePrices = (UserSession.getInstance(this).settings.getInt(0, "general.article_prices") == 1);
		// Starting at "" matches the normalized search results in onActivityResult, so an
		// unchanged search does not trigger a reload.
		customerCode = familyCode = brandCode = "";
		catalogButton = (Button)findViewById(R.id.catalogBtn);
		catalogButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CATALOG);
			}
		});

		totalButton = ((Button)findViewById(R.id.totalBtn));
		// The button starts hidden. Its click handler toggles the view mode between 0 and 1 using
		// 1-viewMode.
		totalButton.setVisibility(View.INVISIBLE);
		totalButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setViewMode(1-viewMode);
			}
		});
		infoButton = (Button)findViewById(R.id.infoBtn);
		infoButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Looks for an active child of the selected article. A result of 0 opens the
				// detail dialog for the article itself, and any other result opens the list of the
				// article and its variants.
				if (DatabaseHelper.queryInt("select a._id from articles a" +
							" inner join articles b on b.code=a.parent_code" +
							" where b._id=? and a.status=1 limit 1",
							new String[]{ String.valueOf(selectedArticle.articleId) }) == 0) {
					showArticleDialog(selectedArticle);
				} else {
					showDialog(DIALOG_ARTICLES);
				}
			}
		});
		// Sets a price list before the first load. loadCatalog replaces it with the catalog's own
		// list when it has one.
		resolvePriceList(null);

		// Must be assigned before loadCatalog, because page rendering resolves cached image files
		// through it.
		fileHelper = ImageLoader.getInstance(this);

		listView = (ListView)findViewById(R.id.listView);
		articlePager = (ViewPager)findViewById(R.id.articlePager);
		articlePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int position) {
				CatalogActivity.this.setSelectedArticle(pagerAdapter.items.get(position));
			}
		});

		// Only catalogs assigned to the logged-in user are offered, and the first one by priority
		// is preselected.
		catalogs = OptionItem.queryItems("select code,description from catalogs where user_code=? order by priority,description",
				new String[]{ UserSession.getInstance(this).userCode });
		if (catalogs.size() > 0) {
			catalogCode = ((OptionItem)catalogs.get(0)).code;
			catalogButton.setText(((OptionItem)catalogs.get(0)).label);
		} else {
			catalogButton.setEnabled(false);
			UiUtils.showErrorDialog(this, getString(R.string.no_catalogs_available));
		}
		// Also runs when no catalog exists. loadCatalog then clears the pager.
		loadCatalog();
	}

	@Override
	public Dialog onCreateDialog(int which){
		Dialog ret = null;
		AlertDialog.Builder builder = null;
		switch(which) {
			case DIALOG_CATALOG:{
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.catalog);
				// The checked entry is computed only when the dialog is first built, since managed
				// dialogs are reused.
				builder.setSingleChoiceItems(OptionItem.toLabels(catalogs), OptionItem.indexOfCode(catalogCode, catalogs), new Dialog.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Stores the chosen code inside the isEmpty check. An empty code shows the
						// generic catalog label instead of the entry's label.
						catalogButton.setText(ApiClient.isEmpty(catalogCode = ((OptionItem)catalogs.get(which)).code) ? getString(R.string.catalog) : ((OptionItem)catalogs.get(which)).label);
						loadCatalog();
					}
				});
				builder.setNegativeButton(R.string.close, null);
				ret = builder.create();
				break;
			}
			case DIALOG_ARTICLE:{
				View view = LayoutInflater.from(this).inflate(R.layout.article_dlg, null);
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.article);
				builder.setView(view);
				builder.setNegativeButton(R.string.close, null);
				ret = builder.create();
				break;
			}
			case DIALOG_ARTICLES:{
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.article);
				// An empty item array still makes the AlertDialog create its ListView.
				// onPrepareDialog then replaces that list's adapter on each show.
				builder.setItems(new CharSequence[0], new Dialog.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						OptionItem tmp = (OptionItem)articleChoices.get(which);
						// item.value holds the article _id set in onPrepareDialog.
						showArticleDialog(new CatalogItem((int)tmp.value, 0, tmp.code));
					}
				});
				builder.setNegativeButton(R.string.close, null);
				ret = builder.create();
				break;
			}
			default:{
				ret = super.onCreateDialog(which);
				break;
			}
		}
		return ret;
	}

	@Override
	public void onPrepareDialog(int which, Dialog dialog) {
		switch(which) {
			case DIALOG_ARTICLE:{
				// Fills the reused detail dialog for pendingArticle, using storageCode.
				Article.fillArticleDialog(this, pendingArticle.articleId, storageCode, null, dialog);
				break;
			}
			case DIALOG_ARTICLES:{
				StringBuilder buff = new StringBuilder("select a.code,a.description,a._id");
				ArrayList params = new ArrayList();
				// When stock is shown, the inner join with inventory leaves out articles that have
				// no inventory row for storageCode.
				if (SoundPlayer.showsStock(stockMode)) {
					buff.append(",b.stock-coalesce(b.reserved,0) as stock");
				}
				buff.append(" from articles a");
				if (SoundPlayer.showsStock(stockMode)) {
					buff.append(" inner join inventory b on b.article_code=a.code and b.storage_code=?");
					params.add(storageCode);
				}
				buff.append(" where a.status=1");
				buff.append(" and (a.code=? or a.parent_code=?)");
				buff.append(" order by ");
				// Parameters are added in placeholder order: the storage code when present, then
				// the article code twice for code and parent_code.
				params.add(selectedArticle.code);
				params.add(selectedArticle.code);
				buff.append(UserSession.getInstance(this).settings.getString("general.articles_sort_column", "description"));

				articleChoices = new ArrayList();
				Cursor tmpCursor = ApiClient.database.rawQuery(buff.toString(), (String[])params.toArray(new String[params.size()]));
				while(tmpCursor.moveToNext()) {
					OptionItem item = new OptionItem(tmpCursor.getString(0), tmpCursor.getString(1));
					item.value = tmpCursor.getInt(2);
					if (tmpCursor.getColumnIndex("stock") != -1) {
						// When the stock column exists, the label is prefixed with the available
						// stock in parentheses, formatted by threeDecimalFormat.
						item.label = "("+ApiClient.threeDecimalFormat.format(tmpCursor.getDouble(tmpCursor.getColumnIndex("stock")))+") " + item.label;
					}
					articleChoices.add(item);
				}
				tmpCursor.close();
				((AlertDialog)dialog).getListView().setAdapter(OptionItem.createSpinnerAdapter(android.R.layout.simple_list_item_1, this, articleChoices));
				break;
			}
		}
		super.onPrepareDialog(which, dialog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SEARCH, 0, R.string.search);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SEARCH:{
				// Search needs a current catalog. It passes the current filters, and the result
				// comes back through onActivityResult.
				if (!ApiClient.isEmpty(catalogCode)) {
					startActivityForResult(new Intent(this, ArticlesActivity.class)
						.putExtra("search", true)
						.putExtra("catalog_code", catalogCode)
						.putExtra("family_code", familyCode)
						.putExtra("brand_code", brandCode),
						REQUESTCODE_SEARCH);
				}
				break;
			}
			default:{
				return super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Resolves the price list by fallback: the given code, then the user's
	 * default_price_list_code, then the first row of price_lists, and finally "". The field is
	 * therefore never null afterwards.
	 */
	public final void resolvePriceList(String priceListCode) {
		this.priceListCode = priceListCode;
		if (ApiClient.isEmpty(this.priceListCode)) {
			this.priceListCode = DatabaseHelper.queryString("select default_price_list_code from users where code=?", new String[]{ UserSession.getInstance(this).userCode });
			if (ApiClient.isEmpty(this.priceListCode)) {
				this.priceListCode = DatabaseHelper.queryString("select code from price_lists limit 1", null);
				if (this.priceListCode == null) { this.priceListCode = ""; }
			}
		}
	}

}
