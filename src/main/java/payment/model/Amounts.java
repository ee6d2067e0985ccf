/*
 * Holds a payment's amounts together with a reference and a customer email, converting to and from
 * JSON. Amounts travel as plain decimal strings so BigDecimal keeps exact precision; missing
 * amounts read as zero and null amounts are written as "0".
 */
package payment.model;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public final class Amounts extends JsonModel implements Serializable{

	public BigDecimal amount;
	public BigDecimal amountNotPayVat;
	public BigDecimal amountService;
	public BigDecimal amountTip;
	public String reference;
	public String customerEmail;

	public Amounts() {
		this.amount = new BigDecimal(0);
		this.amountNotPayVat = new BigDecimal(0);
		this.amountService = new BigDecimal(0);
		this.amountTip = new BigDecimal(0);
	}

	@Override
	public void populate(final JSONObject json) {
		// A present value that is not a decimal string makes the BigDecimal constructor throw
		// NumberFormatException. The JSON key for amountNotPayVat is spelled "amountNotPayVAT".
		amount = new BigDecimal(json.optString("amount", "0"));
		amountNotPayVat = new BigDecimal(json.optString("amountNotPayVAT", "0"));
		amountService = new BigDecimal(json.optString("amountService", "0"));
		amountTip = new BigDecimal(json.optString("amountTip", "0"));
		// optString yields an empty string, not null, when the key is absent.
		reference = json.optString("reference");
		customerEmail = json.optString("customerEmail");
	}

	@Override
	public JSONObject toJson() throws JSONException {

		final JSONObject json = new JSONObject();
		// toPlainString avoids exponent notation, so a value such as 1E+3 is written as "1000".
		json.put("amount", amount != null ? amount.toPlainString() : "0");
		json.put("amountNotPayVAT", amountNotPayVat != null ? amountNotPayVat.toPlainString() : "0");
		json.put("amountService", amountService != null ? amountService.toPlainString() : "0");
		json.put("amountTip", amountTip != null ? amountTip.toPlainString() : "0");
		json.put("reference", reference);
		json.put("customerEmail", customerEmail);
		return json;
	}
}
