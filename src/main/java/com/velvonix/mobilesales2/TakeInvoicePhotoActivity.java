/*
 * Lets the user record an electronic invoice, either by scanning its 49-digit access code or
 * through a photo-crop fragment, and saves the choice as a row in invoice_take_actions. The
 * barcode button stamps a fresh request id and starts the scanner. ScanReceiver accepts only
 * SCAN_EVENT broadcasts that carry that id, then validates the code and shows it in resultLayout
 * with either an Accept button or a red error. Accept runs SaveClickListener, which inserts the
 * row and clears the shared accessCode and photoFileName state. The receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.velvonix.mobilesales2;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.client.android.CaptureActivity;

import crop.ImageCropFragment;
import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.UserSession;

import java.io.File;
import java.util.ArrayList;

public class TakeInvoicePhotoActivity extends DatabaseLockActivity {
    private WebView barcodeHelpView, cameraHelpView;
    /**
     * Id of the latest scan request. ScanReceiver ignores any broadcast whose request_id differs,
     * so replies to an earlier scan have no effect.
     */
    private long requestId;
    /**
     * Set to the scanned code even when validation then fails. The Accept button is only added
     * when every check passes, and the field is cleared after a successful save.
     */
    private String accessCode;
    private String photoFileName;
    /**
     * Shows the scanned code followed by an Accept button or an error text. It stays hidden until
     * a scan arrives and is hidden again after a save.
     */
    private LinearLayout resultLayout;
    private LinearLayout mainLayout;

    private final ScanReceiver scanReceiver = new ScanReceiver();
    private final SaveClickListener saveClickListener = new SaveClickListener();

    private final class SaveClickListener implements Button.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // At least one of the two values is required. Whichever is null is stored as an
                // empty string below.
                if(accessCode == null && photoFileName == null)
                    throw new Exception("Internal error");

                UserSession userSession = UserSession.getInstance(TakeInvoicePhotoActivity.this);

                ContentValues values = new ContentValues();
                values.put("customer_code", userSession.customerCode);
                values.put("customer_address_code", userSession.customerAddressCode);
                values.put("barcode", accessCode != null ? accessCode : "");
                values.put("file_name", photoFileName != null ? photoFileName : "");
                values.put("user_code", userSession.userCode);

                ApiClient.database.insertOrThrow("invoice_take_actions", null, values);
            } catch (Exception e) {
                // On failure the fields and the result view are left as they are, so the user can
                // press Accept again.
                UiUtils.showErrorDialog(TakeInvoicePhotoActivity.this, e.getMessage());
                return;
            }

            accessCode = null;
            photoFileName = null;
            Toast.makeText(TakeInvoicePhotoActivity.this, getString(R.string.
                    saved_you_may_continue), Toast.LENGTH_LONG).show();
            resultLayout.removeAllViews();
            resultLayout.setVisibility(View.GONE);
        }
    }

    private final class ScanReceiver extends BroadcastReceiver {
        @SuppressWarnings("null")
        @Override
        public void onReceive(Context context, Intent intent) {
            if("scan".equals(intent.getStringExtra("action"))) {
                // A broadcast with no request_id reads as 0.
                long requestId = intent.getLongExtra("request_id", 0);
                if(requestId == TakeInvoicePhotoActivity.this.requestId) {
                    String code = intent.getStringExtra("code");
                    String type = intent.getStringExtra("type");

                    // The finish notice reuses the SCAN_EVENT action. This receiver gets it too
                    // but ignores it, since it only handles "scan".
                    sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT")
                            .putExtra("action", "finish"));

                    // A new scan replaces any pending photo, so its file is deleted before the
                    // code takes over.
                    deletePhotoFile();
                    photoFileName = null;
                    accessCode = code;

                    resultLayout.removeAllViews();

                    TextView textView = new TextView(TakeInvoicePhotoActivity.this);
                    textView.setText(code);
                    textView.setTypeface(null, Typeface.BOLD);
                    resultLayout.addView(textView);

                    // The checks run in order: length 49, digits only, check digit, the
                    // environment digit at index 23, then no existing row. The first failure stops
                    // the rest and shows its message in red.
                    try {
                        if (accessCode.length() != 49)
                            throw new Exception(getString(R.string.access_code_49));
                        if (accessCode.matches("[0-9]+") == false)
                            throw new Exception(getString(R.string.access_code_only_numbers));

                        // The first 48 digits are the payload and the last one is the modulo-11
                        // check digit.
                        String firstPart = accessCode.substring(0, 48);
                        String lastDigit = accessCode.charAt(48) + "";

                        if (isModulo11Valid(Integer.parseInt(lastDigit), firstPart) == false)
                            throw new Exception(getString(R.string.access_code_module11));
                        if ("2".equals(accessCode.substring(23, 24)) == false)
                            throw new Exception("Ambiente de clave de aceso es "
                                    + accessCode.substring(23, 24) + ". Debe ser 2 (PRODUCCI\u00d3N)");

                        // A nonzero _id from queryInt means the code is already stored, so it is
                        // rejected as a duplicate.
                        if (DatabaseHelper.queryInt("select _id from invoice_take_actions "
                                + "where barcode=?", new String[]{accessCode}) != 0)
                            throw new Exception(getString(R.string.access_code_already_exists));

                        Button button = new Button(TakeInvoicePhotoActivity.this);
                        button.setText(R.string.accept);
                        button.setOnClickListener(saveClickListener);
                        resultLayout.addView(button);
                    } catch (Exception err) {
                        textView = new TextView(TakeInvoicePhotoActivity.this);
                        textView.setText(err.getMessage());
                        textView.setTextColor(Color.RED);
                        resultLayout.addView(textView);
                    }

                    resultLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.take_invoice_photo);

        String html;

        (barcodeHelpView = findViewById(R.id.webView1)).setBackgroundColor(0);
        html = "Si factura electr\u00f3nica tiene c\u00f3digo de barras como los siguientes ejemplos: <a href='einv_invoice_1.png'>Ejemplo 1</a> o <a href='einv_invoice_2.png'>Ejemplo 2</a>," +
                " por favor utiliza este bot\u00f3n.";
        // The asset base URL makes relative links such as einv_invoice_1.png open the bundled
        // asset images inside this WebView.
        barcodeHelpView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);

        (cameraHelpView = findViewById(R.id.webView2)).setBackgroundColor(0);
        html = "Si factura electr\u00f3nica no tiene c\u00f3digo de barras y solo tiene clave de acceso como los siguientes ejemplos " +
                "<a href='einv_invoice_3.jpg'>Ejemplo 3</a> o <a href='einv_invoice_4.jpg'>Ejemplo 4</a>, por favor toma una " +
                "fotograf\u00eda donde este ubicado el n\u00famero de la clave de acceso de la factura.";
        cameraHelpView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);

        (resultLayout = findViewById(R.id.resultLayout)).setVisibility(View.GONE);
        mainLayout = findViewById(R.id.mainLayout);

        findViewById(R.id.barcodeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current time in milliseconds serves as a request id that differs from any
                // earlier one.
                requestId = System.currentTimeMillis();
                startActivity(new Intent(TakeInvoicePhotoActivity.this, CaptureActivity.class)
                        .putExtra("request_id", requestId));
            }
        });
        findViewById(R.id.cameraBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageCropFragment crop = new ImageCropFragment();

                FragmentManager fm = getSupportFragmentManager();
                // The back-stack entry is named "imageCrop" and titled with the photo string.
                FragmentTransaction fragmentTrans = fm.beginTransaction();

                // The crop fragment is added over contentLayout. The back-stack listener below
                // then hides mainLayout until the fragment is popped.
                fragmentTrans.add(R.id.contentLayout, crop, "imageCrop");
                // add to back stack under the "imageCrop" name, with the photo title
                fragmentTrans.addToBackStack("imageCrop");
                fragmentTrans.setBreadCrumbTitle(R.string.photo);
                fragmentTrans.commit();
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        FragmentManager.OnBackStackChangedListener listener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                mainLayout.setVisibility(
                        getSupportActionBar().getTabCount() == 0
                                && getSupportFragmentManager().getBackStackEntryCount() == 0 ?
                                View.VISIBLE : View.GONE);
                // The navigation mode is reset only when the action bar has no tabs.
                if(getSupportActionBar().getTabCount() == 0)
                    getSupportActionBar().setNavigationMode(0); // standard navigation mode

                // This second assignment is the one that takes effect. The main layout is hidden
                // while any fragment is on the back stack.
                mainLayout.setVisibility(
                        getSupportFragmentManager().getBackStackEntryCount() == 0 ?
                        View.VISIBLE : View.GONE);
                // The options menu is rebuilt after every back-stack change.
                supportInvalidateOptionsMenu();
            }
        };
        fm.addOnBackStackChangedListener(listener);

        IntentFilter intentFilter = new IntentFilter("com.velvonix.mobilesales2.SCAN_EVENT");
        // This registration is paired with unregisterReceiver in onDestroy.
        ApiClient.registerReceiverCompat(this, scanReceiver, intentFilter);
    }

    /**
     * Returns whether validationDigit is the modulo-11 check digit of strNr, which must hold only
     * digits. For "123", the weights are 4,3,2 and the sum is 1*4+2*3+3*2=16. 16%11=5 and 11-5=6,
     * so 6 is valid. A remainder of 0 gives 0, and a result of 10 is replaced by 1.
     */
    private static boolean isModulo11Valid(int validationDigit, String strNr) {
        int nrOfDigits = strNr.length();
        int n = 2;

        // weights 2..7 repeating, assigned from the rightmost digit
        int[] weights = new int[nrOfDigits];
        for (int i = 0; i < strNr.length(); i++) {
            // The weight array is filled from the end, so the last digit always gets 2, the next
            // 3, and so on up to 7, then back to 2.
            weights[nrOfDigits - i - 1] = n;
            if (n == 7)
                n = 2;
            else
                n++;
        }

        int modulo = 0;
        for (int i = 0; i < strNr.length(); i++) {
            modulo += Integer.parseInt(strNr.charAt(i) + "") * weights[i];
        }

        modulo %= 11;
        modulo = modulo == 0 ? 0 : 11 - modulo;
        if (modulo == 10)
            modulo = 1;

        return modulo == validationDigit;
    }

    private void deletePhotoFile() {
        // Deletes the file and clears the name only when a name is set. It runs on every new scan
        // and when the activity is destroyed.
        if (! ApiClient.isEmpty(photoFileName)) {
            File file = new File(photoFileName);
            file.delete();
            photoFileName = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Links in the help views open asset images inside them, so Back first returns each view
        // to its help text before leaving the activity.
        if(barcodeHelpView.canGoBack())
            barcodeHelpView.goBack();
        else if(cameraHelpView.canGoBack())
            cameraHelpView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        deletePhotoFile();

        unregisterReceiver(scanReceiver);

        super.onDestroy();
    }
}
