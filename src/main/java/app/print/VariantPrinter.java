/*
 * Adapts BasePrinter's text building to four printer variants, numbered 0 to 3, that createPrinter
 * chooses from the configured type string. For each variant, setAlignment also resets columns and
 * appends a byte sequence, so the alignment in force decides the line width used by printColumns,
 * printLeftRight and printTitleBlock. writeText picks a single-byte encoding per variant, and
 * printContent writes a full-width rule of raw bytes. Output still goes into the last PrintChunk
 * and is sent by the inherited run.
 */
package app.print;

import android.content.Context;

import app.db.ApiClient;

import java.io.IOException;

public final class VariantPrinter extends BasePrinter {
    /**
     * The switches differ in which type falls to default: type 0 in the constructor, type 1 in
     * setCutEnabled, and type 3 in the other methods.
     */
    public final int printerType;

    /**
     * super runs first, so jobs, fontIndex and the base columns exist before these writes. Each
     * branch calls the overridden setAlignment with 1, which sets columns to 48 for type 0, 64 for
     * type 1, 48 for type 2 and 40 for type 3.
     */
    public VariantPrinter(Context context, int printerType, String prefix) throws IOException {
        super(context, prefix);
        this.printerType = printerType;
        switch (printerType) {
            case 1:
                currentBuffer().write(new byte[] {});
                // Type 1 never calls setCutEnabled here, so cutEnabled keeps its default false.
                setAlignment(1);
                break;
            case 2:
                setAlignment(1);
                setCutEnabled(false);
                // lineFeedMode 0 stops printColumns and printLeftRight from adding line breaks for
                // types 2 and 3.
                lineFeedMode = 0;
                break;
            case 3:
                lineFeedMode = 0;
                setAlignment(1);
                setCutEnabled(false);
                break;
            default:
                currentBuffer().write(new byte[] {});
                currentBuffer().write(new byte[] {});
                setAlignment(1);
                setCutEnabled(false);
                break;
        }
    }

    /**
     * Writes columns copies of one byte at alignment 3, so the rule's length is the alignment-3
     * width: 57 for type 0, 64 for type 1, 57 or 64 for type 2 depending on fontIndex, and 40 for
     * type 3. Restoring the old alignment afterwards resets columns as well.
     */
    @Override
    public final void printContent() throws IOException {
        int oldAlignment = alignment;
        switch (printerType) {
            case 0:
                setAlignment(3);
                currentBuffer().write(new byte[] {});
                // The rule bytes go straight into the buffer and bypass writeText's encoding.
                for (int i = 0; i < columns; i++)
                    currentBuffer().write(205);
                currentBuffer().write(new byte[] {});
                setAlignment(oldAlignment);
                // Types 0 and 1 keep lineFeedMode 1 from BasePrinter and get the newline; type 2
                // has mode 0 and does not.
                if ((lineFeedMode & 1) == 1)
                    newLine();
                return;
            case 1:
                setAlignment(3);
                for (int i = 0; i < columns; i++)
                    currentBuffer().write(205);
                setAlignment(oldAlignment);
                if ((lineFeedMode & 1) == 1)
                    newLine();
                return;
            case 2:
                setAlignment(3);
                for (int i = 0; i < columns; i++)
                    currentBuffer().write(61);
                setAlignment(oldAlignment);
                if ((lineFeedMode & 1) == 1)
                    newLine();
                return;
            // Type 3 always ends the rule with a newline even though its lineFeedMode is 0.
            default:
                setAlignment(3);
                for (int i = 0; i < columns; i++)
                    currentBuffer().write(205);
                setAlignment(oldAlignment);
                newLine();
                return;
        }
    }

    /**
     * Types 0 and 2 append a byte sequence for the chosen state without storing it, type 3 ignores
     * the call, and any other type only records cutEnabled.
     */
    @Override
    public final void setCutEnabled(boolean enabled) throws IOException {
        switch (printerType) {
            case 0:
                if (enabled) {
                    currentBuffer().write(new byte[] {});
                } else {
                    currentBuffer().write(new byte[] {});
                }
                break;
            case 2:
                if (enabled) {
                    currentBuffer().write(new byte[] {});
                } else {
                    currentBuffer().write(new byte[] {});
                }
                break;
            case 3:
                break;
            default:
                cutEnabled = enabled;
                break;
        }
    }

    /**
     * Alignment values 1 to 3 set columns and append a per-case byte sequence; any other value
     * changes only the alignment field and leaves columns as it was, except for type 1, where
     * every value but 2 gives 64. For example, type 2 with alignment 3 gives 64 columns with
     * fontIndex 0 and 57 with fontIndex 2.
     */
    @Override
    public final void setAlignment(int alignment) throws IOException {
        switch (printerType) {
            case 0:
                this.alignment = alignment;
                // For type 0 only alignment 2 depends on the font: 28 columns with fontIndex 2 and
                // 36 otherwise, while 1 and 3 give 48 and 57.
                if (fontIndex == 0) {
                    if (alignment != 1) {
                        if (alignment != 2) {
                            if (alignment == 3) {
                                columns = 57;
                                currentBuffer().write(new byte[] {});
                                break;
                            }
                        } else {
                            columns = 36;
                            currentBuffer().write(new byte[] {});
                            break;
                        }
                    } else {
                        columns = 48;
                        currentBuffer().write(new byte[] {});
                        break;
                    }
                } else if (fontIndex == 2) {
                    if (alignment != 1) {
                        if (alignment != 2) {
                            if (alignment == 3) {
                                columns = 57;
                                currentBuffer().write(new byte[] {});
                                break;
                            }
                        } else {
                            columns = 28;
                            currentBuffer().write(new byte[] {});
                            break;
                        }
                    } else {
                        columns = 48;
                        currentBuffer().write(new byte[] {});
                        break;
                    }
                } else if (alignment != 1) {
                    if (alignment != 2) {
                        if (alignment == 3) {
                            columns = 57;
                            currentBuffer().write(new byte[] {});
                            break;
                        }
                    } else {
                        columns = 36;
                        currentBuffer().write(new byte[] {});
                        break;
                    }
                } else {
                    columns = 48;
                    currentBuffer().write(new byte[] {});
                    break;
                }
                break;
            case 1:
                this.alignment = alignment;
                if (alignment != 2) {
                    columns = 64;
                    currentBuffer().write(new byte[] {});
                    break;
                } else {
                    columns = 48;
                    currentBuffer().write(new byte[] {});
                    break;
                }
            case 2:
                this.alignment = alignment;
                if (fontIndex == 2) {
                    if (alignment != 1) {
                        if (alignment != 2) {
                            if (alignment == 3) {
                                columns = 57;
                                currentBuffer().write(new byte[] {});
                                break;
                            }
                        } else {
                            columns = 36;
                            currentBuffer().write(new byte[] {});
                            break;
                        }
                    } else {
                        columns = 48;
                        currentBuffer().write(new byte[] {});
                        break;
                    }
                } else if (alignment != 1) {
                    if (alignment != 2) {
                        if (alignment == 3) {
                            columns = 64;
                            currentBuffer().write(new byte[] {});
                            break;
                        }
                    } else {
                        columns = 36;
                        currentBuffer().write(new byte[] {});
                        break;
                    }
                } else {
                    columns = 48;
                    currentBuffer().write(new byte[] {});
                    break;
                }
                break;
            default:
                this.alignment = alignment;
                if (alignment != 1) {
                    if (alignment != 2) {
                        if (alignment == 3) {
                            columns = 40;
                            currentBuffer().write(new byte[] {});
                            break;
                        }
                    } else {
                        columns = 40;
                        currentBuffer().write(new byte[] {});
                        break;
                    }
                } else {
                    columns = 40;
                    currentBuffer().write(new byte[] {});
                    break;
                }
                break;
        }
    }

    /**
     * Text that ApiClient.isEmpty reports as empty writes nothing. Types 1 and 3 write plain
     * ISO-8859-1, where characters outside that set become '?'; type 2 always uses
     * encodeForPrinter, and type 0 uses it only when fontIndex is 1. Because writeSpaces and
     * newLine call writeText, they use the same encoding.
     */
    @Override
    public final void writeText(String text) throws IOException {
        switch (printerType) {
            case 0:
                if (!ApiClient.isEmpty(text)) {
                    String content = text.replaceAll("", "\\\\$1");
                    if (fontIndex == 1) {
                        currentBuffer().write(encodeForPrinter(content));
                        break;
                    } else {
                        currentBuffer().write(content.getBytes("ISO-8859-1"));
                        break;
                    }
                }
                break;
            case 1:
                if (!ApiClient.isEmpty(text))
                    currentBuffer().write(text.getBytes("ISO-8859-1"));
                break;
            case 2:
                if (!ApiClient.isEmpty(text))
                    currentBuffer().write(encodeForPrinter(text));
                break;
            default:
                if (!ApiClient.isEmpty(text))
                    currentBuffer().write(text.getBytes("ISO-8859-1"));
                break;
        }
    }
}
