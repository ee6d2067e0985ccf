/*
 * Fills the customer form from the taxpayer record returned by the getTaxPayer lookup. Each field
 * is written only when its key is present and non-null. The exception is the reference field,
 * which is always overwritten with the parish and canton descriptions joined together. An info
 * message, if present, is shown as a short toast.
 */
package com.velvonix.mobilesales2;

import android.widget.EditText;

import app.db.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class TaxPayerCallback extends ApiClient.ResponseCallback {

    public final LookupClickListener clickListener;

    @Override
    public final void onResult(JSONObject response) throws JSONException {

        CustomerEditActivity activityPtr = clickListener.owner;
        if (!ApiClient.showErrorIfAny(activityPtr, response, 2)) {
            // razon_social fills both the name and the company name fields.
            if (!response.isNull("razon_social")) {
                ((EditText)clickListener.owner.findViewById(R.id.nameEdit)).setText(response.getString("razon_social"));
                ((EditText)clickListener.owner.findViewById(R.id.companyNameEdit)).setText(response.getString("razon_social"));
            }
            if (!response.isNull("nombre_comercial")) {
                ((EditText)clickListener.owner.findViewById(R.id.commercialNameEdit)).setText(response.getString("nombre_comercial"));
            }
            if (!response.isNull("calle")) {
                ((EditText)clickListener.owner.findViewById(R.id.street1Edit)).setText(response.getString("calle"));
            }
            if (!response.isNull("numero")) {
                ((EditText)clickListener.owner.findViewById(R.id.blockEdit)).setText(response.getString("numero"));
            }
            if (!response.isNull("interseccion")) {
                ((EditText)clickListener.owner.findViewById(R.id.street2Edit)).setText(response.getString("interseccion"));
            }
            // Parish and canton are joined with " / ", so "Centro" and "Norte" give "Centro /
            // Norte". A canton alone gives just the canton, and neither gives an empty reference,
            // which clears the field. The result is passed through ApiClient.truncate with 75.
            String reference = "";
            if (!response.isNull("descripcion_parroquia") && !ApiClient.isEmpty(response.getString("descripcion_parroquia"))) {
                reference = response.getString("descripcion_parroquia");
            }
            if (!response.isNull("descripcion_canton") && !ApiClient.isEmpty(response.getString("descripcion_canton"))) {
                if (reference.length()>0) reference+=" / ";
                reference += response.getString("descripcion_canton");
            }
            ((EditText)clickListener.owner.findViewById(R.id.referenceEdit)).setText(ApiClient.truncate(75, reference));
            if (!response.isNull("info")) {
                // 0 is Toast.LENGTH_SHORT.
                android.widget.Toast.makeText(clickListener.owner,response.getString("info"),0).show();
            }

        }

    }

    public TaxPayerCallback(LookupClickListener clickListener) {
        this.clickListener = clickListener;
    }

}
