/*
 * Collects print output in memory and then sends it to a printer reached over Bluetooth RFCOMM,
 * over USB through SerialDriver, or to no device at all when the stored address is "void". Callers
 * get an instance from createPrinter and append text through writeText, printColumns,
 * printLeftRight and printTitleBlock; all of it lands in the last PrintChunk. They then call
 * execute once. start shows a progress dialog on the calling thread, and run sends the chunks on
 * the worker thread, reporting progress as message codes 0 to 3. StatusHandler forwards those
 * codes to the listener and updates or closes the dialog.
 */
package app.print;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import app.db.ApiClient;
import app.db.UiUtils;
import app.host.PrinterBase;
import app.invoice.UserSession;
import app.print2.ReportPrinter;
import app.print2.ReportRequests;
import app.usb.SerialDriver;

import com.velvonix.mobilesales2.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * This is a Thread subclass, so an instance can print only once; a second start throws
 * IllegalThreadStateException.
 */
public class BasePrinter extends Thread {
    public static final String sppUuid = "";
    /**
     * Releases permissionLatch when the USB permission broadcast arrives, whether the user granted
     * or denied access; run then retries openDevice to find out which.
     */
    public final BroadcastReceiver permissionReceiver;
    /**
     * Chunks are sent in list order by run; the constructor adds the first one, which
     * currentBuffer relies on.
     */
    public final ArrayList<PrintChunk> jobs;
    public PrinterListener listener;
    public UsbDeviceConnection usbConnection;
    public SerialDriver usbWriter;
    public final UsbChannel usbCallback;
    public final BluetoothAdapter bluetoothAdapter;
    public BluetoothDevice bluetoothDevice;
    /**
     * When positive, run splits each Bluetooth chunk into writes of at most this many bytes with a
     * pause after each.
     */
    public final int chunkSize;
    /**
     * Count of one, so once released any later await returns at once.
     */
    public final CountDownLatch permissionLatch;
    public final String deviceName;
    public final int fontIndex;
    public final StatusHandler handler;
    public final UsbManager usbManager;
    public UsbDevice usbDevice;
    public final Context context;
    /**
     * Characters per line used by printColumns, printLeftRight and printTitleBlock; subclasses
     * reset it whenever the alignment changes.
     */
    public int columns;
    public int alignment;
    /**
     * Bit 0 decides whether printColumns and printLeftRight end their row with newLine.
     */
    public int lineFeedMode;

    /**
     * 0 means connect by service-record lookup; 1 to 31 selects an explicit RFCOMM channel.
     */
    public int rfcommPort;
    public int usbPort;
    public Dialog progressDialog = null;
    public boolean cutEnabled;
    public int sentCount;

    public interface PrinterListener {
        void statusChanged(BasePrinter printer, int i);
    }

    /**
     * Built with the no-Looper Handler constructor, so messages posted by run on the worker thread
     * are handled on the looper of the thread that constructed the printer, where the listener and
     * dialog calls happen.
     */
    public static final class StatusHandler extends Handler {
        /**
         * The weak reference means a queued message does not keep the printer reachable; a
         * collected printer makes every message a no-op.
         */
        public final WeakReference<BasePrinter> printer;

        public StatusHandler(BasePrinter printer) {
            this.printer = new WeakReference<>(printer);
        }

        @Override
        public final void handleMessage(Message message) {
            BasePrinter basePrinter = this.printer.get();
            // The listener sees every code, including 0, which the dialog ignores.
            if (!(basePrinter == null || basePrinter.listener == null)) {
                basePrinter.listener.statusChanged(basePrinter, message.what);
            }
            if (!(basePrinter == null || basePrinter.progressDialog == null)) {
                try {
                    Context appContext = basePrinter.context;
                    switch (message.what) {
                        // Code 0 and unknown codes leave the dialog unchanged.
                        default:
                            return;
                        // Code 1 follows a successful connect and switches the dialog text to the
                        // printing message.
                        case 1:
                            if (appContext != null) {
                                ((TextView) basePrinter.progressDialog.findViewById(R.id.messageView)).setText(appContext.getString(R.string.printing_ell));
                                return;
                            }
                            return;
                        // Code 2 carries the exception message in obj; a non-String obj skips the
                        // toast, but the dialog still closes.
                        case 2:
                            if ((message.obj instanceof String) && appContext != null) {
                                Toast.makeText(appContext, String.format(appContext.getString(R.string.error_fmt), (String) message.obj), Toast.LENGTH_SHORT).show();
                            }
                            basePrinter.progressDialog.dismiss();
                            basePrinter.progressDialog = null;
                            return;
                        case 3:
                            basePrinter.progressDialog.dismiss();
                            basePrinter.progressDialog = null;
                            return;
                    }
                } catch (Exception e) {
                    // If updating the dialog fails, the reference is dropped so later messages
                    // stop touching it.
                    basePrinter.progressDialog = null;
                }
            }
        }
    }

    /**
     * One block of output plus the delay in milliseconds that run sleeps before sending it.
     */
    public static final class PrintChunk {
        public final ByteArrayOutputStream data = new ByteArrayOutputStream();
        public final int delay;

        public PrintChunk(int initialDelay) {
            this.delay = initialDelay;
        }
    }

    @SuppressLint("NewApi")
    public BasePrinter(Context context, String prefix) throws IOException {
        this.permissionLatch = new CountDownLatch(1);
        this.jobs = new ArrayList<>();
        this.permissionReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if ("com.example.app.printing.USB_PERMISSION".equals(intent.getAction())) {
                    BasePrinter.this.permissionLatch.countDown();
                }
            }
        };
        this.usbCallback = new UsbChannel();
        this.context = context;
        this.rfcommPort = 0;
        // Seed chunk with no delay; every write goes to the newest chunk.
        this.jobs.add(new PrintChunk(0));
        // Read from the session settings key printing.max_bytes; only the Bluetooth path in run
        // uses it.
        this.chunkSize = UserSession.getInstance(context).settings.getInt(1000, "printing.max_bytes");
        SharedPreferences settings = context.getSharedPreferences("Settings", 0);
        String address = settings.getString(prefix + ".address", "");
        // A missing address fails construction, so no instance exists without a target.
        if (ApiClient.isEmpty(address)) {
            throw new IOException(context.getString(R.string.printer_not_set));
        }
        this.fontIndex = settings.getInt(prefix + ".font", 0);
        // "void" leaves both the Bluetooth device and the USB manager null, which run treats as a
        // dry run.
        if ("void".equals(address)) {
            this.deviceName = "void";
            this.bluetoothDevice = null;
            this.bluetoothAdapter = null;
            this.usbManager = null;
        } else if (address.startsWith("usb:")) {
            this.deviceName = null;
            this.bluetoothDevice = null;
            this.bluetoothAdapter = null;
            this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (this.usbManager != null) {
                // Address format: usb:<productId>:<vendorId>
                String[] parts = address.split(":", 3);
                int productId;
                int vendorId = 0;
                // For "usb:1234:5678" this gives productId 1234 and vendorId 5678. Because split
                // stops at three parts, extra colons stay in the vendor part; any parse failure,
                // including a missing part, leaves both ids at 0.
                try {
                    productId = Integer.parseInt(parts[1]);
                    vendorId = Integer.parseInt(parts[2]);
                } catch (Exception e) {
                    productId = 0;
                }
                // Takes the first attached device whose product and vendor ids both match; without
                // a match usbDevice stays null and construction fails below.
                Iterator<UsbDevice> it = this.usbManager.getDeviceList().values().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    UsbDevice device = it.next();
                    if (device.getProductId() == productId && device.getVendorId() == vendorId) {
                        this.usbDevice = device;
                        break;
                    }
                }
                if (this.usbDevice != null) {
                    // The stored port is clamped to 0..31, so 40 becomes 31 and -2 becomes 0.
                    this.usbPort = Math.max(Math.min(settings.getInt(prefix + ".port", 0), 31), 0);
                    try {
                        // The receiver is registered only on this USB path and unregistered in
                        // run's USB cleanup; a registration error is swallowed.
                        IntentFilter intentFilter = new IntentFilter("com.example.app.printing.USB_PERMISSION");
                        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
                        ApiClient.registerReceiverCompat(context, this.permissionReceiver, intentFilter);
                    } catch (Exception e) {
                    }
                } else {
                    throw new IOException(context.getString(R.string.printer_not_found));
                }
            } else {
                throw new IOException(context.getString(R.string.usb_manager_not_found));
            }
        } else {
            this.usbManager = null;
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // The adapter must exist and be switched on before any device lookup is attempted.
            if (this.bluetoothAdapter == null || !this.bluetoothAdapter.isEnabled()) {
                throw new IOException(context.getString(R.string.bluetooth_not_found));
            }
            this.bluetoothDevice = this.bluetoothAdapter.getRemoteDevice(address);
            if (this.bluetoothDevice != null) {
                this.deviceName = this.bluetoothDevice.getName();
                // Same 0..31 clamp as the USB port; 0 keeps service-record lookup in run.
                this.rfcommPort = Math.max(Math.min(settings.getInt(prefix + ".port", 0), 31), 0);
            } else {
                throw new IOException(context.getString(R.string.printer_not_found));
            }
        }
        this.handler = new StatusHandler(this);
        // These are base defaults; VariantPrinter's constructor replaces columns and alignment
        // right after this returns.
        this.columns = 20;
        this.alignment = 1;
        this.lineFeedMode = 1;
    }

    /**
     * Converts text to ISO-8859-1, where characters outside that set become '?', then replaces
     * eight byte values with other single-byte values. Each byte is visited once, so 218 ends as
     * 233 even though 233 is itself remapped to 130. Every replaced value is 128 or above, so
     * ASCII bytes pass unchanged; null gives an empty array.
     */
    public static byte[] encodeForPrinter(String text) throws UnsupportedEncodingException {
        if (text == null)
            return new byte[0];
        byte[] bytes = text.getBytes("ISO-8859-1");
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 turns the signed byte into 0..255, so the comparisons against high
            // values can match.
            int codePoint = bytes[i] & 255;
            if (codePoint == 132 || codePoint == 160) {
                codePoint = 127;
            } else if (codePoint == 209) {
                codePoint = 165;
            } else if (codePoint == 241) {
                codePoint = 164;
            } else if (codePoint == 218) {
                codePoint = 233;
            } else if (codePoint == 250) {
                codePoint = 163;
            } else if (codePoint == 201) {
                codePoint = 144;
            } else if (codePoint == 233) {
                codePoint = 130;
            }
            bytes[i] = (byte) codePoint;
        }
        return bytes;
    }

    /**
     * Reads prefix.address and falls back to the shared "printer" prefix when it is empty, then
     * reads prefix.type. With direct printing enabled, the type string selects a VariantPrinter or
     * ModeWriter mode, and an unknown type gets a plain BasePrinter; otherwise a RemotePrinter
     * receives the type.
     */
    public static BasePrinter createPrinter(Context context, String prefix) throws IOException {
        SharedPreferences settings = context.getSharedPreferences("Settings", 0);
        String address = settings.getString(prefix.concat(".address"), "");
        if (ApiClient.isEmpty(address) && !"printer".equals(address)) {
            settings.getString("printer.address", "");
            prefix = "printer";
        }
        String type = settings.getString(prefix.concat(".type"), "");
        if (UserSession.getInstance(context).usesDirectPrinting()) {
            // ReportPrinter.lineCount is set as a side effect: 1 for that one type and 13 for
            // every other direct-printing type.
            ReportPrinter.lineCount = "BIXOLON_SPPR310".equals(type) ? 1 : 13;
            if ("APEX3".equals(type)) {
                return new VariantPrinter(context, 0, prefix);
            } else if ("EPSONU220".equals(type)) {
                return new VariantPrinter(context, 3, prefix);
            } else if ("".equals(type)) {
                return new ModeWriter(context, 2, prefix);
            } else if ("".equals(type)) {
                return new ModeWriter(context, 0, prefix);
            } else if ("".equals(type)) {
                return new ModeWriter(context, 1, prefix);
            } else if ("EXTECH_S3750THS".equals(type)) {
                return new VariantPrinter(context, 2, prefix);
            } else if ("BIXOLON_SPPR310".equals(type)) {
                return new VariantPrinter(context, 1, prefix);
            } else {
                if ("ZEBRA_ZQ320".equals(type)) {
                    return new ModeWriter(context, 3, prefix);
                }
                return new BasePrinter(context, prefix);
            }
        }
        return new RemotePrinter(context, prefix, type);
    }

    /**
     * Uses the same session switch as createPrinter: direct printing gives ReportPrinter,
     * otherwise ReportRequests.
     */
    public static PrinterBase createDriver(Context context) {
        return UserSession.getInstance(context).usesDirectPrinting() ? new ReportPrinter() : new ReportRequests();
    }

    public final ByteArrayOutputStream currentBuffer() {
        return this.jobs.get(this.jobs.size() - 1).data;
    }

    public void printContent() throws IOException {
    }

    public void setCutEnabled(boolean cut) throws IOException {
        this.cutEnabled = cut;
    }

    public void setAlignment(int align) throws IOException {
        this.alignment = align;
    }

    /**
     * The listener is stored before start, so StatusHandler already has it for the first message.
     */
    public final synchronized void execute(PrinterListener listener) {
        this.listener = listener;
        start();
    }

    /**
     * Goes through writeText one space at a time so a subclass's encoding applies; a count of zero
     * or less writes nothing.
     */
    public final void writeSpaces(int count) throws IOException {
        if (ApiClient.isEmpty(" "))
            return;
        for (int i = 0; i < count; i++)
            writeText(" ");
    }

    /**
     * The base encoding is UTF-8; VariantPrinter replaces it with single-byte encodings. A null
     * text throws NullPointerException here.
     */
    public void writeText(String text) throws IOException {
        currentBuffer().write(text.getBytes("UTF-8"));
    }

    /**
     * Appends bytes with no text encoding, unlike writeText.
     */
    public final void writeRaw(byte[] data) throws IOException {
        this.jobs.get(this.jobs.size() - 1).data.write(data);
    }

    public void newLine() throws IOException {
        writeText("\n");
    }

    /**
     * In a subclass each setAlignment call can change columns, so the half widths are taken after
     * it. With 20 columns each half is 10: the dot row prints nine dots and a space, then ten
     * dots, because printColumns blanks the last cell of a full, non-final column.
     */
    public final void printTitleBlock(String left, String right) throws IOException {
        // Saved so the caller's alignment, and with it the column count, is restored at the end.
        int oldAlignment = alignment;
        setAlignment(3);
        newLine();
        newLine();
        setAlignment(2);
        printColumns(new String[] { "", "" }, new int[] {
                columns >> 1, columns >> 1
        }, new int[] { 0, 0 });
        setAlignment(3);
        StringBuilder separator = new StringBuilder();
        int length = columns >> 1;
        for (int i = 0; i < length; i++) {
            separator.append(".");
        }
        printColumns(new String[] { separator.toString(), separator.toString() }, new int[] {
                length, length
        }, new int[] { 0, 0 });
        printColumns(new String[] { left, right }, new int[] {
                length, length
        }, new int[] { 0, 0 });
        newLine();
        newLine();
        setAlignment(oldAlignment);
    }

    // A column width of 0 makes that column take the width not used by the fixed ones;
    // alignment 2 pads the text on the left, anything else on the right.
    public void printColumns(String[] texts, int[] columnWidth, int[] alignment) throws IOException {
        // Fixed widths are summed and zero widths counted; for widths {10, 0, 8} with 48 columns,
        // the zero column gets 48 - 18 = 30.
        int spacesTotal = 0;
        int numSpacers = 0;
        for (int i = 0; i < columnWidth.length; i++) {
            if (columnWidth[i] == 0) {
                numSpacers++;
            } else {
                spacesTotal += columnWidth[i];
            }
        }
        // Texts drive the loop, so columnWidth and alignment need at least as many entries.
        for (int i = 0; i < texts.length; i++) {
            int length = texts[i] == null ? 0 : texts[i].length();
            int width = columnWidth[i] == 0 ? this.columns - (spacesTotal / numSpacers) : columnWidth[i];
            int renderedWidth = Math.max(width, 0);
            // Text longer than its cell is cut to the cell width; a negative width renders as an
            // empty cell.
            String piece = texts[i] == null ? "" : (length < renderedWidth) ? texts[i] : texts[i].substring(0, renderedWidth);
            // A cell filled exactly, other than the last one, loses its final character to a space
            // so adjacent cells stay apart: "ABCDEFGHIJKL" in width 10 becomes "ABCDEFGHI ".
            if (piece.length() > 0 && piece.length() == renderedWidth && i < texts.length - 1) {
                piece = piece.substring(0, piece.length() - 1) + " ";
            }
            int align = alignment[i];
            // length is the untrimmed text length, so truncated text gets no padding. At width 6,
            // "AB" becomes "AB " and 3 spaces go before it, giving "   AB ".
            if (align == 2) {
                if (length < renderedWidth) {
                    piece = piece + " ";
                    length++;
                }
                if (length < renderedWidth) {
                    writeSpaces(renderedWidth - length);
                }
                writeText(piece);
            } else {
                writeText(piece);
                if (length < renderedWidth) {
                    writeSpaces(renderedWidth - length);
                }
            }
        }
        // Only bit 0 matters; with mode 0 no line feed is emitted.
        if ((lineFeedMode & 1) == 1) {
            newLine();
        }
    }

    /**
     * Places right flush against the end of the line that left ends on, taking that position as
     * left's length modulo columns. With 20 columns, "Total" and "12.50" get 10 spaces between
     * them. After a 25-character left text the position is 5, so an 18-character right text is cut
     * to its first 15 characters.
     */
    public final void printLeftRight(String left, String right) throws IOException {
        int leftLength = ApiClient.isEmpty(left) ? 0 : left.length();
        int rightLength = ApiClient.isEmpty(right) ? 0 : right.length();
        writeText(left);
        int lineRemainder = leftLength % this.columns;
        int rightSpace = this.columns - rightLength;
        if (lineRemainder + rightLength <= this.columns) {
            writeSpaces(rightSpace - lineRemainder);
            writeText(right);
        } else if (rightLength != 0) {
            writeText(right.substring(0, this.columns - lineRemainder));
        }
        if ((lineFeedMode & 1) == 1)
            newLine();
    }

    /**
     * Runs on the caller's thread, so the dialog is created and shown there before the worker
     * starts. Cancelling it interrupts the worker, whose next sleep or latch wait then throws and
     * is reported as code 2. If the dialog cannot be built, printing still goes ahead without it.
     */
    @Override
    public synchronized void start() {
        try {
            Context context = this.context;
            progressDialog = UiUtils.createProgressDialog(context, context.getText(R.string.app_name), this.context.getText(R.string.connecting_to_printer_ell), true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    try {
                        BasePrinter.this.interrupt();
                    } catch (Exception e) {
                    }
                }
            });
            progressDialog.show();
        } catch (Exception e) {
            progressDialog = null;
        }
        super.start();
    }

    /**
     * Picks one of three paths from the constructor's outcome: no Bluetooth device and no USB
     * manager means the "void" address, a Bluetooth device means RFCOMM, and otherwise USB. Each
     * path ends with code 3 on success or with code 2 carrying the exception's message.
     */
    @Override
    @SuppressLint({"NewApi"})
    public final void run() {
        if (this.bluetoothDevice == null && this.usbManager == null) {
            // No real device configured: only report the status sequence.
            try {
                // Posts the same 0, 1, 3 sequence as a real print, 500 ms apart, without sending
                // any bytes.
                this.handler.obtainMessage(0).sendToTarget();
                Thread.sleep(500L);
                this.handler.obtainMessage(1).sendToTarget();
                Thread.sleep(500L);
                this.handler.obtainMessage(3).sendToTarget();
            } catch (Exception e) {
                Message message = this.handler.obtainMessage(2);
                message.obj = e.getMessage();
                message.sendToTarget();
            }
        } else if (this.bluetoothDevice != null) {
            try {
                BluetoothSocket socket;
                // Port 0 looks up the service record by UUID; other ports call the non-public
                // createInsecureRfcommSocket(int) by reflection to open that channel directly.
                if (this.rfcommPort == 0) {
                    socket = this.bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(sppUuid));
                } else {
                    socket = (BluetoothSocket) this.bluetoothDevice.getClass().getMethod("createInsecureRfcommSocket", Integer.TYPE).invoke(this.bluetoothDevice, Integer.valueOf(this.rfcommPort));
                }
                // An ongoing discovery scan slows RFCOMM connections, so it is stopped before
                // connect.
                this.bluetoothAdapter.cancelDiscovery();
                this.handler.obtainMessage(0).sendToTarget();
                socket.connect();
                this.handler.obtainMessage(1).sendToTarget();
                OutputStream outputStream = socket.getOutputStream();
                Iterator<PrintChunk> it = this.jobs.iterator();
                while (it.hasNext()) {
                    PrintChunk job = it.next();
                    // Each chunk's delay is waited out before its bytes go out.
                    Thread.sleep(job.delay);
                    byte[] bytes = job.data.toByteArray();
                    // With chunkSize 1000, a 2500-byte chunk goes out as 1000, 1000 and 500 bytes,
                    // each followed by a 1 s pause, so that chunk takes about 3 s.
                    if (this.chunkSize > 0) {
                        for (int i = 0; i < bytes.length; i += this.chunkSize) {
                            outputStream.write(bytes, i, Math.min(this.chunkSize, bytes.length - i));
                            Thread.sleep(1000L);
                        }
                    } else {
                        outputStream.write(bytes);
                    }
                }
                outputStream.flush();
                // Waits 2 s after flushing before closing the stream and socket, giving the bytes
                // already handed to the socket time to leave.
                Thread.sleep(2000L);
                outputStream.close();
                socket.close();
                this.handler.obtainMessage(3).sendToTarget();
            } catch (Exception e) {
                Message message = this.handler.obtainMessage(2);
                message.obj = e.getMessage();
                message.sendToTarget();
            }
        } else if (this.usbManager != null) {
            try {
                this.handler.obtainMessage(0).sendToTarget();
                // openDevice returns null without permission. The code then requests it, blocks on
                // the latch until the permission broadcast arrives whatever the user chose, and
                // tries once more.
                this.usbConnection = this.usbManager.openDevice(this.usbDevice);
                if (this.usbConnection == null) {
                    this.usbManager.requestPermission(this.usbDevice, PendingIntent.getBroadcast(this.context, 0, new Intent("com.example.app.printing.USB_PERMISSION"), UiUtils.withImmutableFlag(0)));
                    this.permissionLatch.await();
                    this.usbConnection = this.usbManager.openDevice(this.usbDevice);
                }
                if (this.usbConnection == null) {
                    throw new Exception("USB: failed to establish connection to device");
                }
                UsbDevice usbDevice = this.usbDevice;
                UsbDeviceConnection usbDeviceConnection = this.usbConnection;
                UsbChannel usbChannel = this.usbCallback;
                this.usbWriter = new SerialDriver(usbDevice, usbDeviceConnection, usbChannel);
                // Port index and mode must be set before open and configure use them.
                this.usbWriter.portIndex = this.usbPort;
                this.usbWriter.mode = 0;
                this.usbWriter.open();
                this.usbWriter.configure();
                SerialDriver writer = this.usbWriter;
                // getClass on the writer and on its write endpoint throws NullPointerException if
                // either is null, which sends the run to the code 2 path.
                writer.getClass();
                // Sends a class control request on the raw connection with a 5000 ms timeout
                // before any data is written; its return value is not checked.
                writer.connection.controlTransfer(33, 34, 2, 0, null, 0, 5000);
                writer.writeEndpoint.getClass();
                this.handler.obtainMessage(1).sendToTarget();
                Iterator<PrintChunk> it = this.jobs.iterator();
                while (it.hasNext()) {
                    PrintChunk job = it.next();
                    Thread.sleep(job.delay);
                    // USB writes each chunk whole, without the chunkSize splitting or the
                    // per-slice pause used for Bluetooth.
                    this.usbWriter.write(job.data.toByteArray());
                }
                Thread.sleep(250L);
                this.handler.obtainMessage(3).sendToTarget();
            } catch (Exception e) {
                Message message = this.handler.obtainMessage(2);
                message.obj = e.getMessage();
                message.sendToTarget();
            } finally {
                if (this.usbWriter != null) {
                    try {
                        this.usbWriter.connection.close();
                    } catch (Exception e) {
                    }
                    this.usbWriter = null;
                }
                if (this.usbConnection != null) {
                    try {
                        this.usbConnection.close();
                    } catch (Exception e) {
                    }
                    this.usbConnection = null;
                }
                try {
                    this.context.unregisterReceiver(this.permissionReceiver);
                } catch (Exception e) {
                }
            }
        }
    }
}
