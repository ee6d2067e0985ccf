package app.invoice.scan;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Rejects any edit whose resulting text would not fit the pattern, so pastes and deletions are
 * checked as well as typing.
 */
public final class DecimalInputFilter implements InputFilter
{
		
	public final Pattern pattern;
	
	public DecimalInputFilter(int intDigits, int decimalDigits)
	{
		// Allows up to intDigits digits, optionally a dot and up to decimalDigits digits, or empty
		// text, or a lone dot. For (3, 2): "123.45" passes, "1234" and "1.234" fail.
		this.pattern = Pattern.compile("[0-9]{0," + intDigits + "}+((\\.[0-9]{0," + decimalDigits + "})?)||(\\.)?");
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
	{
		// obtenemos el caracter introducido 
		// en la posicion start..end
		String inserted = source.subSequence(start, end).toString();
		
		// obtenemos los caracteres que ya se encuentran en pantalla
		// de la posicion 0 hasta el punto donde ocurre el cambio
		String result = dest.subSequence(0, dstart).toString();
		
		// agregamos el caracter nuevo
		result += inserted;
		
		// agregamos los caracteres pendientes hasta el final de la cadena original
		result += dest.subSequence(dend, dest.length()).toString();
		
		// comprobamos que la cadena final tenga todos los caracteres validos
		if(!pattern.matcher(result).matches())
		{
			// An empty result discards the inserted text, and null keeps it.
			return "";
		}
		// los caracteres son correctos y la entrada puede ser aceptada
		return null;
	}

}
