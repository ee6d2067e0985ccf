/*
 * Formats receipt output for one of several printer modes fixed at construction, writing encoded
 * bytes into the buffer that currentBuffer returns. The mode picks, in each overridden method, the
 * text charset, the line ending, the column count that follows from alignment, and how cut state
 * is kept. The constructor itself calls setCutEnabled and setAlignment, so columns are known
 * before any text arrives. printContent draws a rule as wide as the current column count, and
 * printColumns silences newLine while the base class lays out a row.
 */
package app.print;

import android.content.Context;

import app.db.ApiClient;

import java.io.IOException;

public final class ModeWriter extends BasePrinter {

	/**
	 * Modes 0, 1 and 2 have their own branches in most methods; any other value takes the default
	 * branches.
	 */
	public final int mode;
	/**
	 * While true, newLine writes nothing; printColumns raises it only for the length of the base
	 * call.
	 */
	public boolean suppressNewline;

	public ModeWriter(Context context, int mode, String address) throws IOException {
		super(context, address);
		this.suppressNewline = false;
		this.mode = mode;
		// Mode 0 has no case here and takes the default branch; only mode 3 sets lineFeedMode to
		// 1.
		switch(mode) {
		case 1:
			this.currentBuffer().write(new byte[]{});
			// Cut state is set before alignment because, in mode 1, setAlignment reads cutEnabled
			// to choose its branch.
			this.setCutEnabled(false);
			this.setAlignment(1);
			this.currentBuffer().write(new byte[]{});
			this.lineFeedMode = 0;
			break;
		case 2:
			this.lineFeedMode = 0;
			this.currentBuffer().write(new byte[]{});
			this.currentBuffer().write(new byte[]{});
			this.setAlignment(1);
			this.setCutEnabled(false);
			break;
		case 3:
			this.setCutEnabled(false);
			this.setAlignment(1);
			this.lineFeedMode = 1;
			break;
		default:
			this.currentBuffer().write(new byte[]{});
			this.setCutEnabled(false);
			this.setAlignment(1);
			this.currentBuffer().write(new byte[]{});
			this.lineFeedMode = 0;
		}
	}

	@Override
	public final void printContent() throws IOException {
		// Alignment 3 gives the widest count in modes 0 and 1, for example 57 columns in mode 1,
		// so the rule spans that width; the caller's alignment and its column count are restored
		// afterwards.
		int previousAlignment = this.alignment;
		this.setAlignment(3);
		switch(this.mode) {
		case 0:
			for(int i = 0; i < this.columns; ++i) {
				this.currentBuffer().write(120);
			}
			break;
		case 1:
			for(int i = 0; i < this.columns; ++i) {
				this.writeText("-");
			}
			break;
		case 2:
			for(int i = 0; i < this.columns; ++i) {
				this.currentBuffer().write(173);
			}
			break;
		default:
			for(int i = 0; i < this.columns; ++i) {
				this.writeText("-");
			}
		}

		this.setAlignment(previousAlignment);
	}

	@Override
	public final void newLine() throws IOException {
		// Modes 0 to 2 send the newline through writeText, so it is encoded in that mode's
		// charset; other modes write CRLF directly.
		switch(this.mode) {
		case 0:
			if(!this.suppressNewline) {
				this.writeText("\n");
			}
			break;
		case 1:
			if(!this.suppressNewline) {
				this.writeText("\n");
			}
			break;
		case 2:
			if(!this.suppressNewline) {
				this.writeText("\n");
			}
			break;
		default:
			if(!this.suppressNewline) {
				this.currentBuffer().write("\r\n".getBytes("WINDOWS-1252"));
			}
		}

	}

	@Override
	public final void setCutEnabled(boolean cutEnabled) throws IOException {
		// Mode 2 leaves cutEnabled unchanged; mode 1 and the default branch only record the value.
		switch(this.mode) {
		case 0:
			this.cutEnabled = cutEnabled;
			if(cutEnabled) {
				this.currentBuffer().write(new byte[]{});
			} else {
				this.currentBuffer().write(new byte[]{});
			}
			break;
		case 1:
			this.cutEnabled = cutEnabled;
			break;
		case 2:
			break;
		default:
			this.cutEnabled = cutEnabled;
		}

	}

	@Override
	public final void setAlignment(int alignment) throws IOException {
		int columnCount;
		switch(this.mode) {
		case 0:
			this.alignment = alignment;
			// Mode 0: alignment 3 gives 48 columns, any other alignment gives 32.
			if(alignment == 3) {
				columnCount = 48;
			} else {
				columnCount = 32;
			}

			this.columns = columnCount;
			if(columnCount == 32) {
				this.currentBuffer().write(new byte[]{});
			} else {
				this.currentBuffer().write(new byte[]{});
			}
			break;
		case 1:
			this.alignment = alignment;
			if(alignment == 3) {
				columnCount = 57;
			} else {
				columnCount = 48;
			}

			this.columns = columnCount;
			if(columnCount == 57) {
				if(this.cutEnabled) {
					this.currentBuffer().write(new byte[]{});
				} else {
					this.currentBuffer().write(new byte[]{});
				}
			} else if(this.cutEnabled) {
				this.currentBuffer().write(new byte[]{});
			} else {
				this.currentBuffer().write(new byte[]{});
			}
			break;
		case 2:
			this.alignment = alignment;
			// An alignment other than 1, 2 or 3 updates the alignment field but keeps the previous
			// column count.
			switch(alignment) {
			case 1:
				this.columns = 64;
				this.currentBuffer().write(new byte[]{});
				break;
			case 2:
				this.columns = 48;
				this.currentBuffer().write(new byte[]{});
				break;
			case 3:
				this.columns = 64;
				this.currentBuffer().write(new byte[]{});
			}

			return;
		default:
			this.alignment = alignment;
			this.columns = 48;
		}

	}

	@Override
	public final void writeText(String text) throws IOException {
		switch(this.mode) {
		case 0:
			// Text that ApiClient.isEmpty reports as empty is skipped in every mode; otherwise
			// each mode encodes with its own charset name.
			if(!ApiClient.isEmpty(text)) {
				this.currentBuffer().write(text.getBytes("UTF16-BE"));
			}
			break;
		case 1:
			if(!ApiClient.isEmpty(text)) {
				this.currentBuffer().write(text.getBytes("UTF-8"));
			}
			break;
		case 2:
			if(!ApiClient.isEmpty(text)) {
				this.currentBuffer().write(text.getBytes("ISO-8859-1"));
			}
			break;
		default:
			if(!ApiClient.isEmpty(text)) {
				String[] parts = text.split("");

				for(int i = 0; i < parts.length; ++i) {
					if(i > 0) {
						this.currentBuffer().write("\r\n".getBytes("WINDOWS-1252"));
					}

					this.currentBuffer().write(parts[i].getBytes("WINDOWS-1252"));
				}
			}
		}

	}

	@Override
	public final void printColumns(String[] texts, int[] widths, int[] alignments) throws IOException {
		switch(this.mode) {
		case 0:
			// Row layout in the base class would otherwise emit line breaks through newLine; the
			// flag is cleared once the base call returns.
			this.suppressNewline = true;
			super.printColumns(texts, widths, alignments);
			this.suppressNewline = false;
			break;
		case 1:
			this.suppressNewline = true;
			super.printColumns(texts, widths, alignments);
			this.suppressNewline = false;
			break;
		case 2:
			this.suppressNewline = true;
			super.printColumns(texts, widths, alignments);
			this.suppressNewline = false;
			break;
		default:
			this.suppressNewline = true;
			super.printColumns(texts, widths, alignments);
			this.suppressNewline = false;
		}

	}
}
