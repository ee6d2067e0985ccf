/*
 * Builds an incident report form once the server returns the list of incident types. The form
 * collects a description, date, time, map location, an audio recording and up to five attached
 * files. Each attached file is copied into the app cache and kept in the files list with its row
 * view and an uploaded flag; that list drives the remove buttons, the back-press check, cleanup in
 * onDestroy and the upload chain. Location comes either from a background location broadcast or
 * from the map picker result, and both update latitude, longitude and the location button text.
 * The static uploadFiles method and UploadCallback send one pending file per request, each
 * successful response starting the next until none are left and the activity finishes.
 */
package com.velvonix.mobilesales2.insurehero;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonix.mobilesales2.DatabaseViewActivity;
import com.velvonix.mobilesales2.LocationService;
import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.components.DateEditText;
import com.velvonix.mobilesales2.components.RightDrawableEditText;

import app.db.ApiClient;
import app.db.UiUtils;
import app.invoice.IdItem;

import incident.handlers.AttachClickListener;
import incident.handlers.IncidentTypeSelectListener;
import incident.handlers.MapClickListener;
import incident.handlers.PlayClickListener;
import incident.handlers.RecordClickListener;
import incident.handlers.ReportClickListener;
import incident.handlers.TimePickerClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncidentActivity extends DatabaseViewActivity
{
	public TextView titleLabel;
	public EditText description;
	public DateEditText dateEdit;
	public RightDrawableEditText timeEdit;
	public LinearLayout filesLayout;
	public Button addFileButton;
	public Button recordButton;
	public Button playButton;
	public Button locationButton;
	public Spinner typeSpinner;
	public ArrayAdapter<IdItem> typeAdapter;
	public File cacheDir;
	public String tempPath;
	public ArrayList<FileItem> files;
	public double latitude;
	public double longitude;
	/**
	 * Zero (DEFAULT_ID) means no incident id has been set. onBackPressed uses that to decide
	 * whether a typed description would be lost, and each file upload request sends this value as
	 * incident_id.
	 */
	public int incidentId;
	public int pendingCount;

	/**
	 * Both are released and set to null in onDestroy; stopRecording does the same for recorder,
	 * clears recording and enables playButton.
	 */
	public MediaRecorder recorder = null;
	public MediaPlayer player = null;
	public boolean recording = false;

	private static final int DEFAULT_ID = 0;
	
	/**
	 * One attached file: its display name, its temporary copy in the cache directory, the row view
	 * shown in filesLayout, and whether the server has accepted it. itemView is assigned after
	 * construction, in onActivityResult.
	 */
	public static final class FileItem
	{
		public final String name;
		public final File file;
		public View itemView;
		public boolean uploaded;
		
		public FileItem(String name, File file)
		{
			this.name = name;
			this.file = file;
		}
	}
		
	public final RemoveFileListener removeListener = new RemoveFileListener();

	public final LocationReceiver locationReceiver = new LocationReceiver();

	/**
	 * A single instance serves every file row's remove button; it finds the row by matching the
	 * clicked view against each row's removeBtn, so no per-row state is stored.
	 */
	private final class RemoveFileListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View viewClicked)
		{
			// find the file whose remove button was clicked
			for (FileItem file: files)
			{
				// The break right after removal is required, because continuing the for-each loop
				// after files.remove would throw ConcurrentModificationException.
				if (file.itemView.findViewById(R.id.removeBtn) == viewClicked)
				{
					// remove it
					filesLayout.removeView(file.itemView);
					file.file.delete();
					files.remove(file);
					break;
				}
			}
			// Re-enables adding once fewer than five files remain; for example, removing one of
			// five files leaves four, so the button turns back on.
			addFileButton.setEnabled(files.size() < 5);
		}
	}
	
	/**
	 * Handles the background location broadcast registered in onCreate; only intents whose action
	 * extra is newCustomerLocation change the stored coordinates.
	 */
	private final class LocationReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context c, Intent i)
		{
			final String action = i.getStringExtra("action");
			if ("newCustomerLocation".equals(action))
			{
				latitude = i.getDoubleExtra("lat", 0d);
				longitude = i.getDoubleExtra("lon", 0d);
				// The label shows both coordinates, each passed through ApiClient.roundScale with
				// scale 4 and joined by a semicolon; the map result path in onActivityResult
				// builds the same text.
				locationButton.setText(getString(R.string.location)+": "+ApiClient.roundScale(4, latitude)+";"+ApiClient.roundScale(4, longitude));
			}
		}
	}

	/**
	 * Releases everything this activity holds: the receiver, the media objects, the shared
	 * ApiClient.uploadFiles value, the temp path, and the cached copy of every attached file,
	 * whether uploaded or not.
	 */
	@Override
	public final void onDestroy()
	{
		unregisterReceiver(locationReceiver);
		if (recorder != null)
		{
			recorder.release();
			recorder = null;
			recording = false;
		}
		if (player != null)
		{
			player.release();
			player = null;
		}
		// ApiClient.uploadFiles is static, so it is cleared here so that a path set for an
		// unfinished upload does not outlive this activity.
		ApiClient.uploadFiles = null;
		if (!ApiClient.isEmpty(tempPath))
		{
			new File(tempPath).delete();
		}
		for (FileItem file: files)
		{
			file.file.delete();
		}
		super.onDestroy();
	}
	
	/**
	 * Copies the picked content into a new temp file in tempFolder and returns it together with a
	 * display name. Content URIs take the name from the provider's DISPLAY_NAME column; other URIs
	 * take it from the last path segment. If the copy is larger than 2 MiB, the partial file is
	 * deleted and an exception carrying the localized message is thrown.
	 */
	public final FileItem copyToTempFile(final ContentResolver cr, final Uri uri, final File tempFolder) throws Exception
	{
		String displayName = null;
		if (uri.getScheme().equals("content"))
		{
			final Cursor cursor = cr.query(uri, null, null, null, null);
			try
			{
				if (cursor != null && cursor.moveToFirst())
				{
					displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
			}
			finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		// Covers non-content schemes and providers that return no name; for example, the path
		// /storage/x/report.pdf gives report.pdf.
		if (displayName == null)
		{
			displayName = uri.getPath();
			final int cut = displayName.lastIndexOf('/');
			if (cut != -1) {
				displayName = displayName.substring(cut + 1);
			}
		}
		// The temp file keeps the original extension as its suffix; for example, report.pdf yields
		// the suffix .pdf.
		File tempFile = File.createTempFile("123", "."+MimeTypeMap.getFileExtensionFromUrl((displayName)), tempFolder);
		OutputStream os = new FileOutputStream(tempFile);
		int fileSize;
		try
		{
			// copyStream returns the byte count that the size check uses; os is closed in finally
			// even if the copy fails.
			fileSize = ApiClient.copyStream(cr.openInputStream(uri), os);
		}
		finally 
		{
			os.close();
		}
		// 2*1024*1024 = 2,097,152 bytes. A file of exactly that size passes, one byte more is
		// rejected, and the message formats the limit as "2".
		final int maxSize = 2*1024*1024;
		// check size here
		if (fileSize > maxSize)
		{
			// too large
			tempFile.delete();
			throw new Exception(getString(R.string.file_too_large_fmt, "2"));
		}
		return new FileItem(displayName, tempFile);
	}
	
	/**
	 * onActivityResult and onRequestPermissionsResult dispatch on these request codes.
	 */
	static final int STORAGE_PERMISSION_REQUEST_ID = 5002, FILE_REQUEST_ID = 4009, MAP_REQUEST_ID = 4010;
	private static final int AUDIO_REQUEST_ID = 5001;
	
	/**
	 * A picked file is copied, given a row with its name and a remove button, and appended to
	 * filesLayout and files. Any failure, including the size limit, becomes a long toast and
	 * nothing is added. A map result stores the chosen coordinates and refreshes the location
	 * label.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == FILE_REQUEST_ID && resultCode == Activity.RESULT_OK)
		{
			try
			{
				FileItem fileInfo = copyToTempFile(getContentResolver(), data.getData(), cacheDir);
				fileInfo.itemView = LayoutInflater.from(this).inflate(R.layout.file_item, null);
				TextView nameView = (TextView)fileInfo.itemView.findViewById(R.id.nameView);
				nameView.setText(fileInfo.name);
				Button removeButton = (Button)fileInfo.itemView.findViewById(R.id.removeBtn);
				removeButton.setOnClickListener(removeListener);
				filesLayout.addView(fileInfo.itemView);
				files.add(fileInfo);
				// This is the same five-file cap as in the remove listener: after the fifth file
				// is added, the button is disabled.
				addFileButton.setEnabled(files.size() < 5);
			}
			catch (Exception ex)
			{
				Toast.makeText(this, getString(R.string.error_fmt, ex.getMessage()), Toast.LENGTH_LONG).show();
			}
		}
		else if (requestCode == MAP_REQUEST_ID && resultCode == Activity.RESULT_OK)
		{
			// A missing extra reads as 0.
			latitude = data.getDoubleExtra("lat", 0d);
			longitude = data.getDoubleExtra("lon", 0d);
			locationButton.setText(getString(R.string.location)+": "+ApiClient.roundScale(4, latitude)+";"+ApiClient.roundScale(4, longitude));
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Does nothing when no recorder exists, so a repeated call has no effect. Otherwise it stops
	 * and frees the recorder, restores the button label and allows playback.
	 */
	public final void stopRecording()
	{
		if (recorder != null)
		{
			recorder.stop();
			recorder.release();
			recorder = null;
			recording = false;
			recordButton.setText(R.string.record_audio);
			playButton.setEnabled(true);
		}
	}
	
	/**
	 * Uploads the first file not yet marked uploaded and then returns; UploadCallback marks that
	 * file and calls this method again, so files go up one request at a time. When every file is
	 * marked, which includes an empty list, it shows the incident-created toast and finishes the
	 * activity. ApiClient.uploadFiles carries the single path for the current request.
	 */
	public static void uploadFiles(IncidentActivity activity)
	{
		for (FileItem info: activity.files)
		{
			if (!info.uploaded)
			{
				try
				{
					JSONObject o = new JSONObject().put("action", "insurehero.uploadIncidentFile");
					o.put("incident_id", activity.incidentId);
					ApiClient.uploadFiles = new String[] { info.file.getAbsolutePath() };
					ApiClient.sendRequest(o, R.string.sending_data_ell, activity, new UploadCallback(activity, info));
				}
				catch (JSONException ex)
				{
					// ignore
				}
				// Returning after the first pending file is required, because the next file is
				// started from UploadCallback and not from this loop.
				return;
			}
		}
		Toast.makeText(activity, R.string.incident_created, Toast.LENGTH_LONG).show();
		activity.finish();
	}
	
	/**
	 * Asks for confirmation before leaving when a description has been typed but incidentId is
	 * still DEFAULT_ID, or when any attached file has not been uploaded. Yes finishes the
	 * activity. For example, three files with two uploaded gives 2 != 3, so the dialog appears.
	 */
	@Override
	public final void onBackPressed()
	{
		int uploadedCount = 0;
		for (FileItem fileInfo: files)
		{
			if (fileInfo.uploaded)
			{
				uploadedCount++;
			}
		}
		// description is null until the incident types response builds the form, so an early back
		// press skips that part of the test.
		if ((description != null && !ApiClient.isEmpty(description.getEditableText().toString()) && incidentId == DEFAULT_ID) ||
			uploadedCount != files.size())
		{
			UiUtils.createSimpleDialog(this, getString(R.string.leave), getString(R.string.leave_confirm), R.string.yes, R.string.no, 
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				}, null, true).show();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	/**
	 * When a permission asked for earlier is now granted, the matching button is clicked again to
	 * resume its action. Denials and other request codes fall through to super.
	 */
	@Override
	@SuppressLint("NewApi")
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == AUDIO_REQUEST_ID)
		{
			// checkSelfPermission exists only from API 23, hence the version check and the NewApi
			// suppression.
			if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
			{
				// try again
				recordButton.performClick();
				return;
			}
		}
		else if (requestCode == STORAGE_PERMISSION_REQUEST_ID)
		{
			if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
				// try again
				addFileButton.performClick();
				return;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Only the cache directory, the file list and the location receiver are set up immediately.
	 * All form widgets are created inside the incident types callback, so fields such as
	 * description, recordButton and filesLayout stay null until that response arrives.
	 */
	@SuppressLint("NewApi")
	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		cacheDir = getCacheDir();
		if (!cacheDir.isDirectory())
		{
			cacheDir.mkdir();
		}
		
		files = new ArrayList<>();
		
		try
		{
			JSONObject o = new JSONObject().put("action", "insurehero.getIncidentTypes");
			ApiClient.sendRequest(o, R.string.receiving_data_ell, this, new ApiClient.ResponseCallback()
			{
				@Override
				public final void onResult(JSONObject result) throws JSONException
				{
					// When showErrorIfAny returns true, the callback returns and no form is built.
					if (ApiClient.showErrorIfAny(IncidentActivity.this, result, 2))
					{
						return;
					}
					JSONArray records = result.getJSONArray("records");
					// first, text
					addTextView(getString(R.string.insurehero_incident_hint));
					final ArrayList<IdItem> items = new ArrayList<>();
					for (int i = 0; i < records.length(); i++)
					{
						final JSONObject o = records.getJSONObject(i);
						// Each record must have id, description and details; a missing key throws
						// JSONException out of onResult. details is stored as the item's tag.
						final IdItem item = new IdItem(o.getInt("id"), o.getString("description"));
						item.tag = o.getString("details");
						items.add(item);
					}
					// then spinner
					typeAdapter = IdItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, IncidentActivity.this, items);
					typeSpinner = addSpinner(getString(R.string.insurehero_incident_type));
					typeSpinner.setAdapter(typeAdapter);
					// With one type or none, the spinner is disabled because there is nothing to
					// choose.
					typeSpinner.setEnabled(typeAdapter.getCount() > 1);
					titleLabel = addTextView("");
					titleLabel.setTypeface(null, Typeface.BOLD);
					typeSpinner.setOnItemSelectedListener(new IncidentTypeSelectListener(IncidentActivity.this));
					// then edit description
					description = addEditText(getString(R.string.description));
					description.setHint(R.string.insurehero_incident_description_hint);
					InputFilter[] filters = new InputFilter[] { 
				        new InputFilter.LengthFilter(8192) 
					};
					description.setFilters(filters); // limit to max 8k
					// then date
					dateEdit = addDateField(getString(R.string.insurehero_incident_date));
					// The date defaults to today, formatted with ApiClient.dateFormatIso.
					dateEdit.setText(ApiClient.dateFormatIso.format(new Date()));
					// then time
					timeEdit = addDrawableEditText(getString(R.string.insurehero_incident_time));
					timeEdit.setText("00:00");
					// With TYPE_NULL input, the time can't be typed; it changes only through the
					// listener on the clock drawable.
					timeEdit.setInputType(EditorInfo.TYPE_NULL);
					timeEdit.setRightDrawable(R.drawable.time);
					timeEdit.setRightDrawableClickListener(new TimePickerClickListener(IncidentActivity.this));
					// then location
					{
						LinearLayout l = addPaddedLayout(0, 0, 0, 0, 0);
						l.setOrientation(LinearLayout.HORIZONTAL);
						l.setWeightSum(1f);
						locationButton = addIconButton(getString(R.string.select_location), 1, 0, new MapClickListener(IncidentActivity.this));
					}
					// then record
					{
						LinearLayout l = addPaddedLayout(0, 0, 0, 0, 0);
						l.setOrientation(LinearLayout.HORIZONTAL);
						l.setWeightSum(1f);
						recordButton = addIconButton(getString(R.string.record_audio), 0.5f, 0, new RecordClickListener(IncidentActivity.this));
						playButton = addIconButton(getString(R.string.play_audio), 0.5f, 0, new PlayClickListener(IncidentActivity.this));
						// Both buttons start disabled; in this file, only stopRecording enables
						// playButton.
						recordButton.setEnabled(false);
						playButton.setEnabled(false);
					}
					// then add file
					{
						LinearLayout l = addPaddedLayout(0, 0, 0, 0, 0);
						l.setOrientation(LinearLayout.HORIZONTAL);
						l.setWeightSum(1f);
						addFileButton = addIconButton(getString(R.string.add_file), 1, 0, new AttachClickListener(IncidentActivity.this));
						// then the files layout
						filesLayout = addPaddedLayout(0, 0, 0, 0, 0);
					}

					createBottomLayout();
					addButton(getString(R.string.report_incident), 1, new ReportClickListener(IncidentActivity.this));
					// start location updates
					startService(new Intent(IncidentActivity.this, LocationService.class).putExtra("new_customer", true));
				}
			});
		}
		catch (JSONException ex)
		{
			// ignore
		}
		
		// The receiver registered here is unregistered in onDestroy.
		IntentFilter ifilter = new IntentFilter("com.velvonix.mobilesales2.BACKGROUND_LOCATION");
		ApiClient.registerReceiverCompat(this, locationReceiver, ifilter);
	}
}
