/*
 * Turns rows from the local SQLite database into plain-text reports written line by line to a
 * BasePrinter. The reports are sales documents (invoice, order, transfer, return), a customer
 * account statement, a storage stock listing, a payment receipt, a daily treasury report and a
 * route visit report. Each overridden entry point prints a header, runs its queries through
 * ApiClient.database, writes rows with printColumns or printLeftRight, and ends by feeding
 * lineCount blank lines. printInvoiceBody and printRouteClients are static helpers that hold the
 * bulk of the document and route layouts. The receipt column and the treasury sections both take
 * their payment-type labels from paymentTypeCode.
 */
package app.print2;

import app.host.PrinterBase;
import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.invoice.CustomerUtil;
import app.invoice.GeoPoint2;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.print.BasePrinter;

import android.content.Context;
import android.database.Cursor;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Report layouts for the PrinterBase entry points; it keeps no instance state, and every query
 * result is read from cursors that are closed before the method returns.
 */
public final class ReportPrinter extends PrinterBase {

    /**
     * Number of blank lines fed after each report; printImage also feeds half of it (13 / 2 = 6
     * with integer division) on each side of a printContent call between invoice copies, so
     * changing this public static value moves every report's tail and the gap between copies.
     */
    public static int lineCount = 13;

    // -------------------------------------------------------------------------
    // Shared helper
    // -------------------------------------------------------------------------

    public static void printInvoiceBody(int invoiceId, Context context, BasePrinter printer, String extraTopText, String organizationName) throws IOException {
        // Prints one full document body for invoiceId. It writes a type-dependent header, then the
        // detail lines, then totals and footers, with extraTopText centered near the end.
        // paymentDays stays 0 unless the invoice branch reads it, and that alone decides whether
        // the credit footer prints.
        int paymentDays = 0;
        double percentageTax = 0.0;
        // Scans the flag columns tax0_apply to tax19_apply on the invoice and stops at the first
        // applied index whose percentage tax value is positive. For example, tax3_apply = 1 with a
        // taxes row index_ = 3 worth 12.0 gives percentageTax 12.0. The value only feeds the IVA
        // labels, where it is cast to int, so 12.5 prints as "12".
        for (int i = 0; i < 20; i++) {
            // invoiceId is an int, so concatenating it puts only digits into the SQL text.
            String query = "select tax" + i + "_apply from invoices where _id=" + invoiceId;
            if (DatabaseHelper.queryInt(query, null) == 1) {
                String query2 = "select value from taxes where index_=" + i + " and is_percentage=1";
                double taxPrice = DatabaseHelper.queryDouble(query2, null);
                if (taxPrice> 0.0) {
                    percentageTax = taxPrice;
                    break;
                }
            }
        }
        // The test is an exact comparison with 0.0, so it also catches a match whose stored value
        // was zero, which the loop skips because it needs a value above 0.0.
        if (percentageTax == 0.0) {
            // No applied percentage tax found: use the first percentage tax
            percentageTax = DatabaseHelper.queryDouble("select value from taxes where is_percentage=1 order by index_ limit 1", null);
        }
        // Alignment 2 is used here for the document title; the branches switch to 3 before writing
        // the body lines.
        printer.setAlignment(2);
        // These totals and footer strings are declared without a value, so every branch below,
        // including the no-row cases, must assign all of them or the code does not compile.
        double subtotal2;
        double taxesAmount;
        double total;
        double discountP;
        double otherCharges;
        String officePrintBottom;
        String officePrintCreditBottom;
        String customerCode;
        // Type codes as handled below: 3 is a transfer, 6 and 31 are returns, and anything else
        // follows the invoice/order layout, where only 1 is titled FACTURA.
        int invoiceType = DatabaseHelper.queryInt("select type from invoices where _id=?", new String[]{String.valueOf(invoiceId)});
        // The transfer query inner-joins both the origin and the destination storage, so a
        // transfer whose storage codes are missing from storages returns no row and prints no
        // header lines.
        if (invoiceType == 3) {
            // Transfer
            Cursor transferCursor = ApiClient.database.rawQuery("select a.*,d.code as user_code,d.name as user_name,d.device_mark,d.device_number from invoices a " +
                            "inner join storages b on b.code=a.org_storage_code " +
                            "inner join storages c on c.code=a.dest_storage_code " +
                            "left join users d on d.code=a.user_code " +
                            "where a._id=?",
                    new String[]{ String.valueOf(invoiceId)}
            );
            // The cursor is closed in finally so that an IOException from the printer does not
            // leave it open.
            try {
            if (transferCursor.moveToNext()) {
                // create_date is stored as an integer timestamp and turned into a Date by
                // ApiClient.dateFromTimestamp, then printed with the shared time format only.
                Date invoiceDate = ApiClient.dateFromTimestamp(transferCursor.getInt(transferCursor.getColumnIndex("create_date")));
                printer.writeText("TRANSFERENCIA");
                printer.newLine();
                printer.setAlignment(3);
                printer.writeText("Agente: " + transferCursor.getString(transferCursor.getColumnIndex("user_code")) + " " + transferCursor.getString(transferCursor.getColumnIndex("user_name")));
                printer.newLine();
                printer.writeText("Marca: " + transferCursor.getString(transferCursor.getColumnIndex("device_mark")) + " Serie: " + transferCursor.getString(transferCursor.getColumnIndex("device_number")));
                printer.newLine();
                printer.writeText("Documento: " + transferCursor.getString(transferCursor.getColumnIndex("code")));
                printer.newLine();
                printer.writeText("Origen: " + transferCursor.getString(transferCursor.getColumnIndex("org_storage_code")));
                printer.newLine();
                printer.writeText("Destino: " + transferCursor.getString(transferCursor.getColumnIndex("dest_storage_code")));
                printer.newLine();
                printer.writeText("Ciudad: " + UserSession.getInstance(context).branch + " Hora: " + ApiClient.timeFormat.format(invoiceDate));
                printer.newLine();
                printer.newLine();
                transferCursor.getString(transferCursor.getColumnIndex("dest_storage_code"));
            }
            } finally {
                transferCursor.close();
            }
            // Transfers print no money totals, so every figure is zeroed. The empty customerCode
            // skips the monthly customer note, the empty footers print nothing, and paymentDays
            // stays 0, so the credit text is skipped.
            printer.printContent();
            subtotal2 = 0.0;
            taxesAmount = 0.0;
            total = 0.0;
            discountP = 0.0;
            otherCharges = 0.0;
            officePrintBottom = "";
            officePrintCreditBottom = "";
            customerCode = "";
        }
        else if (invoiceType == 6 || invoiceType == 31) {
            // Return
            Cursor returnCursor = ApiClient.database.rawQuery("select a.*,c.code as user_code,c.name as user_name,c.device_mark,c.device_number from invoices a " +
                            "inner join storages b on b.code=a.dest_storage_code " +
                            "left join users c on c.code=a.user_code " +
                            "where a._id=?",
                    new String[]{ String.valueOf(invoiceId)}
            );
            try {
            // A return with no matching row, for example one whose destination storage is missing,
            // keeps zero totals, and the totals block still prints with zeros.
            if (returnCursor.moveToNext()) {
                Date invoiceDate = ApiClient.dateFromTimestamp(returnCursor.getInt(returnCursor.getColumnIndex("create_date")));
                printer.writeText("DEVOLUCION");
                printer.newLine();
                printer.setAlignment(3);
                printer.writeText("Agente: " + returnCursor.getString(returnCursor.getColumnIndex("user_code")) + " " + returnCursor.getString(returnCursor.getColumnIndex("user_name")));
                printer.newLine();
                printer.writeText("Marca: " + returnCursor.getString(returnCursor.getColumnIndex("device_mark")) + " Serie: " + returnCursor.getString(returnCursor.getColumnIndex("device_number")));
                printer.newLine();
                printer.writeText("Documento: " + returnCursor.getString(returnCursor.getColumnIndex("code")));
                printer.newLine();
                printer.writeText("Destino: " + returnCursor.getString(returnCursor.getColumnIndex("dest_storage_code")));
                printer.newLine();
                printer.writeText("Ciudad: " + UserSession.getInstance(context).branch + " Hora: " + ApiClient.timeFormat.format(invoiceDate));
                printer.newLine();
                printer.newLine();
                // For returns the subtotal, taxes, total, discount and other charges come straight
                // from the invoice row; the detail loop below only rebuilds the gross and the tax
                // bases.
                subtotal2 = returnCursor.getDouble(returnCursor.getColumnIndex("subtotal"));
                taxesAmount = returnCursor.getDouble(returnCursor.getColumnIndex("taxes"));
                total = returnCursor.getDouble(returnCursor.getColumnIndex("total"));
                discountP = returnCursor.getDouble(returnCursor.getColumnIndex("discount_p"));
                otherCharges = returnCursor.getDouble(returnCursor.getColumnIndex("other_charges"));
            }
            else {
                subtotal2 = 0.0;
                taxesAmount = 0.0;
                total = 0.0;
                discountP = 0.0;
                otherCharges = 0.0;
            }
            } finally {
                returnCursor.close();
            }
            // Returns never set a customer code or footers here, so the monthly note and office
            // footers do not print for them.
            printer.printContent();
            officePrintBottom = "";
            officePrintCreditBottom = "";
            customerCode = "";
        }
        else {
            // Invoice or order
            String invoiceQuery = "select a.code as invoice_code,a.*,b." + UserSession.getInstance(context).settings.getCustomerNameColumn() + " as customer_name,b.identity_ as customer_identity,c.*, " +
                    "d.description as storage_description,e.name as user_name,e.device_mark,e.device_number,g.days as payment_days, " +
                    "f.name as office_name,f.print_top as office_print_top,f.print_bottom as office_print_bottom,f.print_credit_bottom as office_print_credit_bottom,f.extra_data as office_extra_data " +
                    "from invoices a " +
                    "inner join customers b on b.code=a.customer_code " +
                    "inner join customer_addresses c on c.code=a.customer_address_code and c.customer_code=a.customer_code " +
                    "left join storages d on d.code=a.org_storage_code " +
                    "inner join payment_methods g on g.code=a.payment_method_code " +
                    "left join users e on e.code=a.user_code " +
                    "left join offices f on f.code=coalesce(c.office_code, b.office_code, e.office_code) " +
                    "where a._id=?";
            // The customer name column comes from settings, so the SQL changes with configuration.
            // The office is the first non-null of the address office, the customer office and the
            // user office. The inner joins on customers, addresses and payment methods mean a
            // missing row in any of them yields no result, and the else branch then zeroes
            // everything.
            Cursor invoiceCursor = ApiClient.database.rawQuery(invoiceQuery, new String[]{ String.valueOf(invoiceId)});
            try {
            if (invoiceCursor.moveToNext()) {
                // Read before the header so it can be printed after the comment line as the order
                // seller marker.
                String orderUserCode = invoiceCursor.getString(invoiceCursor.getColumnIndex("order_user_code"));
                Date invoiceDate = ApiClient.dateFromTimestamp(invoiceCursor.getInt(invoiceCursor.getColumnIndex("create_date")));
                // payment_days comes from the joined payment method, and a value above 0 later
                // prints the office credit footer with %days% replaced.
                paymentDays = invoiceCursor.getInt(invoiceCursor.getColumnIndex("payment_days"));
                // Only type 1 is titled FACTURA; any other type reaching this branch, such as 2,
                // is titled PEDIDO.
                printer.writeText(invoiceType == 1 ? "FACTURA" : "PEDIDO");
                printer.newLine();
                String officeName = invoiceCursor.getString(invoiceCursor.getColumnIndex("office_name"));
                // stringExtra is reused in turn for the office top text, the concept, the customer
                // name and the phone, so each use must read it right after assigning it.
                String stringExtra = invoiceCursor.getString(invoiceCursor.getColumnIndex("office_print_top"));
                officePrintBottom = invoiceCursor.getString(invoiceCursor.getColumnIndex("office_print_bottom"));
                officePrintCreditBottom = invoiceCursor.getString(invoiceCursor.getColumnIndex("office_print_credit_bottom"));
                if (!ApiClient.isEmpty(officeName)) {
                    printer.writeText(officeName);
                    printer.newLine();
                }
                printer.setAlignment(3);
                // The office top text is fenced by printContent calls on both sides so it stands
                // apart from the name above and the agent line below.
                if (!ApiClient.isEmpty(stringExtra)) {
                    printer.printContent();
                    printer.writeText(stringExtra);
                    printer.newLine();
                    printer.printContent();
                }
                // customerCode is kept for the monthly customer note at the end of the body; a
                // non-empty value here is what enables that note.
                customerCode = invoiceCursor.getString(invoiceCursor.getColumnIndex("customer_code"));
                printer.writeText("Agente: " + invoiceCursor.getString(invoiceCursor.getColumnIndex("user_code")) + " " + invoiceCursor.getString(invoiceCursor.getColumnIndex("user_name")));
                printer.newLine();
                printer.writeText("Marca: " + invoiceCursor.getString(invoiceCursor.getColumnIndex("device_mark")) + " Serie: " + invoiceCursor.getString(invoiceCursor.getColumnIndex("device_number")));
                printer.newLine();
                printer.writeText("Documento: " + invoiceCursor.getString(invoiceCursor.getColumnIndex("invoice_code")));
                printer.newLine();
                stringExtra = invoiceCursor.getString(invoiceCursor.getColumnIndex("concept"));
                printer.writeText("Concepto: " + stringExtra + " D.Pago: " + String.valueOf(paymentDays) + " Fecha: " + ApiClient.dateFormat.format(invoiceDate));
                printer.newLine();
                printer.writeText("C.Cli: " + customerCode + " " + invoiceCursor.getString(invoiceCursor.getColumnIndex("customer_identity")));
                printer.newLine();
                stringExtra = invoiceCursor.getString(invoiceCursor.getColumnIndex("customer_name"));
                printer.writeText("Nombre: " + stringExtra);
                printer.newLine();
                // formatAddress receives the cursor positioned on the current row, whose c.*
                // columns hold the customer address fields.
                String customerAddress = CustomerUtil.formatAddress(context, invoiceCursor);
                printer.writeText("Direccion: " + customerAddress);
                printer.newLine();
                stringExtra = invoiceCursor.getString(invoiceCursor.getColumnIndex("phone"));
                // Phone, comment and order seller lines print only when their values are not
                // empty, so the header length varies per document.
                if (!ApiClient.isEmpty(stringExtra)) {
                    printer.writeText("Telefono: " + stringExtra);
                    printer.newLine();
                }
                printer.writeText("Ciudad: " + UserSession.getInstance(context).branch + " Hora: " + ApiClient.timeFormat.format(invoiceDate));
                printer.newLine();
                String invoiceComment = invoiceCursor.getString(invoiceCursor.getColumnIndex("comment"));
                if (!ApiClient.isEmpty(invoiceComment)) {
                    printer.writeText("Comentario: " + invoiceComment);
                    printer.newLine();
                }
                if (!ApiClient.isEmpty(orderUserCode)) {
                    printer.writeText("* VENDEDOR DE PEDIDO *: " + orderUserCode);
                    printer.newLine();
                }
                // The totals printed later are read from this invoice row rather than summed from
                // the details.
                subtotal2 = invoiceCursor.getDouble(invoiceCursor.getColumnIndex("subtotal"));
                taxesAmount = invoiceCursor.getDouble(invoiceCursor.getColumnIndex("taxes"));
                total = invoiceCursor.getDouble(invoiceCursor.getColumnIndex("total"));
                discountP = invoiceCursor.getDouble(invoiceCursor.getColumnIndex("discount_p"));
                otherCharges = invoiceCursor.getDouble(invoiceCursor.getColumnIndex("other_charges"));
            }
            else {
                subtotal2 = 0.0;
                taxesAmount = 0.0;
                total = 0.0;
                discountP = 0.0;
                otherCharges = 0.0;
                customerCode = "";
                officePrintBottom = "";
                officePrintCreditBottom = "";
            }
            } finally {
                invoiceCursor.close();
            }
            printer.printContent();
        }
        boolean newArticlesOnly;
        // True only for transfers; it both turns on the new-article marker below and suppresses
        // the whole totals block.
        if ((invoiceType == 3)) {
            newArticlesOnly = true;
        }
        else {
            newArticlesOnly = false;
        }
        // Transfers mark new articles with "*N*"
        ArrayList<String> newArticleCodes;
        if (newArticlesOnly) {
            newArticleCodes = new ArrayList<String>();
            // Codes of new articles are the p1 values of data_extras1 rows with type 101. The
            // detail loop looks each article up with indexOf, a linear scan per detail line.
            Cursor invoiceNewArticlesCursor = ApiClient.database.rawQuery("select p1 from data_extras1 where type=101", null);
            while (invoiceNewArticlesCursor.moveToNext()) {
                newArticleCodes.add(invoiceNewArticlesCursor.getString(0));
            }
            invoiceNewArticlesCursor.close();
        } else {
            newArticleCodes = null;
        }
        // One weight per column: quantity, description, unit price, line total and the extra
        // marker column. The description gets weight 0, as the flexible columns do in the other
        // layouts.
        int[] detailsWeights = {6, 0, 10, 10, 7};
        if ((invoiceType == 6 || invoiceType == 31)) {
            detailsWeights[4] = 7;
        }
        // The fifth header is "Devol." with alignment 2 only for returns; for other types it is
        // empty with alignment 0, so the marker column carries no heading.
        printer.printColumns(new String[]{"Cant.", "Descripcion", "P. Unit.", "Total", (invoiceType == 6 || invoiceType == 31) ? "Devol." : ""}, detailsWeights, new int[]{2, 0, 2, 2, (invoiceType == 6 || invoiceType == 31) ? 2 : 0});
        // The sort column is read per organization, for example "invoice.A1.print_sort_column"
        // when organizationName is "A1", and defaults to description. It is appended after "b.",
        // so it must name a column of articles.
        String orderBy = UserSession.getInstance(context).settings.getString("invoice." + organizationName + ".print_sort_column", "description");
        // Only lines with positive quantity are listed. Articles are left-joined, so a detail
        // whose article is missing still prints with a null description.
        String invoiceDetailsQuery = "select a.*,b.description from invoice_details a left join articles b on b.code=a.article_code where invoice_id=? and quantity>0.0 order by b." + orderBy;
        Cursor invoiceDetailsCursor = ApiClient.database.rawQuery(invoiceDetailsQuery, new String[]{String.valueOf(invoiceId)});
        printer.printContent();
        printer.newLine();
        printer.setAlignment(3);
        // articlesTotal sums the per-line discount amounts, articlesGross sums quantity times
        // price, and taxBase and nonTaxBase split the detail subtotals by whether the line has
        // taxes.
        double articlesTotal = 0.0;
        double articlesGross = 0.0;
        double taxBase = 0.0;
        double nonTaxBase = 0.0;
        try {
        while (invoiceDetailsCursor.moveToNext()) {
            String articleDescription = invoiceDetailsCursor.getString(invoiceDetailsCursor.getColumnIndex("description"));
            if (newArticleCodes != null) {
                String articleCode = invoiceDetailsCursor.getString(invoiceDetailsCursor.getColumnIndex("article_code"));
                // Only transfers build newArticleCodes, so the "*N*" prefix appears only on their
                // lines.
                if (newArticleCodes.indexOf(articleCode) != -1) {
                    articleDescription = "*N*" + articleDescription;
                }
            }
            double quantity = invoiceDetailsCursor.getDouble(invoiceDetailsCursor.getColumnIndex("quantity"));
            double price = invoiceDetailsCursor.getDouble(invoiceDetailsCursor.getColumnIndex("price"));
            double detailSubtotal2 = invoiceDetailsCursor.getDouble(invoiceDetailsCursor.getColumnIndex("subtotal"));
            double detailTaxes = invoiceDetailsCursor.getDouble(invoiceDetailsCursor.getColumnIndex("taxes"));
            double detailDiscountP = invoiceDetailsCursor.getDouble(invoiceDetailsCursor.getColumnIndex("discount_p"));
            double discount = invoiceDetailsCursor.getDouble(invoiceDetailsCursor.getColumnIndex("discount"));
            articlesTotal += discount;
            // The gross value ignores discounts: 3 units at 2.50 give 7.50, added to articlesGross
            // whatever discount_p is.
            double value = quantity* price;
            articlesGross += value;
            String strExtraTax;
            // A taxed line gets the "I" marker unless it is fully discounted, yet its subtotal
            // goes into taxBase in either case; untaxed lines go into nonTaxBase with no marker.
            if (detailTaxes> 0.0) {
                if (detailDiscountP< 100.0) {
                    strExtraTax = "I";
                }
                else {
                    strExtraTax = "";
                }
                taxBase += detailSubtotal2;
            } else {
                strExtraTax = "";
                nonTaxBase += detailSubtotal2;
            }
            // A full discount appends "P" and a partial one appends the percentage with two
            // decimals. For example, a taxed line with 15 percent discount shows "I15.00";
            // Locale.ENGLISH keeps the decimal point a dot.
            if (detailDiscountP == 100.0) {
                strExtraTax += "P";
            }
            else if (detailDiscountP> 0.0) {
                strExtraTax += String.format(Locale.ENGLISH, "%.2f", detailDiscountP);
            }
            // For returns the marker is replaced by the share left after the discount, so 20
            // percent discount shows percentFormat of 80.0 and the I/P markers are dropped.
            if ((invoiceType == 6 || invoiceType == 31)) {
                strExtraTax = ApiClient.percentFormat.format(100.0 - detailDiscountP);
            }
            printer.printColumns(new String[] {
                            ApiClient.quantityFormat.format(quantity),
                            articleDescription,
                            ApiClient.currencyFormat.format(price),
                            ApiClient.currencyFormat.format(value),
                            strExtraTax
                    },
                    detailsWeights,
                    new int[]{2, 0, 2, 2, (invoiceType == 6 || invoiceType == 31) ? 2 : 0}
            );
        }
        } finally {
            invoiceDetailsCursor.close();
        }
        // Transfers skip the totals block entirely.
        if (!newArticlesOnly) {
            if ((invoiceType == 6 || invoiceType == 31)) {
                printer.setAlignment(1);
                printer.printContent();
                printer.printLeftRight("Total Bruto", ApiClient.currencyFormat.format(articlesGross));
                // The non-recoverable amount is the discount share of the net plus the promotional
                // discounts. With gross 100, promotions 10 and discountP 5: (100 - 10) * 0.05 + 10
                // = 14.5.
                printer.printLeftRight("Not recovarable", ApiClient.currencyFormat.format((articlesGross - articlesTotal)* 0.01 * discountP + articlesTotal));
                // Both tax bases are scaled by the header discount. A taxBase of 80 with discountP
                // 5 prints 80 * 0.95 = 76.
                printer.printLeftRight(((int)percentageTax)+"% Base IVA", ApiClient.currencyFormat.format((taxBase * (1-0.01* discountP))));
                printer.printLeftRight("0% Base IVA", ApiClient.currencyFormat.format((nonTaxBase * (1-0.01* discountP))));
                // Subtotal, other charges, IVA and total are the stored invoice values, so they
                // can differ from what the detail lines add up to.
                printer.printLeftRight("Subtotal", ApiClient.currencyFormat.format(subtotal2));
                printer.printLeftRight("Otros", ApiClient.currencyFormat.format(otherCharges));
                printer.printLeftRight(((int)percentageTax)+"% IVA", ApiClient.currencyFormat.format(taxesAmount));
                printer.printContent();
                printer.printLeftRight("Devolucion Total", ApiClient.currencyFormat.format(total));
                printer.setAlignment(3);
                printer.printContent();
            }
            else {
                printer.setAlignment(1);
                printer.printContent();
                printer.printLeftRight("Total Bruto", ApiClient.currencyFormat.format(articlesGross));
                // Dcto. Promoc. is the sum of the per-line discount column gathered in the detail
                // loop.
                printer.printLeftRight("Dcto. Promoc.", ApiClient.currencyFormat.format(articlesTotal));
                // The header discount applies to gross minus promotions. With gross 100,
                // promotions 10 and discountP 5 it prints 4.5, labelled with discountP in currency
                // format, for example "5.00% Desc.".
                printer.printLeftRight(ApiClient.currencyFormat.format(discountP)+"% Desc.", ApiClient.currencyFormat.format((articlesGross-articlesTotal)* 0.01 * discountP));
                printer.printLeftRight(((int)percentageTax)+"% Base IVA", ApiClient.currencyFormat.format(taxBase * (1-0.01* discountP)));
                printer.printLeftRight("0% Base IVA", ApiClient.currencyFormat.format(nonTaxBase * (1-0.01* discountP)));
                printer.printLeftRight("Subtotal", ApiClient.currencyFormat.format(subtotal2));
                printer.printLeftRight("Otros", ApiClient.currencyFormat.format(otherCharges));
                printer.printLeftRight(((int)percentageTax)+"% IVA", ApiClient.currencyFormat.format(taxesAmount));
                printer.printContent();
                printer.printLeftRight("Total a Pagar", ApiClient.currencyFormat.format(total));
                printer.setAlignment(3);
                printer.printContent();
            }
        }
        // Only the invoice branch sets paymentDays, so transfers and returns never print the
        // credit text. An empty credit template still produces an empty line and a printContent
        // call.
        if (paymentDays > 0) {
            String creditText;
            // %days% and %branch% are the only placeholders filled here; with 30 payment days,
            // "%days%" becomes "30".
            creditText = (ApiClient.isEmpty(officePrintCreditBottom) ? "" : officePrintCreditBottom).replaceAll("%days%", String.valueOf(paymentDays));
            creditText = creditText.replaceAll("%branch%", UserSession.getInstance(context).branch);
            printer.writeText(creditText);
            printer.newLine();
            printer.printContent();
        }
        // The office bottom text prints only for type 1, even though orders also read it.
        if ((invoiceType == 1) && !ApiClient.isEmpty(officePrintBottom)) {
            printer.writeText(officePrintBottom);
            printer.newLine();
            printer.printContent();
        }
        // Transfers get no signature block; every other type ends with the two signature titles.
        if ((invoiceType != 3)) {
            printer.printTitleBlock("Entregue Conforme","Recibi Conforme");
        }
        // printImage passes a copy label or the reprint notice here. It is centered by hand, for
        // example 48 columns and 30 characters give (48 - 30) >> 1 = 9 leading spaces. Text longer
        // than the line gives a negative count to writeSpaces.
        if (!ApiClient.isEmpty(extraTopText)) {
            printer.setAlignment(2);
            printer.newLine();
            int printerColumns = printer.columns;
            int space = (printerColumns - extraTopText.length()) >> 1;
            printer.writeSpaces(space);
            printer.writeText(extraTopText);
        }
        // A non-empty customer code is only set when the invoice branch found its row, so the
        // monthly note appears only on invoices and orders.
        if (!ApiClient.isEmpty(customerCode)) {
            Calendar calendarInstance = Calendar.getInstance();
            String userCode = UserSession.getInstance(context).userCode;
            // Calendar.get(1) is YEAR and get(2) is the zero-based MONTH, which is why months + 1
            // is bound to i2, so March is stored as 3.
            int year = calendarInstance.get(1);
            int months = calendarInstance.get(2);
            // Stored totals of this customer for the current month
            GeoPoint2 twoValues =  DatabaseHelper.queryDoublePair("select f1,f3 from data_extras1 where type=? and user_code=? and p1=? and i1=? and i2=?",
                    new String[]{"103", userCode, customerCode, String.valueOf(year), String.valueOf(months+ 1)});
            // Adds today's sales to the stored monthly figures. It sums invoices of types 1 and 2
            // with status 2, 4 or 10 created since the start of today, with the first column added
            // into latitude and the second into longitude. Stored 500 and 560 plus today's 100 and
            // 112 print as 600 and 672.
            GeoPoint2 balanceMonthCustomerCalc =  DatabaseHelper.queryDoublePair("select sum(subtotal2),sum(total) from invoices where create_date>=? and user_code=? and customer_code=? and status in (2,4,10) and type in (1,2)",
                    new String[]{String.valueOf(ApiClient.toEpochSeconds(ApiClient.startOfDay(new Date()))), userCode, customerCode});
            twoValues.latitude += balanceMonthCustomerCalc.latitude;
            twoValues.longitude += balanceMonthCustomerCalc.longitude;
            // The note template comes from the CUSTOMER_SALES_NOTE setting and fills %customer%,
            // %user%, %month% (month name in the default locale), %year%, %subtotal% and %total%;
            // an empty setting prints nothing.
            String monthCustomerNote = UserSession.getInstance(context).settings.getString("CUSTOMER_SALES_NOTE", "");
            if (!ApiClient.isEmpty(monthCustomerNote)) {
                monthCustomerNote = monthCustomerNote.replaceAll("%customer%", customerCode);
                monthCustomerNote = monthCustomerNote.replaceAll("%user%", userCode);
                monthCustomerNote = monthCustomerNote.replaceAll("%month%", new SimpleDateFormat("MMMM",Locale.getDefault()).format(calendarInstance.getTime()));
                monthCustomerNote = monthCustomerNote.replaceAll("%year%",String.valueOf(year));
                monthCustomerNote = monthCustomerNote.replaceAll("%subtotal%", ApiClient.groupedNumberFormat.format(twoValues.latitude));
                monthCustomerNote = monthCustomerNote.replaceAll("%total%",ApiClient.groupedNumberFormat.format(twoValues.longitude));
                printer.setAlignment(3);
                printer.newLine();
                printer.newLine();
                printer.newLine();
                printer.printContent();
                printer.writeText(monthCustomerNote);
                printer.newLine();
                printer.printContent();
            }
        }
        // Three blank lines close every body, so the copies printed by printImage are separated
        // even before its extra feed.
        printer.newLine();
        printer.newLine();
        printer.newLine();
    }

    // -------------------------------------------------------------------------
    // Shared helper for route printing
    // -------------------------------------------------------------------------

    public static int printRouteClients(String routeCode, int week, int day, Context context, BasePrinter printer, boolean visited) throws IOException {
        // Prints the heading, the agent, route and date lines, then one row per route customer in
        // sequence order, filtered by whether a visit is recorded. It returns the number of rows
        // printed so printBitmap can add the two lists.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        int totalClients = 0;
        printer.setAlignment(2);
        printer.writeText("EMPRESA DEMO S.A.");
        printer.setAlignment(1);
        printer.newLine();
        printer.writeText(visited ? "Reporte de Cliente VISITADOS" : "Reporte de Cliente NO VISITADOS");
        printer.setAlignment(3);
        printer.newLine();
        printer.printContent();
        printer.newLine();
        String routeQuery = "select a.*,b.name as user_name from routes a inner join users b on b.code=a.user_code where a.code=?";
        // Routes inner-join users, so a route whose user is missing prints no agent or date lines,
        // but the customer listing below still runs.
        Cursor routeCursor = ApiClient.database.rawQuery(routeQuery, new String[]{routeCode});
        try {
        if (routeCursor.moveToNext()) {
            printer.writeText("Agente: " + routeCursor.getString(routeCursor.getColumnIndex("user_name")) + " " + routeCursor.getString(routeCursor.getColumnIndex("user_code")));
            printer.newLine();
            // weekdayName maps the route day number to a label printed after the number.
            printer.writeText("Ruta: " + routeCode + " Semana: " + String.valueOf(week) + " Dia: " + String.valueOf(day) + " " + ApiClient.weekdayName(day));
            printer.newLine();
            printer.writeText("Fecha: " + dateFormat.format(new Date()) + " Hora: " + ApiClient.timeFormat.format(new Date()));
            printer.newLine();
        }
        } finally {
            routeCursor.close();
        }
        int[] widths = {10, 14, 0};
        int[] alignments = {0, 0, 0};
        printer.printContent();
        printer.newLine();
        printer.printColumns(new String[]{"Cod. Cliente", "Direccion", "Nombre Cliente"}, widths, alignments);
        printer.newLine();
        printer.printContent();
        // The status filter is attached to the inner join condition, which for an inner join has
        // the same effect as a WHERE filter: only route details with status 1 are listed.
        String detailQuery = "select a.*,b." + UserSession.getInstance(context).settings.getCustomerNameColumn() + " as customer_name,c.* from route_details a" +
                " inner join customers b on b.code=a.customer_code" +
                " inner join customer_addresses c on c.code=a.customer_address_code and c.customer_code=a.customer_code" +
                " and a.status=1";
        // Visited customers come from an inner join on the visits, matched by customer, address,
        // week and day; several visit rows for one stop repeat that customer and raise the count.
        if (visited) {
            detailQuery = detailQuery + " inner join route_detail_visits d on d.customer_code=a.customer_code and d.customer_address_code=a.customer_address_code and d.week=a.week and d.day=a.day";
        }
        String detailQuery2 = detailQuery + " where a.route_code=? and a.week=? and a.day=?";
        // Not-visited customers are those with no visit row for the same customer, address, week
        // and day.
        if (!visited) {
            detailQuery2 = detailQuery2 + " and not exists(select d._id from route_detail_visits d where d.customer_code=a.customer_code and d.customer_address_code=a.customer_address_code and d.week=a.week and d.day=a.day)";
        }
        String detailQuery3 = detailQuery2 + " order by a.sequence";
        Cursor detailCursor = ApiClient.database.rawQuery(detailQuery3, new String[]{ routeCode, String.valueOf(week), String.valueOf(day)});
        try {
        while (detailCursor.moveToNext()) {
            // Counted per printed row, so the returned total matches the lines on paper.
            totalClients++;
            printer.printColumns(new String[]{detailCursor.getString(detailCursor.getColumnIndex("customer_code")), detailCursor.getString(detailCursor.getColumnIndex("customer_address_code")), detailCursor.getString(detailCursor.getColumnIndex("customer_name"))}, widths, alignments);
        }
        } finally {
            detailCursor.close();
        }
        printer.printContent();
        printer.writeText((visited ? "Total de clientes SI Visitados: " : "Total de clientes NO Visitados: ") + totalClients);
        printer.newLine();
        printer.printContent();
        return totalClients;
    }

    // Customer account statement
    @Override
    public final void printText(String customerCode, Context context, BasePrinter printer) throws IOException {
        // Prints the account statement for one customer: a header, the customer block, then each
        // open debit document with its due date and balance.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        printer.setAlignment(2);
        printer.writeText("ESTADO DE CUENTA");
        printer.newLine();
        printer.writeText("EMPRESA DEMO S.A.");
        printer.newLine();
        printer.printContent();

        printer.setAlignment(3);
        String customerCurrencyCode = "";
        String customerQuery = "select a.*,b.code as user_code,b.name as user_name,c.description as currency_description from customers a " +
                "inner join users b on b.code=a.user_code " +
                "left join currencies c on c.code=a.currency_code " +
                "where a.code=?";
        // Customers inner-join users, so a customer without a matching user prints no header lines
        // and the currency label stays empty.
        Cursor customerCursor = ApiClient.database.rawQuery(customerQuery, new String[]{customerCode});
        try {
        if (customerCursor.moveToNext()) {
            printer.writeText("Fecha: " + dateFormat.format(new Date()) + " Hora: " + ApiClient.timeFormat.format(new Date()));
            printer.newLine();
            printer.writeText("Agente: " + customerCursor.getString(customerCursor.getColumnIndex("user_name")) + " " + customerCursor.getString(customerCursor.getColumnIndex("user_code")));
            printer.newLine();
            printer.writeText("C.Cli: " + customerCursor.getString(customerCursor.getColumnIndex("code")) + " RUC: " + customerCursor.getString(customerCursor.getColumnIndex("identity_")));
            printer.newLine();
            // The name column is chosen by settings and read directly from the a.* columns of
            // customers.
            printer.writeText("Nombre: " + customerCursor.getString(customerCursor.getColumnIndex(UserSession.getInstance(context).settings.getCustomerNameColumn())));
            printer.newLine();
            customerCurrencyCode = customerCursor.getString(customerCursor.getColumnIndex("currency_description"));
        }
        } finally {
            customerCursor.close();
        }

        // Width 0 goes to the document number column; the balance column is the only one with
        // alignment 2.
        int[] widths = {0, 4, 12, 7, 12};
        int[] alignments = {0, 0, 0, 0, 2};
        printer.printContent();
        printer.printColumns(new String[]{"Numero Documento", "Act", "Fec. Venc.", "Moneda", "Saldo"}, widths, alignments);
        printer.printContent();
        printer.writeText("Moneda: " + customerCurrencyCode);
        printer.newLine();

        // Only type 0 debits with a balance above 0.001 are listed, oldest first, which leaves out
        // rounding remainders.
        String debitQuery = "select * from balance_debit where type=0 and customer_code=? and balance>0.001 order by create_date";
        Cursor debitCursor = ApiClient.database.rawQuery(debitQuery, new String[]{customerCode});
        try {
        while (debitCursor.moveToNext()) {
            // expire_date is an integer timestamp converted by dateFromTimestamp and shown as
            // dd/MM/yyyy.
            String expireDateText = dateFormat.format(ApiClient.dateFromTimestamp(debitCursor.getInt(debitCursor.getColumnIndex("expire_date"))));
            String documentBalance = ApiClient.currencyFormat.format(debitCursor.getDouble(debitCursor.getColumnIndex("balance")));
            printer.printColumns(new String[]{
                    debitCursor.getString(debitCursor.getColumnIndex("code")),
                    "+",
                    expireDateText,
                    debitCursor.getString(debitCursor.getColumnIndex("currency_code")),
                    documentBalance
            }, widths, alignments);
        }
        } finally {
            debitCursor.close();
        }
        printer.printContent();
        printer.writeText("Fin del Reporte");
        printer.newLine();
        printer.printContent();
        // The trailing lineCount feed is shared by all report methods.
        for (int j = 0; j < lineCount; j++) {
            printer.newLine();
        }
    }

    // Stock balance of a storage
    @Override
    public final void printQrCode(String storageCode, Context context, BasePrinter printer) throws IOException {
        // Prints the stock of one storage: a header with the storage code and description, then
        // each article with positive available stock, followed by an article count.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        printer.setAlignment(2);
        printer.writeText("SALDO DE PRODUCTOS");
        printer.newLine();
        printer.writeText("EMPRESA DEMO S.A");
        printer.setAlignment(3);
        printer.newLine();
        printer.printContent();
        printer.writeText("Fecha: " + dateFormat.format(new Date()) + " Hora: " + ApiClient.timeFormat.format(new Date()));
        printer.newLine();
        // queryNamedValue returns the code and description as an OptionItem, whose code and label
        // fields fill the storage line.
        OptionItem storageOption = DatabaseHelper.queryNamedValue("select code,description from storages where code=?", new String[]{storageCode});
        printer.writeText("Bodega: " + storageOption.code + " Nombre: " + storageOption.label);
        printer.newLine();
        int[] widths = {8, 0, 6, 6};
        int[] alignments = {0, 0, 2, 0};
        printer.printContent();
        printer.printColumns(new String[]{"Artic.", "Descripcion", "Exist.", "Present."}, widths, alignments);
        printer.printContent();
        // Sort order comes from the general.articles_sort_column setting, default description, and
        // is appended after "b.", so it must name a column of articles.
        String sortColumn = UserSession.getInstance(context).settings.getString("general.articles_sort_column", "description");
        String inventoryQuery = "select b.code,b.description,b.pres_code,a.stock-coalesce(a.reserved,0) as stock from inventory a " +
                "inner join articles b on b.code=a.article_code where a.storage_code=? and a.stock-coalesce(a.reserved,0)>0.0 " +
                "order by b." + sortColumn;
        // Available stock is stock minus reserved, with a null reserved counted as 0; stock 10
        // with 3 reserved lists 7, and rows at 0 or below are left out.
        Cursor inventoryCursor = ApiClient.database.rawQuery(inventoryQuery, new String[]{storageCode});
        int articleCount = 0;
        try {
        while (inventoryCursor.moveToNext()) {
            printer.printColumns(new String[]{
                    inventoryCursor.getString(inventoryCursor.getColumnIndex("code")),
                    inventoryCursor.getString(inventoryCursor.getColumnIndex("description")),
                    inventoryCursor.getString(inventoryCursor.getColumnIndex("stock")),
                    inventoryCursor.getString(inventoryCursor.getColumnIndex("pres_code"))
            }, widths, alignments);
            // Counts printed rows for the closing "Total articulos" line.
            articleCount++;
        }
        } finally {
            inventoryCursor.close();
        }
        printer.printContent();
        printer.writeText("Total articulos: " + articleCount);
        for (int k = 0; k < lineCount; k++) {
            printer.newLine();
        }
    }

    // Invoice, order, transfer or return document
    @Override
    public final void printImage(int invoiceId, Context context, BasePrinter printer) throws IOException {
        // Reads the document type, print_date and sequence_code first; sequence_code is passed on
        // as the organization name that selects the per-organization settings keys.
        String invoiceOrganizationName = "";
        int invoiceType = 0;
        int invoicePrintDate = 0;
        Cursor invoiceMetaCursor = ApiClient.database.rawQuery("select type,print_date,sequence_code from invoices where _id=?", new String[]{String.valueOf(invoiceId)});
        if (invoiceMetaCursor.moveToNext()) {
            invoiceType = invoiceMetaCursor.getInt(0);
            invoicePrintDate = invoiceMetaCursor.getInt(1);
            invoiceOrganizationName = invoiceMetaCursor.getString(2);
        }
        invoiceMetaCursor.close();
        // Unprinted invoices print every configured copy
        if ((invoiceType == 1) && invoicePrintDate == 0) {
            // The copy count is read for this organization's key; a count of 0 or less skips the
            // loop and only the final feed is printed.
            int printCopies = UserSession.getInstance(context).settings.getInt(1, "invoice." + invoiceOrganizationName + ".print_copies");
            for (int i = 1; i<= printCopies; i++) {
                // Each copy has its own label key, print_copy_1 to print_copy_n; with two copies
                // the keys are ...print_copy_1 and ...print_copy_2, and the label is printed
                // centered near the end of that body.
                String printCopyText = UserSession.getInstance(context).settings.getString("invoice." + invoiceOrganizationName + ".print_copy_" + i, "");
                printInvoiceBody(invoiceId, context, printer, printCopyText, invoiceOrganizationName);
                // The gap between copies is lineCount / 2 newlines, printContent, then lineCount /
                // 2 more (6 each with 13). No gap follows the last copy because the final feed
                // below covers it.
                if (i < printCopies) {
                    for (int j = 0; j < lineCount / 2; j++) {
                        printer.newLine();
                    }
                    printer.printContent();
                    for (int j = 0; j < lineCount / 2; j++) {
                        printer.newLine();
                    }
                }
            }
        } else {
            // Reprinted invoices carry the "DOCUMENTO SIN VALOR TRIBUTARIO" notice, and other
            // document types get no label.
            String printCopyText2 = (invoiceType == 1) ? "DOCUMENTO SIN VALOR TRIBUTARIO" : "";
            printInvoiceBody(invoiceId, context, printer, printCopyText2, invoiceOrganizationName);
        }
        printer.setAlignment(3);
        for (int k = 0; k < lineCount; k++) {
            printer.newLine();
        }
    }

    // Payment receipt
    @Override
    public final void printRaw(String paymentCode, Context context, BasePrinter printer) throws IOException {
        // Prints a payment receipt: the office and customer header from the payment record, then
        // one row per invoice the payment was applied to, and the total collected.
        printer.setAlignment(2);
        printer.writeText("RECIBO DE COBRO");
        printer.newLine();
        printer.writeText("EMPRESA DEMO S.A.");
        printer.newLine();
        printer.printContent();
        printer.setAlignment(3);

        String paymentTypeLabel = "?";
        String customerCurrencyCode = "";
        String officeAddress = "";
        String paymentQuery = "select a.doc,a.type,a.create_date,a.expire_date,a.currency_code,b.code as customer_code,b." + UserSession.getInstance(context).settings.getCustomerNameColumn() + " as customer_name," +
                "b.identity_ as customer_identity,c.name as user_name,c.code as user_code,d.ruc as office_ruc," +
                "d.address as office_address from balance_debit a inner join customers b on b.code=a.customer_code " +
                "inner join users c on c.code=b.user_code left join offices d on d.code=b.office_code where a.code=?";
        // The payment is a balance_debit row found by code; the office comes from the customer's
        // office_code through a left join, so missing office data prints as null text.
        Cursor paymentCursor = ApiClient.database.rawQuery(paymentQuery, new String[]{paymentCode});
        try {
        if (paymentCursor.moveToNext()) {
            int paymentCreateDate = paymentCursor.getInt(paymentCursor.getColumnIndex("create_date"));
            int paymentExpireDate = paymentCursor.getInt(paymentCursor.getColumnIndex("expire_date"));
            Date paymentDate = ApiClient.dateFromTimestamp(paymentCursor.getInt(paymentCursor.getColumnIndex("create_date")));
            customerCurrencyCode = paymentCursor.getString(paymentCursor.getColumnIndex("currency_code"));
            // The label is computed once from the payment's own type and dates, and every detail
            // row repeats it in the FP column.
            paymentTypeLabel = paymentTypeCode(paymentCursor.getInt(paymentCursor.getColumnIndex("type")), paymentCreateDate, paymentExpireDate);
            // Takes the first address row found for the customer, with no ordering, and formats it
            // for the Direccion line.
            Cursor addressCursor = ApiClient.database.rawQuery("select * from customer_addresses where customer_code=? limit 1", new String[]{paymentCursor.getString(paymentCursor.getColumnIndex("customer_code"))});
            if (addressCursor.moveToNext()) {
                officeAddress = CustomerUtil.formatAddress(context, addressCursor);
            }
            addressCursor.close();
            printer.writeText("RUC: " + paymentCursor.getString(paymentCursor.getColumnIndex("office_ruc")));
            printer.newLine();
            printer.writeText("Sucursal: " + paymentCursor.getString(paymentCursor.getColumnIndex("office_address")));
            printer.newLine();
            printer.writeText("Agente: " + paymentCursor.getString(paymentCursor.getColumnIndex("user_name")) + " " + paymentCursor.getString(paymentCursor.getColumnIndex("user_code")));
            printer.newLine();
            printer.writeText("C.Cli: " + paymentCursor.getString(paymentCursor.getColumnIndex("customer_code")) + " RUC: " + paymentCursor.getString(paymentCursor.getColumnIndex("customer_identity")));
            printer.newLine();
            printer.writeText("Nombre: " + paymentCursor.getString(paymentCursor.getColumnIndex("customer_name")));
            printer.newLine();
            printer.writeText("Direccion: " + officeAddress);
            printer.newLine();
            printer.writeText("Ciudad: " + UserSession.getInstance(context).branch + " Fecha: " + ApiClient.dateFormat.format(paymentDate) + " Hora: " + ApiClient.timeFormat.format(paymentDate));
            printer.newLine();
            printer.writeText("Documento: " + paymentCursor.getString(paymentCursor.getColumnIndex("doc")));
            printer.newLine();
        }
        } finally {
            paymentCursor.close();
        }

        // Width 0 goes to the document column; only the value column has alignment 2.
        int[] widths = {5, 0, 5, 12, 12};
        int[] alignments = {0, 0, 0, 0, 2};
        printer.printContent();
        printer.printColumns(new String[]{"Sec.", "Documento", "FP", "Fec. Venc.", "Valor"}, widths, alignments);
        printer.printContent();

        double totalPaid = 0;
        // Row numbers start at 1 and rise per applied invoice, giving the Sec. column.
        int lineNumber = 1;
        // Each balance_debit_payments row links this payment to one invoice in balance_debit,
        // which supplies the invoice code and due date, ordered by the invoice's creation date and
        // code.
        String paymentDetailsQuery = "select a.amount,b.code,b.expire_date from balance_debit_payments a inner join balance_debit b on b.code=a.invoice_code where " +
                "a.payment_code=? order by b.create_date,b.code";
        Cursor paymentDetailsCursor = ApiClient.database.rawQuery(paymentDetailsQuery, new String[]{paymentCode});
        try {
        while (paymentDetailsCursor.moveToNext()) {
            String dueDateText = ApiClient.dateFormat.format(ApiClient.dateFromTimestamp(paymentDetailsCursor.getInt(paymentDetailsCursor.getColumnIndex("expire_date"))));
            String invoiceCode = paymentDetailsCursor.getString(paymentDetailsCursor.getColumnIndex("code"));
            double amount = paymentDetailsCursor.getDouble(paymentDetailsCursor.getColumnIndex("amount"));
            printer.printColumns(new String[]{
                    String.valueOf(lineNumber),
                    invoiceCode,
                    paymentTypeLabel,
                    dueDateText,
                    ApiClient.currencyFormat.format(amount)
            }, widths, alignments);
            // totalPaid is a plain sum of the applied amounts and is printed after the customer
            // currency code.
            totalPaid += amount;
            lineNumber++;
        }
        } finally {
            paymentDetailsCursor.close();
        }

        printer.printContent();
        printer.writeText("Total cobro: " + customerCurrencyCode + " " + ApiClient.currencyFormat.format(totalPaid));
        printer.newLine();
        printer.printContent();
        printer.printTitleBlock("Entregue Conforme","Recibi Conforme");
        for (int j = 0; j < lineCount; j++) {
            printer.newLine();
        }
    }

    /**
     * Maps a payment type to its two-letter label: 1 is EF, 2 is DF when expireDate is after
     * createDate and CH otherwise, 3 is RT, 5 is TR, 6 is DP, 0 is empty and anything else is "?".
     * A type 2 created at 1000 and due at 2000 gives DF; with both at 1000 it gives CH. The DF
     * test must stay before the plain type 2 test.
     */
    public static String paymentTypeCode(int type, int createDate, int expireDate) {
        if ((type == 1)) {
            return "EF";
        }
        if ((type == 2) && (expireDate> createDate)) {
            return "DF";
        }
        if ((type == 2)) {
            return "CH";
        }
        if ((type == 3)) {
            return "RT";
        }
        if ((type == 5)) {
            return "TR";
        }
        if ((type == 6)) {
            return "DP";
        }
        return (type == 0) ? "" : "?";
    }

    /**
     * Prints one treasury section from a query that must return invoice_code, amount, type,
     * currency_code, customer_code, create_date and expire_date. The title and headings are
     * printed lazily on the first row, so a query with no rows prints nothing at all.
     */
    public static void printPaymentSection(String title, String query, String[] queryArgs, BasePrinter printer) throws IOException {
        int[] widths = {0, 4, 10, 4, 15};
        int[] alignments = {0, 0, 2, 0, 0};
        // The caller's query and arguments are run as given; printBarcode passes the user code,
        // start date and payment type.
        Cursor paymentSectionCursor = ApiClient.database.rawQuery(query, queryArgs);
        double totalAmount = 0;
        boolean hasRows = false;
        try {
        while (paymentSectionCursor.moveToNext()) {
            if (!hasRows) {
                hasRows = true;
                printer.newLine();
                printer.newLine();
                printer.setAlignment(1);
                printer.writeText(title);
                printer.newLine();
                printer.setAlignment(3);
                printer.printColumns(new String[]{"Documento", "Mon.", "Valor", "FP.", "Cliente"}, widths, alignments);
                printer.printContent();
            }
            int createDate = paymentSectionCursor.getInt(paymentSectionCursor.getColumnIndex("create_date"));
            int expireDate = paymentSectionCursor.getInt(paymentSectionCursor.getColumnIndex("expire_date"));
            String invoiceCode = paymentSectionCursor.getString(paymentSectionCursor.getColumnIndex("invoice_code"));
            String currencyCode = paymentSectionCursor.getString(paymentSectionCursor.getColumnIndex("currency_code"));
            double amount = paymentSectionCursor.getDouble(paymentSectionCursor.getColumnIndex("amount"));
            String customerCode = paymentSectionCursor.getString(paymentSectionCursor.getColumnIndex("customer_code"));
            // Type, creation and due dates of each row go through paymentTypeCode, so deferred
            // checks show DF and same-day checks CH.
            String paymentTypeCode = paymentTypeCode(paymentSectionCursor.getInt(paymentSectionCursor.getColumnIndex("type")), createDate, expireDate);
            printer.printColumns(new String[]{
                    invoiceCode,
                    currencyCode,
                    ApiClient.currencyFormat.format(amount),
                    paymentTypeCode,
                    customerCode
            }, widths, alignments);
            totalAmount += amount;
        }
        } finally {
            paymentSectionCursor.close();
        }
        // The separator depends on a positive total while the TOTAL row depends on having rows.
        // Rows summing to 0 print TOTAL with no separator above it.
        if (totalAmount > 0) {
            printer.printContent();
        }
        if (hasRows) {
            printer.printColumns(new String[]{"TOTAL", "-", ApiClient.currencyFormat.format(totalAmount), "", ""}, widths, alignments);
        }
    }

    // Treasury report, definitive closing when finalClose is set
    @Override
    public final void printBarcode(String organizationName, int week, int day, int startDate, boolean finalClose, Context context, BasePrinter printer) throws IOException {
        // Prints the treasury report for the current user from startDate onward. It shows the
        // payment sections by type, the overdue portfolio, per week and day visit figures, a day
        // summary and per-sequence transaction counts, with signatures only on a final close.
        printer.setAlignment(2);
        if (finalClose) {
            printer.writeText("CIERRE DIARIO DE TESORERIA");
            printer.newLine();
            // Cutting is enabled only around the "CIERRE DEFINITIVO" line and disabled right
            // after, so the rest of the report prints with cutting off.
            printer.setCutEnabled(true);
            printer.writeText("CIERRE DEFINITIVO");
            printer.newLine();
            printer.setCutEnabled(false);
        } else {
            printer.writeText("INFORMATIVO DE TESORERIA");
            printer.newLine();
        }
        printer.writeText("EMPRESA DEMO S.A.");
        printer.newLine();
        printer.printContent();

        Date date = new Date();
        // startDate is an integer timestamp; it bounds every query below and is printed as the
        // closing date and start time.
        String closeDate = ApiClient.dateFormat.format(ApiClient.dateFromTimestamp(startDate));
        UserSession userSession = UserSession.getInstance(context);
        printer.setAlignment(3);
        printer.writeText("FECHA ACTUAL: " + ApiClient.dateFormat.format(date) + " Hora: " + ApiClient.timeFormat.format(date));
        printer.newLine();
        printer.writeText("FECHA CIERRE: " + closeDate + " HORA INICIO: " +  ApiClient.timeFormat.format(ApiClient.dateFromTimestamp(startDate)));
        printer.newLine();
        printer.writeText("AGENTE: " +  userSession.userCode + " " + userSession.userName);
        printer.newLine();
        String userCode =  userSession.userCode;
        // Six payment sections follow, one per type: 1 cash, 2 split by whether expire_date is
        // after create_date, 3, 5 and 6. Each joins the applied amounts to the invoice (b) for
        // currency and customer and to the payment (c) for type, dates and user.
        printPaymentSection("COBROS EN EFECTIVO", "select a.invoice_code,a.amount,c.type,b.currency_code,b.customer_code,c.create_date,c.expire_date " +
                "from balance_debit_payments a " +
                "inner join balance_debit b on b.code=a.invoice_code " +
                "inner join balance_debit c on c.code=a.payment_code where " +
                "c.user_code=? and c.create_date>=? and c.type=? order by c.create_date,b.code", new String[]{ userCode, String.valueOf(startDate), String.valueOf(1)}, printer);

        printPaymentSection("CHEQUES A LA FECHA", "select a.invoice_code,a.amount,c.type,b.currency_code,b.customer_code,c.create_date,c.expire_date " +
                "from balance_debit_payments a " +
                "inner join balance_debit b on b.code=a.invoice_code " +
                "inner join balance_debit c on c.code=a.payment_code where " +
                "c.user_code=? and c.create_date>=? and c.type=? and c.expire_date<=c.create_date order by c.create_date,b.code", new String[]{userCode, String.valueOf(startDate), String.valueOf(2)}, printer);

        printPaymentSection("CHEQUES DIFERIDOS", "select a.invoice_code,a.amount,c.type,b.currency_code,b.customer_code,c.create_date,c.expire_date " +
                "from balance_debit_payments a " +
                "inner join balance_debit b on b.code=a.invoice_code " +
                "inner join balance_debit c on c.code=a.payment_code where " +
                "c.user_code=? and c.create_date>=? and c.type=? and c.expire_date>c.create_date order by c.create_date,b.code", new String[]{userCode, String.valueOf(startDate), String.valueOf(2)},printer);

        printPaymentSection("RETENCIONES", "select a.invoice_code,a.amount,c.type,b.currency_code,b.customer_code,c.create_date,c.expire_date " +
                "from balance_debit_payments a " +
                "inner join balance_debit b on b.code=a.invoice_code " +
                "inner join balance_debit c on c.code=a.payment_code where " +
                "c.user_code=? and c.create_date>=? and c.type=? order by c.create_date,b.code", new String[]{userCode, String.valueOf(startDate), String.valueOf(3)},printer);

        printPaymentSection("TRANSFERENCIAS", "select a.invoice_code,a.amount,c.type,b.currency_code,b.customer_code,c.create_date,c.expire_date " +
                "from balance_debit_payments a " +
                "inner join balance_debit b on b.code=a.invoice_code " +
                "inner join balance_debit c on c.code=a.payment_code where " +
                "c.user_code=? and c.create_date>=? and c.type=? order by c.create_date,b.code", new String[]{userCode, String.valueOf(startDate), String.valueOf(5)},printer);

        printPaymentSection("DEPOSITOS", "select a.invoice_code,a.amount,c.type,b.currency_code,b.customer_code,c.create_date,c.expire_date " +
                "from balance_debit_payments a " +
                "inner join balance_debit b on b.code=a.invoice_code " +
                "inner join balance_debit c on c.code=a.payment_code where " +
                "c.user_code=? and c.create_date>=? and c.type=? order by c.create_date,b.code", new String[]{userCode, String.valueOf(startDate), String.valueOf(6)},printer);

        // Unpaid type 0 debits created since startDate, listed by remaining balance; create_date
        // and expire_date are selected as 0, so paymentTypeCode(0, 0, 0) leaves the FP column
        // empty.
        printPaymentSection("CREDITOS FACTURA", "select a.code as invoice_code,a.balance as amount,a.type,a.currency_code,a.customer_code,0 as create_date,0 as expire_date " +
                "from balance_debit a " +
                "where a.user_code=? and a.create_date>=? and a.type=? and a.balance>0.005 order by a.create_date,a.code", new String[]{userCode, String.valueOf(startDate), "0" },printer);

        // Sums every balance above 0.005 for the user with no date or type filter, which is
        // printed as the day's overdue portfolio.
        String expiredAccountQuery = "select sum(balance) from balance_debit where user_code=? and balance>0.005";
        double totalExpired = DatabaseHelper.queryDouble(expiredAccountQuery, new String[]{userCode});
        // The same widths and alignments as printPaymentSection, so these rows line up with its
        // columns.
        int[] widths = {0, 4, 10, 4, 15};
        int[] alignments = {0, 0, 2, 0, 0};

        printer.newLine();
        printer.newLine();
        printer.newLine();
        printer.newLine();
        printer.printContent();
        printer.setAlignment(1);
        printer.writeText("CARTERA VENCIDA AL DIA");
        printer.newLine();
        printer.printContent();
        printer.setAlignment(3);
        printer.printColumns(new String[]{"TOTAL", "USD", ApiClient.currencyFormat.format(totalExpired), "", ""}, widths, alignments);
        printer.printContent();
        printer.setAlignment(3);

        // One block per distinct week and day that has visits recorded since startDate.
        String routeDetailQuery = "select distinct week,day from route_detail_visits where date>=?";
        Cursor routeDetailCursor = ApiClient.database.rawQuery(routeDetailQuery, new String[]{String.valueOf(startDate)});
        try {
        while (routeDetailCursor.moveToNext()) {
            String debitAmountQuery;
            int organizationWeek = routeDetailCursor.getInt(0);
            int organizationDay = routeDetailCursor.getInt(1);
            // Only the week and day passed in by the caller count as in sequence; every other pair
            // is labelled as out of sequence.
            boolean inorganizationSequence = (organizationWeek == week) && (organizationDay == day);
            double totalOrganizationPaymentsAmount = 0.0;
            if (inorganizationSequence) {
                // Current week and day: overdue balance
                debitAmountQuery = "select sum(balance) from balance_debit where user_code=? and type=? and expire_date<=?";
                // totalExpired is reused: in sequence it becomes the sum of type 0 balances due on
                // or before startDate, and out of sequence it is set to 0, so each block shows one
                // of the two figures.
                totalExpired = DatabaseHelper.queryDouble(debitAmountQuery, new String[]{ userCode, "0", String.valueOf(startDate)});
            } else {
                // Other week or day: payments collected out of sequence
                debitAmountQuery = "select sum(amount) from user_history where user_code=? and action=? and date>? and week=? and day=?";
                // Out-of-sequence blocks show payments logged in user_history with action
                // "payment" after startDate for that week and day.
                totalOrganizationPaymentsAmount = DatabaseHelper.queryDouble(debitAmountQuery, new String[]{ userCode, "payment", String.valueOf(startDate), String.valueOf(organizationWeek), String.valueOf(organizationDay)});
                totalExpired = 0.0;
            }
            String sequenceLabel = "Semana " + String.valueOf(organizationWeek) + " Dia " + String.valueOf(organizationDay) + " " + ApiClient.weekdayName(organizationDay) + (inorganizationSequence ? "" : " Roptura de sequencia");
            printer.printLeftRight(sequenceLabel, closeDate);
            printer.printColumns(new String[]{"CARTERA VENCIDA", "USD", ApiClient.currencyFormat.format(totalExpired), "", ""}, widths, alignments);
            printer.printColumns(new String[]{"COBRANZAS OTRA SECUENCIA", "USD", ApiClient.currencyFormat.format(totalOrganizationPaymentsAmount), "", ""}, widths, alignments);
            printer.newLine();
        }
        } finally {
            routeDetailCursor.close();
        }
        printer.newLine();
        printer.printContent();
        printer.setAlignment(1);
        printer.writeText("RESUMEN DEL DIA");
        printer.newLine();
        printer.setAlignment(3);
        printer.printColumns(new String[]{"Documento", "Mon.", "Valor", "", ""}, widths, alignments);
        printer.printContent();
        // The summary document code comes from the "Settings" shared preferences key
        // route.payment.doc, with "?" when unset.
        printer.printColumns(new String[]{context.getSharedPreferences("Settings", 0).getString("route.payment.doc", "?"), "USD", "", "", ""}, widths, alignments);
        printer.newLine();
        String paymentAmountQuery = "select sum(a.amount) from balance_debit_payments a " +
                "inner join balance_debit b on b.code=a.invoice_code " +
                "inner join balance_debit c on c.code=a.payment_code where c.user_code=? and c.create_date>=? and (c.type=? or (c.type=? and c.expire_date<=c.create_date))";
        // Cash adds type 1 payments and type 2 payments due on or before their creation date, the
        // same rows as the first two sections.
        double paymentsCash = DatabaseHelper.queryDouble(paymentAmountQuery, new String[]{ userCode, String.valueOf(startDate), String.valueOf(1), String.valueOf(2)});
        String paymentTransactionsAmountQuery = "select sum(a.amount) from balance_debit_payments a " +
                "inner join balance_debit b on b.code=a.invoice_code " +
                "inner join balance_debit c on c.code=a.payment_code where c.user_code=? and c.create_date>=? and c.type=?" +
                " and c.expire_date>c.create_date";
        // Deferred checks are type 2 payments due after their creation date, the rows of the
        // CHEQUES DIFERIDOS section.
        double totalNextDaysAmount = DatabaseHelper.queryDouble(paymentTransactionsAmountQuery, new String[]{ userCode, String.valueOf(startDate), String.valueOf(2)});
        String paymentTransactionsAmountQuery2 = "select sum(a.amount) from balance_debit_payments a " +
                "inner join balance_debit b on b.code=a.invoice_code " +
                "inner join balance_debit c on c.code=a.payment_code where c.user_code=? and c.create_date>=? and c.type in (?,?,?,?)";
        // Types 3, 5, 6 and 7 are summed together here, although type 7 has no section of its own
        // above.
        double totalUsersTransaction = DatabaseHelper.queryDouble(paymentTransactionsAmountQuery2, new String[]{ userCode, String.valueOf(startDate), String.valueOf(3), String.valueOf(5), String.valueOf(6), String.valueOf(7)});

        String debitBalancesAmountQuery = "select sum(balance) from balance_debit where user_code=? and create_date>=? and type=? and balance>0.005";
        // Equals the total of the CREDITOS FACTURA section: type 0 debits since startDate with a
        // balance above 0.005.
        double totalBalance = DatabaseHelper.queryDouble(debitBalancesAmountQuery, new String[]{ userCode, String.valueOf(startDate), "0"});

        String debitBalancesAmountQuery2 = "select sum(amount) from balance_debit where user_code=? and create_date>=? and type=?";
        // Sums the amount column of every type 0 debit since startDate, whatever its remaining
        // balance.
        double totalPayments = DatabaseHelper.queryDouble(debitBalancesAmountQuery2, new String[]{ userCode, String.valueOf(startDate), "0"});

        printer.printColumns(new String[]{"COBROS EFECTIVO", "USD", ApiClient.currencyFormat.format(paymentsCash), "", ""}, widths, alignments);
        printer.printColumns(new String[]{"PAGOS DIFERIDO", "USD", ApiClient.currencyFormat.format(totalNextDaysAmount), "", ""}, widths, alignments);
        printer.printColumns(new String[]{"RETEN/TRANS/DEPOS/TARJETAS", "USD", ApiClient.currencyFormat.format(totalUsersTransaction), "", ""}, widths, alignments);
        printer.printColumns(new String[]{"CREDITO FACTURAS", "USD", ApiClient.currencyFormat.format(totalBalance), "", ""}, widths, alignments);
        printer.printColumns(new String[]{"FACTURAS", "USD", ApiClient.currencyFormat.format(totalPayments), "", ""}, widths, alignments);
        printer.newLine();
        printer.newLine();
        printer.printContent();
        printer.setAlignment(1);
        printer.writeText("RESUMEN DE TRANSACCIONES");
        printer.newLine();
        printer.setAlignment(3);
        // Width 0 goes to the sequence label; the four count columns are right-aligned with width
        // 8.
        int[] widths2 = {0, 8, 8, 8, 8};
        int[] alignments2 = {0, 2, 2, 2, 2};
        printer.printColumns(new String[]{"Sequencia", "Valor", "Doc.", "Trans.", "No Trans."}, widths2, alignments2);
        printer.printContent();
        // Each row of the user's sequence gives an object code and its current value, ordered by
        // object.
        String userHistoryQuery = "select a.object,a.value from sequences a inner join users b on b.sequence_code=a.code where b.code=? order by a.object";
        Cursor userHistoryCursor = ApiClient.database.rawQuery(userHistoryQuery, new String[]{ userCode });
        try {
        int userHistoryAmount;
        int pendingPostedAmount;
        while (userHistoryCursor.moveToNext()) {
            userHistoryAmount = 0;
            pendingPostedAmount = 0;
            String userHistoryObject = userHistoryCursor.getString(0);
            int userHistoryObjectId = userHistoryCursor.getInt(1);
            // The description is the activity whose origin and code, concatenated, equal the
            // object code.
            String userHistoryObjectCode = DatabaseHelper.queryString("select description from activities where (origin || code)=?", new String[]{ userHistoryObject});
            // Four object codes get counts: INVFA counts type 1 invoices, VENPMD type 2, VENPBV
            // type 3, and TESRP counts non-type-0 balance_debit rows. Positive _id rows count as
            // Trans. and negative _id rows as No Trans., with Doc. as their sum; 5 positive and 2
            // negative print 7, 5 and 2. Other objects print zeros.
            if ("INVFA".equals(userHistoryObject)) {
                String invoiceActionQuery = "select count(_id) from invoices where user_code=? and create_date>=? and type=? and _id>0";
                String[] invoiceActionQueryArgs = new String[]{ userCode, String.valueOf(startDate), String.valueOf(1) };
                pendingPostedAmount = DatabaseHelper.queryInt(invoiceActionQuery, invoiceActionQueryArgs);
                String invoiceActionQuery2 = "select count(_id) from invoices where user_code=? and create_date>=? and type=? and _id<0";
                userHistoryAmount = DatabaseHelper.queryInt(invoiceActionQuery2, invoiceActionQueryArgs);
            }
            else if ("VENPMD".equals(userHistoryObject)) {
                String salesCreditQuery = "select count(_id) from invoices where user_code=? and create_date>=? and type=? and _id>0";
                String[] salesCreditQueryArgs = new String[]{ userCode, String.valueOf(startDate), String.valueOf(2) };
                pendingPostedAmount = DatabaseHelper.queryInt(salesCreditQuery, salesCreditQueryArgs);
                String salesCreditQuery2 = "select count(_id) from invoices where user_code=? and create_date>=? and type=? and _id<0";
                userHistoryAmount = DatabaseHelper.queryInt(salesCreditQuery2, salesCreditQueryArgs);
            }
            else if ("VENPBV".equals(userHistoryObject)) {
                String salesConsignQuery = "select count(_id) from invoices where user_code=? and create_date>=? and type=? and _id>0";
                String[] salesConsignQueryArgs = new String[]{ userCode, String.valueOf(startDate), String.valueOf(3) };
                pendingPostedAmount = DatabaseHelper.queryInt(salesConsignQuery, salesConsignQueryArgs);
                String salesConsignQuery2 = "select count(_id) from invoices where user_code=? and create_date>=? and type=? and _id<0";
                userHistoryAmount = DatabaseHelper.queryInt(salesConsignQuery2, salesConsignQueryArgs);
            }
            else if ("TESRP".equals(userHistoryObject)) {
                String transactionsQuery = "select count(_id) from balance_debit where user_code=? and create_date>=? and type!=? and _id>0";
                String[] transactionsQueryArgs = new String[]{ userCode, String.valueOf(startDate), "0" };
                pendingPostedAmount = DatabaseHelper.queryInt(transactionsQuery, transactionsQueryArgs);
                String transactionsQuery2 = "select count(_id) from balance_debit where user_code=? and create_date>=? and type!=? and _id<0";
                userHistoryAmount = DatabaseHelper.queryInt(transactionsQuery2, transactionsQueryArgs);
            }
            printer.printColumns(new String[]{
                    userHistoryObject + " " + userHistoryObjectCode,
                    String.valueOf(userHistoryObjectId),
                    String.valueOf(pendingPostedAmount + userHistoryAmount),
                    String.valueOf(pendingPostedAmount),
                    String.valueOf(userHistoryAmount)
            }, widths2, alignments2);
        }
        } finally {
            userHistoryCursor.close();
        }
        // Only the final close adds the seller and treasury signature block.
        if (finalClose) {
            printer.printTitleBlock("Vendedor","Tesoreria");
        }
        for (int k = 0; k < lineCount; k++) {
            printer.newLine();
        }
    }

    @Override
    public final void printTwoColumns(String left, String right, BasePrinter printer) {
        // Not used
    }

    /**
     * The lineCount parameter hides the static field of the same name inside this method.
     */
    @Override
    public final void feedPaper(int lineCount, BasePrinter printer) {
        // Not used
    }

    // Route report: visited and not visited customers
    @Override
    public final void printBitmap(String routeCode, int week, int day, Context context, BasePrinter printer) throws IOException {
        // The visited list prints first and the not-visited list second, each with its own full
        // header; their returned counts are added for the route total.
        int visited = printRouteClients(routeCode, week, day, context, printer, true);
        int notVisited = printRouteClients(routeCode, week, day, context, printer, false);

        printer.newLine();
        // The route total is the sum of the two printed counts, so a customer repeated by several
        // visit rows is counted each time.
        printer.writeText("Total de clientes RUTA: " + String.valueOf(visited + notVisited));
        printer.newLine();
        printer.printContent();

        // The trailing feed after the route report, as in the other report methods.
        for (int j = 0; j < lineCount; j++) {
            printer.newLine();
        }

    }

}
