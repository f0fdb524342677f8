package braledex.kiosko;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.eclipsesource.json.JsonObject;
import com.pax.poslink.Terminal;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The card terminal through the gw_pax bridge, as the page calls it. */
public class PaxTest extends AppTest {
    PAX pax;

    @Before
    public void startBridge() {
        start();
        pax = (PAX) shadowOf(view).getJavascriptInterface("gw_pax");
    }

    /** what the page gets back from gw_pax.send(type, json) */
    String send(String type, String json) {
        pax.send(type, json);
        return event();
    }

    String event() {
        String url = lastUrl();
        // Fails with the URL as its message if the last call was not gw_pax_event.
        assertTrue(url, url.startsWith("javascript:gw_pax_event('") && url.endsWith("')"));
        // Strips the javascript:gw_pax_event(' prefix and the closing ') (two characters).
        return url.substring("javascript:gw_pax_event('".length(), url.length() - 2);
    }

    JsonObject pay(String type, String json) {
        return JsonObject.readFrom(send(type, json));
    }

    @Test
    public void saleVoidAdjustReturnAndDeclines() {
        assertEquals("OK", send("INIT", "{\"DestIP\":\"127.0.0.1\"}"));
        // Amount must be digits only; 12.50 below is declined.
        JsonObject sale = pay("SALE", "{\"TenderType\":\"CREDIT\",\"Amount\":\"1250\",\"ECRRefNum\":\"A1\"}");
        assertEquals("000000", sale.getString("ResultCode", null));
        assertEquals("1250", sale.getString("ApprovedAmount", null));
        // The terminal stamps yyyyMMddHHmmss, 14 digits.
        assertTrue(sale.getString("Timestamp", "").matches("\\d{14}"));
        String ref = sale.getString("RefNum", null);
        assertEquals("000000", pay("VOID", "{\"TenderType\":\"CREDIT\",\"OrigRefNum\":\"" + ref + "\"}").getString("ResultCode", null));
        // VOID removes the record from the batch, so voiding the same RefNum again finds nothing
        // and is declined.
        assertNotEquals("000000", pay("VOID", "{\"TenderType\":\"CREDIT\",\"OrigRefNum\":\"" + ref + "\"}").getString("ResultCode", null));

        ref = pay("SALE", "{\"TenderType\":\"DEBIT\",\"Amount\":\"500\"}").getString("RefNum", null);
        // ADJUST replaces the original record's approved amount, 500 to 700, and answers with the
        // new amount.
        JsonObject adjust = pay("ADJUST", "{\"TenderType\":\"DEBIT\",\"Amount\":\"700\",\"OrigRefNum\":\"" + ref + "\"}");
        assertEquals("000000", adjust.getString("ResultCode", null));
        assertEquals("700", adjust.getString("ApprovedAmount", null));
        assertEquals("000000", pay("RETURN", "{\"TenderType\":\"CREDIT\",\"Amount\":\"300\"}").getString("ResultCode", null));

        JsonObject declined = pay("SALE", "{\"TenderType\":\"CREDIT\",\"Amount\":\"12.50\"}");
        assertNotEquals("000000", declined.getString("ResultCode", null));
        // The dot fails the terminal's digits-only check, so the decline text is INVALID AMOUNT.
        assertTrue(declined.getString("ResultTxt", ""), declined.getString("ResultTxt", "").contains("AMOUNT"));
    }

    @Test
    public void refusedBeforeInitAndForUnknownTypes() throws Exception {
        PAX.comm = null; // as in a new process
        // With no CommSetting, ProcessTrans errors and the page gets an empty string.
        assertEquals("", send("SALE", "{\"TenderType\":\"CREDIT\",\"Amount\":\"100\"}"));
        // INIT with no DestIP still succeeds.
        pax.send("INIT", "{}");
        // REFUND is not a known type, so TransType is -1, the error is unknown TransType and the
        // log line starts with ?.
        pax.send("REFUND", "{\"TenderType\":\"CREDIT\",\"Amount\":\"100\"}"); // before INIT's event has run
        assertEquals("javascript:gw_pax_event('OK')", nextUrl());
        // nextUrl gave INIT's event; the lastUrl inside event() runs the rest and gives REFUND's
        // empty answer.
        assertEquals("", event());
        // CASH is not a known tender, so TenderType is -1 and the request is refused.
        assertEquals("", send("SALE", "{\"TenderType\":\"CASH\",\"Amount\":\"100\"}"));
        // PAX names LogSetting's file pax. in the files directory, and ProcessTrans adds one line
        // per call: type, result code, message.
        String log = new String(Files.readAllBytes(new File(main.getFilesDir(), "pax.").toPath()));
        assertTrue(log, log.contains("SALE ERROR no CommSetting\nINIT OK OK\n? ERROR unknown TransType\nSALE ERROR unknown TenderType\n"));
    }

    @Test
    public void reportsAndBatchClose() {
        send("INIT", "{}");
        // Closing first empties the batch. BATCHCLOSE returns the number it closed, so the open
        // batch is that number plus one.
        int batch = Integer.parseInt(pay("BATCHCLOSE", "{}").getString("BatchNum", null)) + 1; // an empty batch
        pay("SALE", "{\"TenderType\":\"CREDIT\",\"Amount\":\"1000\",\"ECRRefNum\":\"R7\"}");
        pay("SALE", "{\"TenderType\":\"DEBIT\",\"Amount\":\"200\"}");
        pay("RETURN", "{\"TenderType\":\"CREDIT\",\"Amount\":\"300\"}");

        // The credit sale of 1000 and the credit return of 300 give CreditCount 2 and CreditAmount
        // 1000 - 300 = 700; the debit sale counts apart. This report gives JSON numbers and a
        // Code, while BATCHCLOSE gives strings.
        assertEquals("{\"Code\":\"OK\",\"BatchNum\":" + batch + ",\"CreditCount\":2,\"CreditAmount\":700,\"DebitCount\":1,\"DebitAmount\":200}",
                send("LOCALTOTALREPORT", "{\"EDCType\":\"ALL\"}"));
        // With EDCType CREDIT the debit sale is left out of the counts.
        assertEquals("{\"Code\":\"OK\",\"BatchNum\":" + batch + ",\"CreditCount\":2,\"CreditAmount\":700,\"DebitCount\":0,\"DebitAmount\":0}",
                send("LOCALTOTALREPORT", "{\"EDCType\":\"CREDIT\",\"CardType\":\"1,2\"}"));

        // The detail report finds the sale by its ECRRefNum R7.
        JsonObject detail = pay("LOCALDETAILREPORT", "{\"EDCType\":\"ALL\",\"ECRRefNum\":\"R7\"}");
        assertEquals("1000", detail.getString("ApprovedAmount", null));
        // An unknown EDCType gives the empty error answer.
        assertEquals("", send("LOCALDETAILREPORT", "{\"EDCType\":\"UNKNOWN\",\"ECRRefNum\":\"R7\"}"));

        // Closing reports the same totals as strings, then clears the batch, so the next report
        // shows batch + 1 and zeros.
        JsonObject close = pay("BATCHCLOSE", "{}");
        assertEquals(String.valueOf(batch), close.getString("BatchNum", null));
        assertEquals("700", close.getString("CreditAmount", null));
        assertEquals("1", close.getString("DebitCount", null));
        assertEquals("{\"Code\":\"OK\",\"BatchNum\":" + (batch + 1) + ",\"CreditCount\":0,\"CreditAmount\":0,\"DebitCount\":0,\"DebitAmount\":0}",
                send("LOCALTOTALREPORT", "{\"EDCType\":\"ALL\"}"));
    }

    @Test
    public void printerAndSignatureFile() throws Exception {
        send("INIT", "{}");
        assertEquals("OK", send("PRINTER", "{\"PrintData\":\"Receipt 42\"}"));
        // endsWith, because the terminal's printed text keeps output from earlier tests.
        assertTrue(Terminal.terminal.printed.toString().endsWith("Receipt 42"));

        // The pad points go on before the sale. The terminal attaches them only when the sale's
        // ExtData holds <GetSign>1</GetSign>, which PAX must add, since the JSON here has no
        // ExtData.
        Terminal.terminal.sign(10, 20);
        Terminal.terminal.sign(30, 5);
        JsonObject sale = pay("SALE", "{\"TenderType\":\"CREDIT\",\"Amount\":\"100\"}");
        assertEquals("10,20^30,5^", sale.getString("SignData", null));
        // The signature file is named Timestamp_RefNum, with RefNum padded to four digits; RefNum
        // 7 gives Timestamp_0007.
        String name = sale.getString("Timestamp", null) + "_" + String.format("%04d", Integer.parseInt(sale.getString("RefNum", null)));
        assertEquals("10,20^30,5^", new String(Files.readAllBytes(new File(main.getFilesDir(), name).toPath())));
        assertTrue(pay("SALE", "{\"TenderType\":\"CREDIT\",\"Amount\":\"100\"}").get("SignData").isNull()); // the pad was cleared
    }

    @Test
    public void dalPrintShowsTextAndSignatureThenPrintsTheSnapshot() {
        pax.send("DAL.PRINT", "{\"PrintData\":\"hello<sign2:10,20^30,5^0,0>\\nThank you\"}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The text before the sign2 tag goes to text1 and the text after it to text2.
        assertEquals("hello", ((TextView) dialog.findViewById(R.id.text1)).getText().toString());
        assertEquals("Thank you\n\n\n", ((TextView) dialog.findViewById(R.id.text2)).getText().toString());
        assertEquals(21, ((ImageView) dialog.findViewById(R.id.sign)).getDrawable().getIntrinsicWidth());

        // The lastUrl inside event() runs the posted work: the event is empty, the dialog is
        // dismissed and one PNG snapshot is saved.
        assertEquals("", event());
        assertFalse(dialog.isShowing());
        assertEquals(1, main.getFilesDir().listFiles((dir, name) -> name.endsWith(".png")).length);
    }
}
