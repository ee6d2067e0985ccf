/*
 * Base for the payment models. Subclasses supply toJson and populate, and this class adds an
 * encrypted string form through SmrApiClient: one constructor decrypts and populates, and
 * toEncryptedString serializes and then encrypts.
 */
package payment.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.quarenia.api.SmrApiClient;
import payment.exception.PaymentException;

public abstract class JsonModel {

    public abstract JSONObject toJson() throws JSONException;

    public abstract void populate(JSONObject json);

    public JsonModel() {
    }

    // Decodes the given payload and fills the fields from the resulting JSON
    public JsonModel(final String data) throws PaymentException {
        try {
            final JSONObject json = new JSONObject(SmrApiClient.decryptData(data));
            populate(json);
        } catch (final Exception e) {
            // Any failure becomes this fixed-message exception without the cause attached, whether
            // it comes from decryption, parsing or a subclass populate.
            throw new PaymentException("Error: Parsing object");
        }
    }

    public final String toEncryptedString() throws PaymentException {
        try {
            return SmrApiClient.encryptData(toJson().toString());
        } catch (final Exception e) {
            throw new PaymentException("Error to parse MPOS Object: " + e.getMessage());
        }
    }
}
