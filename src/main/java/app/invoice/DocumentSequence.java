/*
 * Builds a document code for a document type from the current user's row in the sequences table,
 * and creates that row from default settings the first time it is missing. create resolves the
 * sequence name and reads or inserts the row. It then picks a type prefix, pads the value and
 * checks the 25-character cap, the row's last_value and, for some types, existing balance_debit
 * codes; on failure it shows an error dialog and returns null. create never changes the counter;
 * only incrementSequence advances it, so two calls to create with no increment between them give
 * the same code.
 */
package app.invoice;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;

import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;

/**
 * Document code built from the current user's sequence row: document type
 * prefix, sequence prefix, zero-padded value and suffix, at most 25 characters.
 */
public final class DocumentSequence {

    /**
     * The composed code, or "TEMP_" plus the current time in milliseconds for a MANUAL sequence.
     */
    public final String code;
    /**
     * Sequence name the code came from, either as passed in or as resolved by defaultObjectName.
     */
    public final String objectName;
    /** register_bad_sequence flag of the sequence row; true for MANUAL. */
    public final boolean registerBad;

    public DocumentSequence(String code, String objectName, boolean registerBad) {
        this.code = code;
        this.objectName = objectName;
        this.registerBad = registerBad;
    }

    /**
     * Returns null after an error dialog when the code exceeds 25 characters, when the value
     * passes last_value, or (types 1 and 6) when the code already exists in balance_debit;
     * otherwise it returns a new instance. A null sequenceName falls back to defaultObjectName,
     * which throws for an unsupported type before any database work.
     */
    public static DocumentSequence create(Context context, int documentType, String sequenceName) {
        if (sequenceName == null) {
            sequenceName = defaultObjectName(context, documentType);
        }
        // MANUAL skips the tables entirely: no row is read or created, and the code is only a
        // placeholder.
        if ("MANUAL".equals(sequenceName)) {
            return new DocumentSequence("TEMP_" + System.currentTimeMillis(), "MANUAL", true);
        }

        UserSession session = UserSession.getInstance(context);
        // The two selected columns land in code and label. Both are blanked when null, so the
        // concatenations and the sequences lookup below never see null.
        OptionItem userSequence = DatabaseHelper.queryNamedValue(
                "select sequence_code,sequence_prefix from users where code=?",
                new String[] { session.userCode });
        if (userSequence.code == null) userSequence.code = "";
        if (userSequence.label == null) userSequence.label = "";

        // userPrefix only matters when a new row is created below; an existing row's stored prefix
        // is used as is.
        String userPrefix = userSequence.label;
        if (UserSession.getInstance(context).usesAlternateSequenceFormat()) {
            // user prefix wrapped in underscores
            userPrefix = "_" + userSequence.label + "_";
        }

        String prefix;
        int digits;
        // Defaults used when no row exists: value 1, type 0 (so there is no type prefix unless the
        // alternate format applies), no suffix, and lastValue 0, which disables the limit check.
        int value = 1;
        int sequenceType = 0;
        boolean registerBad = false;
        String suffix = "";
        int lastValue = 0;

        // Sequence row for this user_code + name lives in the sequences table.
        Cursor c = ApiClient.database.rawQuery(
                "select * from sequences where code=? and object=?",
                new String[] { userSequence.code, sequenceName });
        // Only the first matching row is used. last_value is read only when the column exists;
        // without it lastValue stays 0 and no limit applies.
        if (c.moveToNext()) {
            prefix         = c.getString(c.getColumnIndex("prefix"));
            digits         = c.getInt(c.getColumnIndex("digits"));
            value          = c.getInt(c.getColumnIndex("value"));
            sequenceType   = c.getInt(c.getColumnIndex("type"));
            registerBad    = c.getInt(c.getColumnIndex("register_bad_sequence")) == 1;
            suffix         = c.getString(c.getColumnIndex("suffix"));
            if (c.getColumnIndex("last_value") != -1) {
                lastValue  = c.getInt(c.getColumnIndex("last_value"));
            }
        } else {
            // No row yet: create one from the default settings.
            prefix = session.settings.getString(
                    "default_sequence." + sequenceName, "") + userPrefix;
            // The digit count for a new row comes from the session settings.
            digits = session.settings.getInt(9, "default_sequence.digits");
            // A user without a sequence_code gets their own user code as sequence_code, so
            // incrementSequence and describeSequences can later find this new row.
            if (ApiClient.isEmpty(userSequence.code)) {
                userSequence.code = session.userCode;
                ApiClient.database.execSQL("update users set sequence_code=? where code=?",
                        new Object[] { session.userCode, session.userCode });
            }
            // The new row starts at value 1 and is marked touched. Type, suffix and register flag
            // are not inserted, and this call keeps using its local defaults for them.
            ApiClient.database.execSQL(
                    "insert into sequences (code, object, prefix, digits, value, touched) values (?, ?, ?, ?, ?, 1)",
                    new Object[] { userSequence.code, sequenceName, prefix, digits, value });
        }
        c.close();

        StringBuilder documentCode;
        String typePrefix = "";
        // Type 1 rows get a two-letter prefix for document types 1, 2, 4, 6 and 14. Other rows get
        // a prefix only under the alternate format, for types 1, 2, 3, 4, 6, 8, 10, 11, 17 and 29.
        // Any other type keeps an empty prefix.
        if (sequenceType == 1) {
            if (documentType != 1) {
                if (documentType != 2) {
                    if (documentType != 4) {
                        if (documentType != 6) {
                            if (documentType == 14) {
                                typePrefix = "GU";
                            }
                        } else {
                            typePrefix = "RC";
                        }
                    } else {
                        typePrefix = "PG";
                    }
                } else {
                    typePrefix = "PD";
                }
            } else {
                typePrefix = "FA";
            }
        } else if (UserSession.getInstance(context).usesAlternateSequenceFormat()) {
            if (documentType != 1) {
                if (documentType != 2) {
                    if (documentType != 3) {
                        if (documentType != 4) {
                            if (documentType != 6) {
                                if (documentType != 8) {
                                    if (documentType != 17) {
                                        if (documentType != 29) {
                                            if (documentType != 10) {
                                                if (documentType == 11) {
                                                    typePrefix = "FRM";
                                                }
                                            } else {
                                                typePrefix = "MRINV";
                                            }
                                        } else {
                                            typePrefix = "MRINVMV";
                                        }
                                    } else {
                                        typePrefix = "CTZ";
                                    }
                                } else {
                                    typePrefix = "MRI";
                                }
                            } else {
                                typePrefix = "RCL";
                            }
                        } else {
                            typePrefix = "RP";
                        }
                    } else {
                        typePrefix = "PBV";
                    }
                } else {
                    typePrefix = "PMD";
                }
            } else {
                typePrefix = "FA";
            }
        }

        // Compose: type prefix + prefix + zero-padded value + suffix, respecting the 25-char cap.
        documentCode = new StringBuilder(typePrefix);
        documentCode.append(prefix);
        // pad to min(25 - charsSoFar, digits)
        int maxDigits = Math.min(25 - documentCode.length(), digits);
        String valueText = String.valueOf(value);
        for (int i = valueText.length(); i < maxDigits; i++) {
            documentCode.append("0");
        }
        documentCode.append(valueText);
        if (!ApiClient.isEmpty(suffix)) {
            documentCode.append(suffix);
        }

        String errorMsg = null;
        // Padding alone never passes 25 characters, but a long value, prefix or suffix can, and
        // then no code is returned.
        if (documentCode.length() > 25) {
            errorMsg = "Result sequence code has length more than 25 characters which is not supported";
        } else {
            // A lastValue of 0 means no limit. With last_value 100, value 101 is an error, while
            // value 100 only shows a warning toast and the code is still returned.
            if (lastValue != 0) {
                if (value > lastValue) {
                    errorMsg = context.getString(R.string.sequence_last_value_violation,
                            userSequence.code + ";" + sequenceName, lastValue);
                } else if (value == lastValue) {
                    Toast.makeText(context, context.getString(R.string.sequence_last_value_reached, userSequence.code + ";" + sequenceName), Toast.LENGTH_LONG).show();
                }
            }
            // Only types 1 and 6 are checked against existing balance_debit codes, and only when
            // no earlier error was found.
            if (errorMsg == null && (documentType == 1 || documentType == 6)) {
                String resultCode = documentCode.toString();
                String str = DatabaseHelper.queryString("select code from balance_debit where code=?", new String[]{ resultCode });
                if (!ApiClient.isEmpty( str)) {
                    errorMsg = context.getString(R.string.record_already_exists_fmt, "balance_debit", context.getString(R.string.code), str);
                }
            }
        }

        if (errorMsg != null) {
            UiUtils.showErrorDialog(context, errorMsg);
            return null;
        }
        return new DocumentSequence(documentCode.toString(), sequenceName, registerBad);
    }

    /** "P" + prefix + inputCode, with prefix cut so the part after "P" has at most 24 characters. */
    public static String makePrefixedCode(String prefix, String inputCode) {
        StringBuilder result = new StringBuilder("P");

        int allowedLength = 24;
        int lengthOfCode = inputCode.length();
        int totalLength = prefix.length() + lengthOfCode;

        String correctedSequencePrefix = prefix;
        
        // Example: prefix "ABCDEFGHIJ" and a 20-character code total 30, so endIndex is 4 and the
        // result is "PABCD" plus the code, 25 characters. A code longer than 24 characters makes
        // endIndex negative, and substring throws.
        if (totalLength > allowedLength) {
            int endIndex = allowedLength - lengthOfCode;
            String shortenedPrefix = prefix.substring(0, endIndex);
            correctedSequencePrefix = shortenedPrefix;
        }

        result.append(correctedSequencePrefix);
        result.append(inputCode);

        return result.toString();
    }

    public static String defaultObjectName(Context context, int documentType) {
        // Only type 1 can be overridden, through the "sequence.1" key in the "Settings"
        // preferences, with "INVFA" as fallback. The other mapped types return fixed names, and
        // any unmapped type throws RuntimeException.
        if (documentType == 1) {
            SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            return settings.getString("sequence." + documentType, "INVFA");

        } if (documentType == 2) return "VENPMD";

        if (documentType == 3) return "VENPBV";

        if (documentType == 4) return "TESRP";

        if (documentType == 6) return "VENRCL";

        if (documentType == 8){
            String objectName = "VENMERINS";
            return objectName;
        }

        if (documentType == 10) return "VENMERINV";

        if (documentType == 31) return "VENRCLP";

        if (documentType == 29) return "VENMERINVMOV";

        if (documentType == 17) return "VENCOT";

        switch (documentType) {
            case 5:
                return "CLIENTE";
            case 11:
                return "FRM";
            case 40:
                return "TESRP2";
            default:
                throw new RuntimeException("Unsupported type of MVObject: " + documentType);
        }
    }

    /** Lists the current user's sequences with their zero-padded values. */
    public static String describeSequences(Context context) {
        StringBuilder dialogMessage = new StringBuilder(
                context.getString(R.string.sequence) + ": ");
        boolean foundAny = false;

        // Sequence rows for this user_code resolved via the users table.
        Cursor c = ApiClient.database.rawQuery(
                "select a.* from sequences a inner join users b on a.code=b.sequence_code and b.code=?",
                new String[] { UserSession.getInstance(context).userCode });
        // Each row becomes a "\r\n"-separated "object: value" line, with the value zero-padded to
        // the row's digits, capped at 25. For example, digits 5 and value 42 show "00042".
        while (c.moveToNext()) {
            dialogMessage.append("\r\n");
            foundAny = true;
            String objectName = c.getString(c.getColumnIndex("object"));
            int digits    = c.getInt(c.getColumnIndex("digits"));
            if (digits > 25) digits = 25;
            String value  = String.valueOf(c.getInt(c.getColumnIndex("value")));
            dialogMessage.append(objectName + ": ");
            for (int i = value.length(); i < digits; i++) {
                dialogMessage.append("0");
            }
            dialogMessage.append(value);
        }
        c.close();

        // A user with no linked rows, including one with no sequence_code, gets a single "none"
        // line after the heading.
        if (!foundAny) dialogMessage.append("\r\n" + context.getString(R.string.none));
        return dialogMessage.toString();
    }

    /**
     * Adds one to the value of the user's row for the resolved sequence name and marks it touched.
     * MANUAL names and users without a sequence_code change nothing. If the row does not exist yet
     * the update matches nothing, so create must have inserted it first.
     */
    public static void incrementSequence(Context context, int documentType, String sequenceName) {
        if (sequenceName == null) {
            sequenceName = defaultObjectName(context, documentType);
        }
        if ("MANUAL".equals(sequenceName)) {
            return;
        }

        // Resolve the per-user sequence_code so we only bump the row owned by
        // this user.
        String sequenceCode = DatabaseHelper.queryString(
                "select sequence_code from users where code=?",
                new String[] { UserSession.getInstance(context).userCode });
        if (ApiClient.isEmpty(sequenceCode)) return;
        ApiClient.database.execSQL(
                "update sequences set value=value+1,touched=1 where code=? and object=?",
                new String[] { sequenceCode, sequenceName });
    }
}
