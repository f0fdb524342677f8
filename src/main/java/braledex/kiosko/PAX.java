/*
 * Connects a WebView page to a PAX payment terminal through the POSLink library. The page calls
 * send with a command type and a JSON string. send builds the matching manage, report, batch or
 * payment request, runs it, and posts the outcome back to the page as gw_pax_event on the
 * WebView's thread. Connection settings are kept in the static comm field, which only an INIT
 * command creates and all later commands reuse. Receipt printing goes through print, which lays
 * out the text and an optional signature drawn by draw, snapshots the layout as a bitmap and hands
 * it to the built-in printer; save stores signature data from approved payments.
 */
package braledex.kiosko;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.eclipsesource.json.JsonObject;
import com.pax.poslink.BatchRequest;
import com.pax.poslink.BatchResponse;
import com.pax.poslink.CommSetting;
import com.pax.poslink.LogSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ReportRequest;
import com.pax.poslink.ReportResponse;
import com.pax.poslink.peripheries.POSLinkPrinter;
import com.pax.poslink.peripheries.ProcessResult;

import java.io.File;
import java.io.FileOutputStream;

public class PAX {

    Context context;
    WebView view;

    PAX(Context context, WebView view) {
        this.context = context;
        this.view = view;
    }

    /**
     * Shared by every instance and every call; null until the first INIT, then replaced on each
     * INIT.
     */
    static CommSetting comm;
    /**
     * Text handed to the page at the end of send; reset to "" once the PosLink object exists, so a
     * command that fails or is rejected reports an empty string.
     */
    String result;

    // Escapes a value for use inside a single-quoted JavaScript string literal
    static String escape(String s) {
        // A null value becomes the word null inside the quotes rather than breaking the literal.
        if (s == null) return "null";
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; for example a'b becomes a\'b.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Called from page JavaScript. ProcessTrans waits for the terminal, and the answer always goes
     * back asynchronously through view.post, except for DAL.PRINT, whose event comes from the
     * printer callbacks.
     */
    @JavascriptInterface
    public void send(String type, String data) {
        Main.log(type + " " + data);
        // Points the POSLink log files at the app's files directory, using the prefix pax., on
        // every call.
        LogSetting.setLogFileName(context.getFilesDir().getAbsolutePath() + "/pax.");
        try {
            JsonObject json = JsonObject.readFrom(data);

            // Returns before any event is posted here; print's callbacks send the event once
            // printing ends.
            if (type.equals("DAL.PRINT")) {
                print(json.get("PrintData").asString());
                return;
            }

            if (type.equals("INIT")) {
                comm = new CommSetting();
                if (json.get("TimeOut") != null) comm.setTimeOut(json.get("TimeOut").asString());
                if (json.get("CommType") != null) comm.setType(json.get("CommType").asString().toUpperCase());
                comm.setDestIP(json.get("DestIP") == null ? "127.0.0.1" : json.get("DestIP").asString());
                comm.setDestPort(json.get("DestPort") == null ? "10009" : json.get("DestPort").asString());
            }

            // A fresh PosLink is built per call, but it always uses the shared comm settings.
            PosLink posLink = new PosLink(context);
            posLink.SetCommSetting(comm);

            JsonObject r = new JsonObject();
            result = "";

            if (type.equals("INIT")) {
                ManageRequest request = new ManageRequest();
                // The command type string itself is parsed as the POSLink transaction type, so the
                // page must send names that POSLink knows.
                request.TransType = request.ParseTransType(type);
                posLink.ManageRequest = request;

                ProcessTransResult ptr = posLink.ProcessTrans();
                Main.log("[" + ptr.Code.toString() + "] " + ptr.Msg);

                // INIT and PRINTER answer with the bare result code text, not JSON.
                result = ptr.Code.toString();
            }
            else if (type.equals("PRINTER")) {
                ManageRequest request = new ManageRequest();
                request.TransType = request.ParseTransType(type);
                request.PrintData = json.get("PrintData").asString();
                posLink.ManageRequest = request;

                ProcessTransResult ptr = posLink.ProcessTrans();
                Main.log("[" + ptr.Code.toString() + "] " + ptr.Msg);

                result = ptr.Code.toString();
            }
            else if (type.equals("LOCALTOTALREPORT")) {
                ReportRequest request = new ReportRequest();
                request.TransType = request.ParseTransType(type);
                request.EDCType = request.ParseEDCType(json.get("EDCType").asString());
                // The single empty entry makes one pass without setting CardType. A list such as
                // "1,2" runs one report per card type and adds the totals together.
                String[] cardTypes = {""};
                if (json.get("CardType") != null) cardTypes = json.get("CardType").asString().split(",");

                ProcessTransResult.ProcessTransResultCode code = null;
                int batchnum = 0, creditcount = 0, creditamount = 0, debitcount = 0, debitamount = 0;
                for (String cardType : cardTypes) {
                    // The same request object is reused across passes, so an empty entry keeps the
                    // card type from the previous pass.
                    if (cardType.length() > 0) request.CardType = Integer.parseInt(cardType);
                    posLink.ReportRequest = request;
                    ProcessTransResult ptr = posLink.ProcessTrans();
                    // once an OK result has been seen it is kept
                    if (code == null || code != ProcessTransResult.ProcessTransResultCode.OK) code = ptr.Code;
                    if (ptr.Code != ProcessTransResult.ProcessTransResultCode.OK) continue;

                    ReportResponse response = posLink.ReportResponse;

                    // BatchNum is overwritten, so the last successful pass wins, while counts and
                    // amounts are summed; credit counts of 3 and 2 give 5. A non-numeric value
                    // throws, and the outer catch leaves result empty.
                    if (response.BatchNum != null && response.BatchNum.length() > 0) batchnum = Integer.parseInt(response.BatchNum);
                    if (response.CreditCount != null && response.CreditCount.length() > 0) creditcount += Integer.parseInt(response.CreditCount);
                    if (response.CreditAmount != null && response.CreditAmount.length() > 0) creditamount += Integer.parseInt(response.CreditAmount);
                    if (response.DebitCount != null && response.DebitCount.length() > 0) debitcount += Integer.parseInt(response.DebitCount);
                    if (response.DebitAmount != null && response.DebitAmount.length() > 0) debitamount += Integer.parseInt(response.DebitAmount);
                }

                // If the list was empty (for example CardType ","), no pass ran, code stays null
                // and the page gets "".
                if (code == ProcessTransResult.ProcessTransResultCode.OK) {
                    r.add("Code", code.toString());
                    r.add("BatchNum", batchnum);
                    r.add("CreditCount", creditcount);
                    r.add("CreditAmount", creditamount);
                    r.add("DebitCount", debitcount);
                    r.add("DebitAmount", debitamount);
                    result = r.toString();
                }
                else {
                    result = "";
                }
            }
            else if (type.equals("LOCALDETAILREPORT")) {
                ReportRequest request = new ReportRequest();
                request.TransType = request.ParseTransType(type);
                request.EDCType = request.ParseEDCType(json.get("EDCType").asString());
                if (json.get("PaymentType") != null) request.PaymentType = request.ParsePaymentType(json.get("PaymentType").asString());
                if (json.get("ECRRefNum") != null) request.ECRRefNum = json.get("ECRRefNum").asString();
                posLink.ReportRequest = request;

                ProcessTransResult ptr = posLink.ProcessTrans();
                Main.log("[" + ptr.Code.toString() + "] " + ptr.Msg);

                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                    ReportResponse response = posLink.ReportResponse;

                    // An OK transport result with no ResultCode still leaves result as "".
                    if (response != null && response.ResultCode != null) {
                        r.add("ResultCode", response.ResultCode);
                        r.add("ResultTxt", response.ResultTxt);
                        r.add("Timestamp", response.Timestamp);
                        r.add("RefNum", response.RefNum);
                        r.add("ApprovedAmount", response.ApprovedAmount);
                        r.add("BogusAccountNum", response.BogusAccountNum);
                        r.add("CardType", response.CardType);
                        r.add("AuthCode", response.AuthCode);
                        r.add("ExtData", response.ExtData);
                        result = r.toString();
                    }
                }
            }
            else if (type.equals("BATCHCLOSE")) {
                BatchRequest request = new BatchRequest();
                request.TransType = request.ParseTransType(type);
                posLink.BatchRequest = request;

                ProcessTransResult ptr = posLink.ProcessTrans();
                Main.log("[" + ptr.Code.toString() + "] " + ptr.Msg);

                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                    BatchResponse response = posLink.BatchResponse;

                    // Fields are copied as the terminal returned them, as strings, unlike the
                    // summed integers of the total report.
                    r.add("ResultCode", response.ResultCode);
                    r.add("ResultTxt", response.ResultTxt);
                    r.add("BatchNum", response.BatchNum);
                    r.add("CreditCount", response.CreditCount);
                    r.add("CreditAmount", response.CreditAmount);
                    r.add("DebitCount", response.DebitCount);
                    r.add("DebitAmount", response.DebitAmount);
                    result = r.toString();
                }
            }
            else {
                // Every other type is treated as a payment. TenderType is required: without it
                // json.get returns null, the call throws, and the catch leaves result empty.
                PaymentRequest request = new PaymentRequest();
                request.TransType = request.ParseTransType(type);
                request.TenderType = request.ParseTenderType(json.get("TenderType").asString());
                if (json.get("ECRRefNum") != null) request.ECRRefNum = json.get("ECRRefNum").asString();

                if (type.equals("SALE")) {
                    request.Amount = json.get("Amount").asString();
                    if (json.get("TipAmt") != null) request.TipAmt = json.get("TipAmt").asString();
                    if (json.get("TaxAmt") != null) request.TaxAmt = json.get("TaxAmt").asString();
                    if (json.get("CashBackAmt") != null) request.CashBackAmt = json.get("CashBackAmt").asString();
                    if (json.get("SurchargeAmt") != null) request.SurchargeAmt = json.get("SurchargeAmt").asString();
                    // Signature capture is always requested for a sale; TipRequest, when given, is
                    // read as an integer and appended as one more tag.
                    request.ExtData = json.get("TipRequest") != null ?
                            "<SignatureCapture>1</SignatureCapture><GetSign>1</GetSign><TipRequest>" + json.get("TipRequest").asInt() + "</TipRequest>" :
                            "<SignatureCapture>1</SignatureCapture><GetSign>1</GetSign>";
                }

                if (type.equals("VOID")) {
                    // VOID needs only the original reference; ADJUST below also needs the new
                    // amount.
                    request.OrigRefNum = json.get("OrigRefNum").asString();
                }

                if (type.equals("ADJUST")) {
                    request.Amount = json.get("Amount").asString();
                    request.OrigRefNum = json.get("OrigRefNum").asString();
                }

                if (type.equals("RETURN")) {
                    request.Amount = json.get("Amount").asString();
                }

                posLink.PaymentRequest = request;

                ProcessTransResult ptr = posLink.ProcessTrans();
                Main.log("[" + ptr.Code.toString() + "] " + ptr.Msg);

                if (ptr.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                    PaymentResponse response = posLink.PaymentResponse;

                    if (response != null && response.ResultCode != null) {
                        r.add("ResultCode", response.ResultCode);
                        r.add("ResultTxt", response.ResultTxt);
                        r.add("Timestamp", response.Timestamp);
                        r.add("RefNum", response.RefNum);
                        r.add("ApprovedAmount", response.ApprovedAmount);
                        r.add("BogusAccountNum", response.BogusAccountNum);
                        r.add("CardType", response.CardType);
                        r.add("AuthCode", response.AuthCode);
                        r.add("SignData", response.SignData);
                        r.add("ExtData", response.ExtData);
                        // Stores the signature under Timestamp_RefNum, with RefNum zero-padded to
                        // four digits, so RefNum "7" gives a name ending in _0007. The file is
                        // written before result is set, so a non-numeric RefNum throws and the
                        // page gets "".
                        if (response.SignData != null && response.SignData.length() > 0 && response.RefNum != null && response.RefNum.length() > 0) save(response.Timestamp + "_" + String.format("%04d", Integer.parseInt(response.RefNum)), response.SignData);
                        result = r.toString();
                    }
                }
            }
        }
        catch (Exception e) {
            // Errors are only logged; execution still reaches the post below, so the page always
            // receives an event.
            Log.d("-", "", e);
            String msg = e.getMessage();
            Main.log("exception: " + (msg == null ? "?" : msg));
        }
        Main.log(result);
        final String answer = result; // a later call may set result before this event runs
        view.post(new Runnable() {
            public void run() {
                // The answer is often JSON, and escaping its backslashes keeps its own escapes
                // intact once the JavaScript string literal is decoded.
                view.loadUrl("javascript:gw_pax_event('" + escape(answer) + "')");
            }
        });
    }

    /**
     * Writes the string's bytes in the platform default charset to a file in the app files
     * directory, replacing any file of that name. Failures are ignored.
     */
    void save(String name, String data) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(context.getFilesDir(), name));
            fos.write(data.getBytes());
        }
        catch (Exception e) {
        }
        // Closing sits in its own try so the stream is closed even when the write failed.
        try {
            if (fos != null) fos.close();
        }
        catch (Exception e) {
        }
    }

    void print(String data) {
        // Adds three newlines to the end of the receipt text before it is laid out.
        data += "\n\n\n";
        String text1 = data;
        String text2 = null;
        String sign = null;
        // Only the first <sign2:...> marker is used. For "A\n<sign2:1,2^3,4^>\nB", text1 is "A\n",
        // sign is "1,2^3,4^", and text2 is "B\n\n\n" after the one leading newline is dropped.
        int start = data.indexOf("<sign2:");
        int end;
        if (start != -1 && (end = data.indexOf(">", start)) != -1) {
            sign = data.substring("<sign2:".length() + start, end);
            Log.d("_", sign);
            text1 = data.substring(0, start);
            text2 = data.substring(end + 1);
            if (text2.startsWith("\n")) text2 = text2.substring(1);
        }

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.print, null);
        ((TextView)layout.findViewById(R.id.text1)).setText(text1);
        if (sign != null) {
            Bitmap bitmap = draw(sign);
            if (bitmap != null) ((ImageView) layout.findViewById(R.id.sign)).setImageBitmap(bitmap);
        }
        if (text2 != null) ((TextView)layout.findViewById(R.id.text2)).setText(text2);

        // The dialog is shown at a fixed 600 by 400 pixels; the layout is snapshotted only after
        // it has been measured.
        final AlertDialog dialog = new AlertDialog.Builder(context).setCancelable(true).setView(layout).show();
        int dlgw = 600, dlgh = 400;
        dialog.getWindow().setLayout(dlgw, dlgh);

        // Waiting for a layout pass gives the view a real size for the bitmap; removing the
        // listener at once makes the snapshot and print run only once.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ViewGroup view = layout.findViewById(R.id.view);
                // Renders the laid-out receipt onto a white background, shows that snapshot in
                // place of the live view, and then prints the same bitmap.
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                view.draw(new Canvas(bitmap));
                ((ImageView) layout.findViewById(R.id.image)).setImageBitmap(bitmap);
                view.setVisibility(View.GONE);
                ((TextView)layout.findViewById(R.id.label)).setText("Printing... Please wait.");

                POSLinkPrinter printer = POSLinkPrinter.getInstance(context);
                printer.setGray(500);
                // Both outcomes close the dialog and post to the WebView: success sends an empty
                // string and failure sends the printer's message.
                printer.print(bitmap, -90, new POSLinkPrinter.PrintListener() {
                        @Override
                        public void onSuccess() {
                            dialog.dismiss();
                            PAX.this.view.post( new Runnable() {
                                public void run() {
                                    PAX.this.view.loadUrl("javascript:gw_pax_event('')");
                                }
                            });
                        }

                        @Override
                        public void onError(final ProcessResult result) {
                            dialog.dismiss();
                            PAX.this.view.post( new Runnable() {
                                public void run() {
                                    PAX.this.view.loadUrl("javascript:gw_pax_event('" + escape(result.getMessage()) + "')");
                                }
                            });
                        }
                    });
            }
        });
    }

    /**
     * Parses "x,y" into a Point; a missing or non-numeric part throws.
     */
    static Point point(String data) {
        String[] val = data.split(",");
        return new Point(Integer.parseInt(val[0]), Integer.parseInt(val[1]));
    }

    /**
     * Turns a "^"-separated list of "x,y" points into a black-on-white line drawing cropped to the
     * points' bounding box. The last element of the split is never read.
     */
    static Bitmap draw(String value) {
        String[] data = value.split("\\^");
        int minx = -1, maxx = -1, miny = -1, maxy = -1;
        for (int i = 0; i < data.length-1; i++) {
            try {
                Point p = point(data[i]);
                // A y of 0xffff marks a break in the strokes; such entries are left out of the
                // bounds, and the second loop draws no segment that touches them.
                if (p.y == 0xffff) continue;
                if (minx == -1 || minx > p.x) minx = p.x;
                if (maxx == -1 || maxx < p.x) maxx = p.x;
                if (miny == -1 || miny > p.y) miny = p.y;
                if (maxy == -1 || maxy < p.y) maxy = p.y;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // With points (10,20) and (30,25) the bitmap is 21 by 6. With no usable point, all bounds
        // stay -1 and the bitmap is 1 by 1.
        int w = maxx - minx + 1, h = maxy - miny + 1;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                bitmap.setPixel(x, y, Color.WHITE);
            }
        }

        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);
        // Joins each pair of consecutive points with a two-pixel line, shifted so the smallest x
        // and y land at zero.
        for (int i = 1; i < data.length-1; i++) {
            Point p0 = point(data[i - 1]);
            if (p0.y == 0xffff) continue;
            Point p1 = point(data[i]);
            if (p1.y == 0xffff) continue;
            canvas.drawLine(p0.x - minx, p0.y - miny, p1.x - minx, p1.y - miny, paint);
        }
        canvas.save(Canvas.ALL_SAVE_FLAG);
        return bitmap;
    }
}
