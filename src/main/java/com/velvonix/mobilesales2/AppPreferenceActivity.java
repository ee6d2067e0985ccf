/*
 * Builds the settings screen from preference XML resources, wires each entry to a click handler,
 * and keeps entry summaries in step with the values in the "Settings" SharedPreferences file.
 * onCreate does one of two things. With the "support" intent extra it loads only the support
 * section. Otherwise it first fills in-memory choice lists for printers, printer types, fonts and
 * sequences, then loads every section. Choices are made in managed dialogs identified by number:
 * onCreateDialog builds each one, and onPrepareDialog attaches list adapters and checks the stored
 * value each time it is shown. The shared fields printerPrefix, sequenceSlot and message decide
 * which keys and text those dialogs use. Server actions go through ApiClient.sendRequest with
 * callbacks, and the database opened in onCreate is closed in onDestroy.
 */
package com.velvonix.mobilesales2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarenia.api.SmrApiClient;

import config.Preferences;

import app.invoice.IdItem;
import app.invoice.OptionItem;
import app.invoice.UserSession;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;

import app.print.BasePrinter;
import app.print.RemotePrinter;

import app.handlers.SchemaConfigClickListener;
import app.handlers.DialogPreferenceClickListener;
import app.handlers.ImageCaptureClickListener;
import app.handlers.SoundsPreferenceToggleListener;
import app.handlers.VibrationPreferenceToggleListener;
import app.handlers.DownloadImagesPreferenceToggleListener;
import app.handlers.ExternalBarcodePreferenceListener;
import app.handlers.BarcodeModePrefClick;
import app.handlers.PreferenceDialog102Opener;
import app.handlers.PrinterDialog103Opener;
import app.handlers.PrinterDialog104Opener;
import app.handlers.PrinterDialog105Opener;
import app.handlers.PrinterDialog106Opener;
import app.handlers.PrinterSettingClick;
import app.handlers.Printer2Dialog103Opener;
import app.handlers.Printer2Dialog104Opener;
import app.handlers.Printer2Dialog105Opener;
import app.handlers.Printer2Dialog106Opener;
import app.handlers.PrinterPrefClickListener;
import app.handlers.SaleGridPrefClickListener;
import app.handlers.DialogPrefClickListener;
import app.handlers.AuditDatabaseClickListener;
import app.handlers.DownloadAnydeskListener;
import app.handlers.AnyDeskLaunchClickListener;
import app.handlers.TempFileResponseHandler;
import app.handlers.UpdateResponseHandler;

import app.util.SoundPlayer;
import scanner.HoneywellScanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog ids handled below: 101 password change, 102 sequence, 103 printer, 104 port, 105 printer
 * type, 106 font, 108 database erase, 109 audit upload, 110 audit download.
 */
public class AppPreferenceActivity extends PreferenceActivity {
    /**
     * Serves as the default port and font id, and as list position 0 when the "none" printer type
     * is inserted.
     */
    public static final int ZERO_VALUE = 0;
    /**
     * Number N of the "sequence.N" key that dialog 102 reads in onPrepareDialog and writes on
     * selection; it must be set before that dialog is shown.
     */
    public int sequenceSlot;
    /**
     * printerPrefix is the key prefix that dialogs 103 to 106 read and write; for example,
     * "printer2" makes a selection store "printer2.name". message is the body text of dialogs 109
     * and 110, read only when each dialog is first created. newPassword carries the requested
     * password from ChangePasswordListener to ChangePasswordCallback. downloadPath is the target
     * file of the last audit download request.
     */
    public String printerPrefix, message, newPassword, downloadPath;
    /**
     * Opened on the "Settings" file in onCreate; the dialog listeners that call
     * getSharedPreferences("Settings", ...) again edit this same file.
     */
    public SharedPreferences prefs;
    public Preferences features;
    public SmrApiClient apiClient;
    /**
     * externalBarcodeMode is true while a key press is awaited to identify the external scanner
     * (see dispatchKeyEvent). printerDebug is copied from the "app.printer_debug" feature flag and
     * adds the printer-debug menu item.
     */
    public boolean externalBarcodeMode, printerDebug;
    /**
     * Font choices for dialog 106. List position and font id differ (Courier has id 1 but sits at
     * position 2), so saving and lookup go by IdItem.id.
     */
    public final ArrayList<IdItem> fonts = new ArrayList<>();
    public HoneywellScanner user;
    /**
     * Printer choices for dialog 103; the code of the chosen item is stored as "<prefix>.address".
     */
    public final ArrayList<OptionItem> printers = new ArrayList<>();
    /**
     * printerTypes feeds dialog 105 and is replaced outright, not appended to, when printer
     * scripts exist in the database; sequences feeds dialog 102.
     */
    public ArrayList<OptionItem> printerTypes = new ArrayList<>(), sequences = new ArrayList<>();

    /**
     * Appends the support section. It is called alone in support mode and after the main sections
     * otherwise. The download entry is disabled when the remote-support package is already
     * installed and gets a click listener only when it is not; the enabled state of the run entry
     * is left to onResume.
     */
    public final void configureSupportPreferences() {
        addPreferencesFromResource(R.xml.preferences_support);
        findPreference("database.erase").setOnPreferenceClickListener(new DialogPrefClickListener(this));
        findPreference("database.audit").setOnPreferenceClickListener(new AuditDatabaseClickListener(this));
        String appUrl = ApiClient.baseUrl;
        PackageManager pm = getPackageManager();
        boolean appInstalled;
        try {
            // getPackageInfo throws when the package is not installed, so the catch is the normal
            // not-installed path.
            appInstalled = pm.getPackageInfo("com.anydesk.anydeskandroid", PackageManager.GET_ACTIVITIES) != null;
        } catch (Exception e) {
            appInstalled = false;
        }
        Preference downloadAnydesk = findPreference("support.downloadAnydesk");
        if (appInstalled) {
            downloadAnydesk.setEnabled(false);
        } else
            downloadAnydesk.setOnPreferenceClickListener(new DownloadAnydeskListener(this));
        Preference runAnydesk = findPreference("support.runAnydesk");
        runAnydesk.setOnPreferenceClickListener(new AnyDeskLaunchClickListener(this));
    }

    /**
     * Sets the capture flag and refreshes the external scanner summary. While capturing, the
     * summary shows the read hint. Otherwise it shows "none" when no scanner key is stored, or
     * else the stored device name. dispatchKeyEvent calls this with false to end a capture.
     */
    public final void updateExternalBarcodeSummary(boolean reading) {
        externalBarcodeMode = reading;
        Preference externalBarcode = findPreference("externalBarcode");
        if (externalBarcodeMode)
            externalBarcode.setSummary(R.string.external_barcode_scanner_read_hint_ell);
        else {
            String externalBarcodeScanner = prefs.getString("input.externalBarcodeScanner", "");
            if (ApiClient.isEmpty(externalBarcodeScanner))
                externalBarcode.setSummary(R.string.none);
            else
                externalBarcode.setSummary(prefs.getString("input.externalBarcodeScanner.name", ""));
        }
    }
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 3001 returns a Bitmap in the "data" extra. It is written as photo.jpg at JPEG
        // quality 95 in the cache directory and then sent with a setPhoto request; if writing
        // fails, the error is shown and nothing is uploaded.
        if (requestCode == 3001 && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            Bitmap imageBitmap = (Bitmap) extras.get("data");
            File imageFile;
            try {
                File imageFolder = getApplicationContext().getCacheDir();
                if (!imageFolder.isDirectory())
                    imageFolder.mkdirs();
                // The fixed name means each new photo overwrites the previously cached one.
                imageFile = new File(imageFolder, "photo.jpg");
                FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fileOutputStream);
                fileOutputStream.close();
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.error_fmt, e.getMessage()), Toast.LENGTH_LONG).show();
                return;
            }
            // The file to send travels through the static ApiClient.uploadFiles, so it has to be
            // assigned before sendRequest is called.
            ApiClient.uploadFiles = new String[]{imageFile.getAbsolutePath()};
            try {
                ApiClient.sendRequest(new JSONObject().put("action", "setPhoto"),
                        R.string.sending_data_ell, this, new ApiClient.ResponseCallback() {
                            @Override
                            public void onResult(JSONObject jsonResult) throws JSONException {
                                // An error reply is shown and ends the handling here; otherwise
                                // any "info" text from the server is shown in an info dialog.
                                if (ApiClient.showErrorIfAny(AppPreferenceActivity.this, jsonResult, 2))
                                    return;
                                if (jsonResult.has("info"))
                                    ApiClient.buildErrorDialog(AppPreferenceActivity.this,
                                                    android.R.drawable.ic_dialog_info,
                                                    jsonResult.getString("info"))
                                            .show();
                            }
                        });
            } catch (JSONException e) {
            }
        } else if (requestCode == 7732) {
            String errorMessage;
            // Request 7732 shows "<ResponseCode> :<ResponseMessage>" from the result extras. A
            // cancelled result or missing intent shows the operation-canceled message, and an
            // exception while reading the extras shows its message instead.
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    UiUtils.showInfoDialog(this, data.getStringExtra("ResponseCode") + " :" + data.getStringExtra("ResponseMessage"));
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                    UiUtils.showErrorDialog(this,errorMessage);
                }
            } else {
                errorMessage = getString(R.string.operation_canceled);
                UiUtils.showErrorDialog(this,errorMessage);
            }
        }
    }

    /**
     * Opens the database before the lookups below; onDestroy closes it again.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiClient.openDatabase(this);
        features = UserSession.getInstance(this).settings;
        prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // With the "support" extra set to true, only the support section is shown and none of the
        // choice lists are filled.
        if (getIntent() != null && getIntent().getBooleanExtra("support", false)) {
            getIntent().getIntExtra("ticket_id", ZERO_VALUE);
            configureSupportPreferences();
        } else {
            // Summaries are set from stored values before listeners are attached. The sounds
            // summary reads the "sounds" key, while its preference key is "general.sounds".
            String internalBarcode = prefs.getString("internalBarcode", "");
            addPreferencesFromResource(R.xml.preferences);
            findPreference("internalBarcode").setSummary(ApiClient.isEmpty(internalBarcode) ? getString(R.string.none) : internalBarcode);
            findPreference("general.sounds").setSummary(prefs.getBoolean("sounds", true) ? getString(R.string.yes) : getString(R.string.no));
            findPreference("general.vibration").setSummary(prefs.getBoolean("general.vibration", true) ? R.string.yes : R.string.no);
            // A missing key counts as true here, so the summary reads "always" until the setting
            // is changed.
            findPreference("general.download_images").setSummary(prefs.getBoolean("general.download_images", true) ? R.string.always : R.string.on_demand);
            // Starts outside capture mode, so the summary shows the stored scanner name or "none".
            updateExternalBarcodeSummary(false);
            // The "no printer" and "virtual" entries, followed by each bonded Bluetooth device
            // keyed by its hardware address, are added only when an adapter exists. Reading the
            // bonded devices can throw, and the message is then shown in a toast.
            BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
            if (bta == null)
                Toast.makeText(this, R.string.bluetooth_not_found, Toast.LENGTH_SHORT).show();
            else {
                printers.add(new OptionItem("", getString(R.string.no_printer)));
                printers.add(new OptionItem("void", getString(R.string.virtual)));
                try {
                    for (BluetoothDevice bd : bta.getBondedDevices())
                        printers.add(new OptionItem(bd.getAddress(), getString(R.string.bluetooth) + " " + bd.getName()));
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
            // Each attached USB device becomes an entry with the code
            // "usb:<productId>:<vendorId>"; for example, product 8211 and vendor 1305 give
            // "usb:8211:1305".
            UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
            if (manager != null) {
                for (UsbDevice device : manager.getDeviceList().values())
                    printers.add(new OptionItem("usb:" + device.getProductId() + ":" + device.getVendorId(),
                            getString(R.string.usb) + ' ' + getString(R.string.product) + ' ' + device.getProductId() + ", "
                                    + getString(R.string.vendor) + ' ' + device.getVendorId()));
            }
            // Printer types come from the lua_scripts table when it has any rows of type
            // "printer"; otherwise a built-in list of nine entries, "none" first, is used.
            int scriptsCount = DatabaseHelper.queryInt("select count(*) from lua_scripts where type=?", new String[]{"printer"});
            if (scriptsCount == 0) {
                printerTypes.add(new OptionItem("", getString(R.string.none)));
                printerTypes.add(new OptionItem("APEX3", "APEX 3"));
                printerTypes.add(new OptionItem("EPSONU220", "EPSON U220"));
                printerTypes.add(new OptionItem("EXTECH_S3750THS", "EXTECH INSTRUMENTS S3750THS"));
                printerTypes.add(new OptionItem("STAR_SMT300", "STAR SM-T300"));
                printerTypes.add(new OptionItem("SUN_SUP58M1", "SUNPHOR SUP58M1"));
                printerTypes.add(new OptionItem("SUN_SUP80M3B", "SUNPHOR SUP80M3B"));
                printerTypes.add(new OptionItem("BIXOLON_SPPR310", "BIXOLON SPPR310"));
                printerTypes.add(new OptionItem("ZEBRA_ZQ320", "ZEBRA ZQ320"));
            } else {
                printerTypes = OptionItem.queryItems("select code,description from lua_scripts where type=? order by description", new String[]{"printer"});
                // The query result has no "none" entry, so one is inserted at position 0 to match
                // the built-in list.
                printerTypes.add(ZERO_VALUE, new OptionItem("", getString(R.string.none)));
            }
            // Ids are not in list order: Verin 0, Monospace 2, Courier 1.
            fonts.add(new IdItem(0, "Verin"));
            fonts.add(new IdItem(2, "Monospace"));
            fonts.add(new IdItem(1, "Courier"));
            // Both printer slots get summaries. Dialogs 103 to 106 serve both slots, and
            // printerPrefix chooses which keys they use.
            updatePrinterSummaries("printer");
            updatePrinterSummaries("printer2");
            // A missing sequence.1 falls back to INVFA, the same default onPrepareDialog uses to
            // check the row.
            String sequence1 = prefs.getString("sequence.1", "INVFA");
            findPreference("sequence.1").setSummary(sequence1);
            // Lists the sequence objects whose names start with INVFA and are linked to the
            // current user's sequence code, with the object as both code and label. MANUAL is then
            // appended as the last choice.
            final String sequencesQuery = "select a.object,a.object from sequences a inner join users b on b.sequence_code=a.code " +
                    "where b.code=? and a.object like ? order by a.object";
            sequences = OptionItem.queryItems(sequencesQuery, new String[]{UserSession.getInstance(AppPreferenceActivity.this).userCode, "INVFA%"});
            sequences.add(new OptionItem("MANUAL", getString(R.string.manual)));
            findPreference("general.password").setOnPreferenceClickListener(new DialogPreferenceClickListener(this));
            findPreference("general.photo").setOnPreferenceClickListener(new ImageCaptureClickListener(this));
            findPreference("general.sounds").setOnPreferenceClickListener(new SoundsPreferenceToggleListener(this));
            findPreference("general.vibration").setOnPreferenceClickListener(new VibrationPreferenceToggleListener(this));
            findPreference("general.download_images").setOnPreferenceClickListener(new DownloadImagesPreferenceToggleListener(this));
            findPreference("externalBarcode").setOnPreferenceClickListener(new ExternalBarcodePreferenceListener(this));
            findPreference("internalBarcode").setOnPreferenceClickListener(new BarcodeModePrefClick(this));
            findPreference("sequence.1").setOnPreferenceClickListener(new PreferenceDialog102Opener(this));
            findPreference("printer.name").setOnPreferenceClickListener(new PrinterDialog103Opener(this));
            findPreference("printer.port").setOnPreferenceClickListener(new PrinterDialog104Opener(this));
            findPreference("printer.type").setOnPreferenceClickListener(new PrinterDialog105Opener(this));
            findPreference("printer.font").setOnPreferenceClickListener(new PrinterDialog106Opener(this));
            findPreference("printer.test").setOnPreferenceClickListener(new PrinterSettingClick(this));
            findPreference("printer2.name").setOnPreferenceClickListener(new Printer2Dialog103Opener(this));
            findPreference("printer2.port").setOnPreferenceClickListener(new Printer2Dialog104Opener(this));
            findPreference("printer2.type").setOnPreferenceClickListener(new Printer2Dialog105Opener(this));
            findPreference("printer2.font").setOnPreferenceClickListener(new Printer2Dialog106Opener(this));
            findPreference("printer2.test").setOnPreferenceClickListener(new PrinterPrefClickListener(this));

            // A value of 0 shows "none"; any other count goes through columns_fmt, so 3 fills the
            // format with "3".
            int saleImages = prefs.getInt("sale.images", 0);
            findPreference("sale.grid").setSummary(saleImages == 0 ? getString(R.string.none) : getString(R.string.columns_fmt, String.valueOf(saleImages)));
            findPreference("sale.grid").setOnPreferenceClickListener(new SaleGridPrefClickListener(this));
            // The support section is appended after the main sections in this mode as well.
            configureSupportPreferences();
            // This extra section appears only when the session settings flag
            // "micropagos.installed" is true.
            if (features.getBoolean("micropagos.installed", false)) {
                addPreferencesFromResource(R.xml.preferences_micropagos);
                findPreference("micropagos.register").setOnPreferenceClickListener(new SchemaConfigClickListener(this));
            }
            // Read here only, so the menu built later reflects the flag as it was at creation
            // time.
            printerDebug = features.getBoolean("app.printer_debug", false);
        }
    }

    /**
     * Re-checks on every resume whether the remote-support package is installed and enables the
     * run entry only then, so the entry follows an install made while the activity was in the
     * background. Any failure is caught and ignored, so resuming does not fail here.
     */
    @Override
    public final void onResume() {
        super.onResume();
        try {
            Preference item = findPreference("support.runAnydesk");
            String appUrl = ApiClient.baseUrl;
            PackageManager pm = getPackageManager();
            boolean appInstalled;
            try {
                appInstalled = pm.getPackageInfo("com.anydesk.anydeskandroid", PackageManager.GET_ACTIVITIES) != null;
            } catch (Exception e) {
                appInstalled = false;
            }
            item.setEnabled(appInstalled);
        } catch (Exception e) {
        }
    }

    /**
     * Fills the four summaries for a slot prefix such as "printer" or "printer2" from the stored
     * keys. The port defaults to 0 and the font label to Verin, while the name and type fall back
     * to their "none" strings. The type and font summaries show the stored *_description labels,
     * not the codes.
     */
    public final void updatePrinterSummaries(String value) {
        findPreference(value + ".name").setSummary(prefs.getString(value + ".name", getString(R.string.no_printer)));
        findPreference(value + ".port").setSummary(String.valueOf(prefs.getInt(value + ".port", ZERO_VALUE)));
        findPreference(value + ".type").setSummary(prefs.getString(value + ".type_description", getString(R.string.none)));
        findPreference(value + ".font").setSummary(prefs.getString(value + ".font_description", "Verin"));
    }

    /**
     * Replaces the app database file with the file at backupPath. The shared handle is closed and
     * cleared before the copy, so the file is not overwritten while open. A writable handle is
     * then reopened through DatabaseHelper. Any failure, including a missing or non-regular backup
     * file, is shown in an error dialog.
     */
    public final void restoreDatabase(String backupPath) {
        File data = Environment.getDataDirectory();
        File currentDB = new File(data, "//data//" + getPackageName() + "//databases//mobilvendor.db");
        File backupDB = new File(backupPath);
        try {
            if (!backupDB.isFile() || !backupDB.exists())
                throw new Exception(backupDB.toString() + " is not a file");
            if (ApiClient.database != null) {
                ApiClient.database.close();
                ApiClient.database = null;
            }
            FileInputStream input = new FileInputStream(backupDB);
            FileOutputStream output = new FileOutputStream(currentDB);
            FileChannel src = input.getChannel();
            FileChannel dst = output.getChannel();
            // Copies the whole file in one transferFrom call, starting at offset 0 of the
            // destination.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            input.close();
            output.close();
            ApiClient.database = (new DatabaseHelper(getApplicationContext())).getWritableDatabase();
            ApiClient.buildErrorDialog(this, android.R.drawable.ic_dialog_info, getString(R.string.database_restore_success)).show();
        } catch (Exception e) {
            UiUtils.showErrorDialog(this,e.getMessage());
        }
    }

    /**
     * While externalBarcodeMode is on, the first key-down from an identifiable device is consumed
     * to record the scanner instead of reaching the screen. If an InputDevice is available, Escape
     * or Back clears the stored scanner, and any other key stores the device descriptor and name.
     * If only a device id is available, Escape or Back stores -1 and other keys store the id.
     * Capture then ends and the summary is refreshed.
     */
    @Override
    @SuppressLint("NewApi")
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (externalBarcodeMode && event.getAction() == KeyEvent.ACTION_DOWN &&
                (event.getDevice() != null || event.getDeviceId() != -1)) {
            SharedPreferences.Editor ed = prefs.edit();
            if (event.getDevice() != null) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE || event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    ed.remove("input.externalBarcodeScanner");
                    ed.remove("input.externalBarcodeScanner.name");
                } else {
                    ed.putString("input.externalBarcodeScanner", event.getDevice().getDescriptor());
                    ed.putString("input.externalBarcodeScanner.name", event.getDevice().getName());
                }
            } else
                ed.putInt("input.externalBarcodeScanner", event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE ||
                        event.getKeyCode() == KeyEvent.KEYCODE_BACK ? -1 : event.getDeviceId());
            ed.commit();
            // Passing false both ends the capture and redraws the summary from the values just
            // committed.
            updateExternalBarcodeSummary(false);
            return true;
        }
        // Outside capture mode, or for key-up events and events with no device, normal dispatch
        // applies.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Prints a test page on the printer at the given address; errors go to an error dialog. Remote
     * printers only receive an "action"="test" parameter. Other printers get, in order: a version
     * line, a user line and a date line, each with its own alignment value; a 100-digit ruler; a
     * long paragraph; a table of raw bytes; and five feed lines.
     */
    public final void printTestPage(String address) {
        UserSession session = UserSession.getInstance(this);
        try {
            BasePrinter printer = BasePrinter.createPrinter(this, address);
            if (printer instanceof RemotePrinter)
                ((RemotePrinter) printer).putParam("action", "test");
            else {
                printer.setAlignment(2);
                printer.writeText(getString(R.string.app_name) + ": " + ApiClient.getVersionName(this));
                printer.newLine();
                printer.setAlignment(1);
                printer.writeText(getString(R.string.user) + ": " + session.userCode + " " + session.userName);
                printer.newLine();
                printer.setAlignment(3);
                printer.writeText(getString(R.string.date) + ": " + ApiClient.dateFormatIso.format(new Date()));
                printer.newLine();
                printer.writeText("1234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890");
                printer.newLine();
                printer.writeText("Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod tempor incididunt ut " +
                        "labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut " +
                        "aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum " +
                        "dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia " +
                        "deserunt mollit anim id est laborum.");
                printer.newLine();
                // Writes each byte from 30 to 255 raw, followed by two spaces. At every multiple
                // of 10, a new row starts with the number padded to five columns: i=30 gives "30"
                // plus three spaces, and i=100 gives "100" plus two.
                for (int i = 30; i < 256; i++) {
                    if (i % 10 == 0) {
                        String number = String.valueOf(i);
                        printer.newLine();
                        printer.writeText(number);
                        printer.writeSpaces(5 - number.length());
                    }
                    printer.writeRaw(new byte[]{(byte) i});
                    printer.writeText("  ");
                }
                for (int i = 0; i < 5; i++)
                    printer.newLine();
            }
            // Nothing is sent until start is called; everything above only queues content.
            printer.start();
        } catch (Exception e) {
            UiUtils.showErrorDialog(this,e.getMessage());
        }
    }

    /**
     * Managed dialogs are created once per id and then reused, so per-show work, such as attaching
     * adapters and checking the current row, happens in onPrepareDialog. Ids not handled here go
     * to the superclass.
     */
    @Override
    public final Dialog onCreateDialog(int id) {
        Dialog dialog;

        if (id == 101) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View dlgLayout = inflater.inflate(R.layout.change_password_dlg, null);
            TextView tv = (TextView) dlgLayout.findViewById(R.id.passwordHint);
            // Four hint lines joined with CRLF; the first string is formatted with 8.
            String hint = getString(R.string.password_strength_hint_1, 8) + "\r\n" +
                    getString(R.string.password_strength_hint_2) + "\r\n" +
                    getString(R.string.password_strength_hint_3) + "\r\n" +
                    getString(R.string.password_strength_hint_4);
            tv.setText(hint);
            AlertDialog.Builder builder = new AlertDialog.
                    Builder(AppPreferenceActivity.this);
            builder.setTitle(R.string.change_password);
            builder.setView(dlgLayout);
            // ChangePasswordListener reads the three fields from dlgLayout and sends the request.
            builder.setPositiveButton(R.string.change_password, new ChangePasswordListener(this, dlgLayout));
            builder.setNegativeButton(R.string.cancel, null);
            dialog = builder.create();
        } else if (id == 108) {
            View dlgLayout = LayoutInflater.from(AppPreferenceActivity.this).inflate(R.layout.edit_dlg, null);
                AlertDialog.Builder builder = new AlertDialog.
                        Builder(AppPreferenceActivity.this);
                TextView valueLabel = (TextView) dlgLayout.findViewById(R.id.valueLabel);
                valueLabel.setText(R.string.password);
                builder.setTitle(R.string.database_erase);
                builder.setView(dlgLayout);
                // EraseDatabaseListener reads the password from this layout's valueEdit field;
                // erasing happens only after the server accepts it.
                builder.setPositiveButton(R.string.database_erase, new EraseDatabaseListener(this));
                builder.setNegativeButton(R.string.cancel, null);
                dialog = builder.create();
        } else if (id == 102) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppPreferenceActivity.this);
            builder.setTitle(R.string.sequence);
            // List dialogs 102, 103, 105 and 106 start with no items. onPrepareDialog attaches the
            // adapter while the list is empty, and the clicked index then maps straight into the
            // matching ArrayList.
            builder.setSingleChoiceItems(new CharSequence[]{}, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    OptionItem item = sequences.get(arg1);
                    SharedPreferences.Editor ed = getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
                    // Writes the chosen code under "sequence.<sequenceSlot>" (slot 1 writes
                    // "sequence.1") and shows it as that entry's summary.
                    ed.putString("sequence." + sequenceSlot, item.code);
                    ed.commit();
                    findPreference("sequence." + sequenceSlot).setSummary(item.code);
                    arg0.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            dialog = builder.create();
        } else if (id == 103) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppPreferenceActivity.this);
            builder.setTitle(R.string.printer);
            builder.setSingleChoiceItems(new CharSequence[]{}, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    OptionItem item = printers.get(arg1);
                    SharedPreferences.Editor ed = getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
                    // Stores both the label, shown as the summary, and the code, which
                    // onPrepareDialog matches to check the current row.
                    ed.putString(printerPrefix + ".name", item.label);
                    ed.putString(printerPrefix + ".address", item.code);
                    ed.commit();
                    findPreference(printerPrefix + ".name").setSummary(item.label);
                    arg0.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            dialog = builder.create();
        } else if (id == 104) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppPreferenceActivity.this);
            builder.setTitle(R.string.port_number);
            // The rows are the strings "0" to "31", so the clicked index is the port number
            // itself.
            String[] ports = new String[32];
            for (int i = 0, len = ports.length; i < len; i++)
                ports[i] = String.valueOf(i);
            builder.setSingleChoiceItems(ports, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putInt(printerPrefix + ".port", arg1);
                    ed.commit();
                    findPreference(printerPrefix + ".port").setSummary(String.valueOf(arg1));
                    arg0.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            dialog = builder.create();
        } else if (id == 105) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppPreferenceActivity.this);
            builder.setTitle(R.string.type);
            builder.setSingleChoiceItems(new CharSequence[]{}, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    OptionItem item = printerTypes.get(arg1);
                    SharedPreferences.Editor ed = getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
                    // Code and label are stored separately; updatePrinterSummaries shows the
                    // label.
                    ed.putString(printerPrefix + ".type", item.code);
                    ed.putString(printerPrefix + ".type_description", item.label);
                    ed.commit();
                    findPreference(printerPrefix + ".type").setSummary(item.label);
                    arg0.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            dialog = builder.create();
        } else if (id == 106) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppPreferenceActivity.this);
            builder.setTitle(R.string.font);
            builder.setSingleChoiceItems(new CharSequence[]{}, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    IdItem item = fonts.get(arg1);
                    SharedPreferences.Editor ed = getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
                    // Saves the font id, not its list position.
                    ed.putInt(printerPrefix + ".font", item.id);
                    ed.putString(printerPrefix + ".font_description", item.label);
                    ed.commit();
                    findPreference(printerPrefix + ".font").setSummary(item.label);
                    arg0.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            dialog = builder.create();
        } else if (id == 109) {
            // Uploads a copy of the database for audit. The file is copied to a cache file named
            // from five random letters and the current time, then zipped into "<time>.zip" as a
            // single entry. The unzipped copy is deleted whether or not zipping worked, and only a
            // successful zip is sent in an auditDatabase/upload request.
            AlertDialog.Builder builder = new AlertDialog.Builder(AppPreferenceActivity.this);
            builder.setTitle(R.string.upload);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.upload, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    File cacheDir = getCacheDir();
                    if (!cacheDir.isDirectory())
                        cacheDir.mkdir();
                    File databaseFile = new File(cacheDir, ApiClient.randomString(5, "ABCDEFGHIJKLMNOPQRSTUVW") + '_' + String.valueOf(System.currentTimeMillis()) + ".db");
                    boolean copied;
                    File data = Environment.getDataDirectory();
                    File sourceFile = new File(data, "//data//" + getPackageName() + "//databases//mobilvendor.db");
                    try {
                        // A missing database file becomes an error dialog, and nothing else
                        // happens.
                        if (!sourceFile.exists())
                            throw new Exception(getString(R.string.database_not_exists));
                        FileInputStream in = new FileInputStream(sourceFile);
                        FileOutputStream out = new FileOutputStream(databaseFile);
                        FileChannel src = in.getChannel();
                        FileChannel dst = out.getChannel();
                        dst.transferFrom(src, 0, src.size());
                        src.close();
                        dst.close();
                        in.close();
                        out.close();
                        copied = true;
                    } catch (Exception e) {
                        UiUtils.showErrorDialog(AppPreferenceActivity.this,e.getMessage());
                        copied = false;
                    }
                    if (copied) {
                        File outFile = new File(cacheDir, String.valueOf(System.currentTimeMillis()) + ".zip");
                        String[] inputFiles = new String[]{databaseFile.getAbsolutePath()};
                        boolean added;
                        try {
                            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFile));
                            File tmpFile = new File(inputFiles[0]);
                            FileInputStream in = new FileInputStream(tmpFile);
                            out.putNextEntry(new ZipEntry(tmpFile.getName()));
                            ApiClient.copyStream(in, out);
                            out.closeEntry();
                            out.close();
                            added = true;
                        } catch (Exception e) {
                        UiUtils.showErrorDialog(AppPreferenceActivity.this,e.getMessage());
                            added = false;
                        }
                        // Runs after the zip attempt regardless of its outcome, so only the zip
                        // can remain in the cache.
                        databaseFile.delete();
                        if (added) {
                            try {
                                // The zip travels through the static ApiClient.uploadFiles;
                                // TempFileResponseHandler receives the zip file along with the
                                // activity.
                                ApiClient.uploadFiles = new String[]{outFile.getAbsolutePath()};
                                ApiClient.sendRequest(new JSONObject().put("action", "auditDatabase").put("sub_action", "upload"),
                                        R.string.sending_data_ell, AppPreferenceActivity.this,
                                        new TempFileResponseHandler(AppPreferenceActivity.this, outFile));
                            } catch (JSONException e) {}
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            dialog = builder.create();
        } else if (id == 110) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AppPreferenceActivity.this);
            builder.setTitle(R.string.download);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The request carries direct=true and the target path under save_to_file.
                        // The same path is kept in downloadPath for use after the request.
                        JSONObject data = new JSONObject().put("action", "auditDatabase").put("sub_action", "download");
                        data.put("direct", true);
                        File cacheDir = getCacheDir();
                        if (!cacheDir.isDirectory())
                            cacheDir.mkdirs();
                        downloadPath = new File(cacheDir, String.valueOf(System.currentTimeMillis()) + ".db").getAbsolutePath();
                        data.put("save_to_file", downloadPath);
                        ApiClient.sendRequest(data, R.string.sending_data_ell, AppPreferenceActivity.this, new UpdateResponseHandler(AppPreferenceActivity.this));
                    } catch (JSONException e) {}
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            dialog = builder.create();
        } else
            dialog = super.onCreateDialog(id);
        return dialog;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The printer-debug item appears only when the feature flag was on at creation time; Close
        // is always added.
        if (printerDebug)
            menu.add(0, 1001, Menu.NONE, R.string.printer_debug);
        menu.add(0, 1002, Menu.NONE, R.string.close);
        return true;
    }

    @Override
    public final void onDestroy() {
        // Closes the database opened in onCreate before the superclass teardown.
        ApiClient.closeDatabase();
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1002) {
            finish();
            return true;
        } else if (item.getItemId() == 1001) {
            // Toggles "printer.debug", treating a missing key as false so the first use turns it
            // on, and confirms the new state in a toast.
            final boolean value = !prefs.getBoolean("printer.debug", false);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("printer.debug", value);
            ed.commit();
            Toast.makeText(this, getString(R.string.printer_debug) + ": " + getString(value ? R.string.yes : R.string.no),
                    Toast.LENGTH_LONG).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs before every show of a managed dialog. It attaches the list adapter when the list has
     * none or is empty, then checks the row matching the stored value for the current sequenceSlot
     * or printerPrefix. When no row matches, nothing is checked.
     */
    @Override
    public final void onPrepareDialog(int id, Dialog dialog) {
        if (id == 102) {
            // The title depends on sequenceSlot, so it is set on each show rather than once at
            // creation.
            dialog.setTitle(SoundPlayer.getSequenceTitle(this, sequenceSlot));
            ListView lv = ((AlertDialog) dialog).getListView();
            int index = OptionItem.indexOfCode(prefs.getString("sequence." + sequenceSlot, "INVFA"), sequences);
            // The adapter is set only once because the dialog is reused, and the backing lists are
            // not rebuilt after onCreate.
            if (lv.getAdapter() == null || lv.getAdapter().getCount() == 0)
                lv.setAdapter(OptionItem.createSpinnerAdapter(android.R.layout.select_dialog_singlechoice, this, sequences));
            if (index == -1)
                return;
            lv.setItemChecked(index, true);
        } else if (id == 103) {
            ListView lv = ((AlertDialog) dialog).getListView();
            int index = OptionItem.indexOfCode(prefs.getString(printerPrefix + ".address", ""), printers);
            if (lv.getAdapter() == null || lv.getAdapter().getCount() == 0)
                lv.setAdapter(OptionItem.createSpinnerAdapter(android.R.layout.select_dialog_singlechoice, this, printers));
            if (index == -1)
                return;
            lv.setItemChecked(index, true);
        } else if (id == 104) {
            // The stored port is clamped to 0..31 to stay within the 32 rows; 40 becomes 31 and -3
            // becomes 0.
            final int position = Math.max(Math.min(prefs.getInt(printerPrefix + ".port", ZERO_VALUE), 31), 0);
            AlertDialog alertDialog = (AlertDialog) dialog;
            ListView lv = alertDialog.getListView();
            if (position == -1)
                return;
            lv.setItemChecked(position, true);
        } else if (id == 105) {
            ListView lv = ((AlertDialog) dialog).getListView();
            int index = OptionItem.indexOfCode(prefs.getString(printerPrefix + ".type", ""), printerTypes);
            if (lv.getAdapter() == null || lv.getAdapter().getCount() == 0)
                lv.setAdapter(OptionItem.createSpinnerAdapter(android.R.layout.select_dialog_singlechoice, this, printerTypes));
            if (index == -1)
                return;
            lv.setItemChecked(index, true);
        } else if (id == 106) {
            ListView lv = ((AlertDialog) dialog).getListView();
            // Finds the position by font id, since positions and ids differ.
            int index = IdItem.indexOfId(fonts, prefs.getInt(printerPrefix + ".font", ZERO_VALUE));
            if (lv.getAdapter() == null || lv.getAdapter().getCount() == 0)
                lv.setAdapter(IdItem.createSpinnerAdapter(android.R.layout.select_dialog_singlechoice, this, fonts));
            if (index == -1)
                return;
            lv.setItemChecked(index, true);
        }
    }
}
