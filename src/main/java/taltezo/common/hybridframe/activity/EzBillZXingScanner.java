/*
 * Runs a camera scan screen that collects two or three bill barcodes, depending on the bill type
 * passed in the launching intent, and returns them as JSON. Each decoded scan reaches
 * handleResult. It matches a first barcode against rules loaded from shared preferences, sorts
 * each scan into a field by its text length, and stops the camera once every required field holds
 * text. A manual input mode stops the camera so the fields can be typed instead. checkStatus keeps
 * the Next button and the field hints in step with the fields. Next packs the barcodes, plus
 * fields derived from the matched rule, into a BarcodeCallbackList, serializes it with Gson and
 * finishes with RESULT_OK.
 */
package taltezo.common.hybridframe.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import taltezo.common.hybridframe.data.BarcodeCallbackData;
import taltezo.common.hybridframe.data.BarcodeCallbackList;
import taltezo.common.hybridframe.data.BarcodeRulesData;
import taltezo.common.hybridframe.data.BarcodeRulesList;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.tools.GsonTools;
import taltezo.common.hybridframe.tools.StringTools;
import taltezo.common.hybridframe.tools.ToastTools;
import taltezo.common.hybridframe.view.EzBillZXingScannerView;

import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tw.org.taitra.miceiti.R;

/**
 * Registered as the scanner view's result handler in onCreate. Each path through handleResult ends
 * either by stopping the preview or by resuming it with this activity as the handler.
 */
public class EzBillZXingScanner extends BasicActivity implements EzBillZXingScannerView.ResultHandler {

    private final String TAG = getClass().getName();
    private EzBillZXingScannerView zXingScannerView;
    /**
     * Set true when a result arrives, and back to false wherever the preview is resumed for
     * another scan. onResume also sets it true when every required field is already filled and the
     * camera stays off.
     */
    private boolean barcodeScanned = false;
    /**
     * Toggled by the input button. While true, the fields are editable, the preview is stopped and
     * onResume leaves the camera off.
     */
    private boolean isInputMode = false;

    /**
     * Bill type from the intent extra "type": "three_stage" wants three barcodes and "parking"
     * wants two. For any other value, handleResult fills no field and checkStatus neither enables
     * nor disables Next.
     */
    private String billType = "three_stage";
    private EditText et_barcode_1;
    private EditText et_barcode_2;
    private EditText et_barcode_3;
    private TextView tv_scan_result;

    /**
     * Barcode format names, recorded when a scan fills the matching field. Typed entries leave
     * them unchanged, so a field that was never scanned reports a null format in the Next message.
     */
    private String barcode_1_format;
    private String barcode_2_format;
    private String barcode_3_format;

    private Button btnNext;

    /**
     * Rules parsed from shared preferences in onCreate. It stays null when nothing is stored, and
     * handleResult then uses its default lengths.
     */
    private BarcodeRulesList rulesList = null;
    /**
     * The rule whose barcode 1 length and trailing three-character agency code matched a scan.
     * Once set, it fixes the lengths for later scans and feeds the derived fields on Next. Only
     * the barcode 1 delete button clears it.
     */
    private BarcodeRulesData currentBRD = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_scanner_for_ezbill_);

        matomoTrackScreen("onCreate:" + DataConfig.getInstance().getUserid(), "EzBillZXingScannerView");

        zXingScannerView = (EzBillZXingScannerView) findViewById(R.id.zxing);

        RelativeLayout rl_top_title = (RelativeLayout) findViewById(R.id.rl_top_title);
        rl_top_title.setBackgroundColor(Color.parseColor(DataConfig.getInstance().getSettings().getTop_bg_color()));
        // The root view takes the same color as the top bar, so the window background matches the
        // bar.
        rl_top_title.getRootView().setBackgroundColor(Color.parseColor(DataConfig.getInstance().getSettings().getTop_bg_color()));

        // INVISIBLE rather than GONE keeps the menu button's space in the layout.
        findViewById(R.id.btn_menu).setVisibility(View.INVISIBLE);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setTextColor(Color.parseColor(DataConfig.getInstance().getSettings().getTop_text_color()));

        // Both extras are optional. Without "title" the layout's title stays; without "type"
        // billType keeps "three_stage".
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getString("title") != null) {
            String title = bundle.getString("title");
            tv_title.setText(StringTools.replaceNullToEmpty(title));
        }

        if (bundle != null && bundle.getString("type") != null) {
            billType = bundle.getString("type");
        }

        // ColorStateList picks the first spec that matches the view state, and the empty spec
        // matches every state. The first color therefore always applies, and all three colors
        // below are identical.
        int[][] states = new int[][]{
                new int[]{},
                new int[]{android.R.attr.state_focused, android.R.attr.state_pressed},
                new int[]{android.R.attr.state_selected}
        };

        // Tints the back button with the configured top text color, or white when none is set.
        ColorStateList csl = null;
        if (DataConfig.getInstance().getSettings().getTop_text_color() != null) {
            int[] colors = new int[]{
                    Color.parseColor(DataConfig.getInstance().getSettings().getTop_text_color()),
                    Color.parseColor(DataConfig.getInstance().getSettings().getTop_text_color()),
                    Color.parseColor(DataConfig.getInstance().getSettings().getTop_text_color())
            };

            csl = new ColorStateList(states, colors);
        } else {
            int[] colors = new int[]{
                    Color.parseColor("#FFFFFF"),
                    Color.parseColor("#FFFFFF"),
                    Color.parseColor("#FFFFFF")
            };

            csl = new ColorStateList(states, colors);
        }

        // API level 21 gets the tint set on the view directly; every other level goes through
        // ViewCompat.
        if (Build.VERSION.SDK_INT == 21) {
            (findViewById(R.id.btn_back)).setBackgroundTintList(csl);
        } else {
            ViewCompat.setBackgroundTintList(findViewById(R.id.btn_back), csl);
        }

        tv_scan_result = (TextView) findViewById(R.id.tv_scan_result);
        et_barcode_1 = (EditText) findViewById(R.id.et_barcode_1);
        et_barcode_2 = (EditText) findViewById(R.id.et_barcode_2);
        et_barcode_3 = (EditText) findViewById(R.id.et_barcode_3);
        Button btn_delete_barcode_1 = (Button) findViewById(R.id.btn_delete_barcode_1);
        Button btn_delete_barcode_2 = (Button) findViewById(R.id.btn_delete_barcode_2);
        Button btn_delete_barcode_3 = (Button) findViewById(R.id.btn_delete_barcode_3);
        // Clearing barcode 1 also drops the matched rule, so the next first-barcode scan looks up
        // a rule again and may change the expected lengths. checkStatus runs before the camera
        // resumes, so the hint and the Next button already reflect the empty field.
        btn_delete_barcode_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_barcode_1.setText("");

                currentBRD = null;

                checkStatus();

                barcodeScanned = false;
                zXingScannerView.resumeCameraPreview(EzBillZXingScanner.this);
            }
        });
        // Deleting barcode 2 or 3 keeps the matched rule. Only that field is emptied, and scanning
        // resumes to refill it.
        btn_delete_barcode_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_barcode_2.setText("");
                checkStatus();

                barcodeScanned = false;
                zXingScannerView.resumeCameraPreview(EzBillZXingScanner.this);
            }
        });
        btn_delete_barcode_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_barcode_3.setText("");
                checkStatus();

                barcodeScanned = false;
                zXingScannerView.resumeCameraPreview(EzBillZXingScanner.this);
            }
        });

        // Back releases the camera before finishing with RESULT_CANCELED, so the caller receives
        // no message extra.
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                release();
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Parking bills use two barcodes, so the third row and its divider are removed from the
        // layout.
        if (billType.equals("parking")) {
            findViewById(R.id.ll_item3).setVisibility(View.GONE);
            findViewById(R.id.view_line3).setVisibility(View.GONE);
        }

        // Switching on stops the preview, makes the fields editable and disables Next; checkStatus
        // runs only on the way out, so Next stays disabled while typing. Switching off locks the
        // fields again, resumes the preview unless every required field already has text, then
        // lets checkStatus decide on Next. Typed text goes through no rule matching, so currentBRD
        // keeps whatever a scan set.
        findViewById(R.id.btn_input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button button = (Button) view;
                isInputMode = !isInputMode;

                if (isInputMode) {
                    button.setText("確定");
                    zXingScannerView.stopCameraPreview();

                    et_barcode_1.setEnabled(true);
                    et_barcode_2.setEnabled(true);
                    et_barcode_3.setEnabled(true);

                    et_barcode_1.setHint("請輸入條碼一");
                    et_barcode_2.setHint("請輸入條碼二");
                    et_barcode_3.setHint("請輸入條碼三");

                    btn_delete_barcode_1.setVisibility(View.INVISIBLE);
                    btn_delete_barcode_2.setVisibility(View.INVISIBLE);
                    btn_delete_barcode_3.setVisibility(View.INVISIBLE);

                    // btnNext is assigned further down in onCreate; this code runs only on a
                    // click, after onCreate has set it.
                    btnNext.setEnabled(false);
                    btnNext.setTextColor(Color.parseColor("#9A9A9A"));
                } else {
                    button.setText("手動輸入");

                    et_barcode_1.setEnabled(false);
                    et_barcode_2.setEnabled(false);
                    et_barcode_3.setEnabled(false);

                    et_barcode_1.setHint("請掃描條碼一");
                    et_barcode_2.setHint("請掃描條碼二");
                    et_barcode_3.setHint("請掃描條碼三");

                    et_barcode_1.clearFocus();
                    et_barcode_2.clearFocus();
                    et_barcode_3.clearFocus();

                    btn_delete_barcode_1.setVisibility(View.VISIBLE);
                    btn_delete_barcode_2.setVisibility(View.VISIBLE);
                    btn_delete_barcode_3.setVisibility(View.VISIBLE);

                    // Same completeness test as onResume: with every required field filled the
                    // camera stays stopped, otherwise scanning resumes.
                    if (billType.equals("parking")) {
                        if (et_barcode_1.getText().toString().length() > 0 && et_barcode_2.getText().toString().length()  > 0) {
                            Log.d(TAG, "get all barcode");
                        } else {
                            zXingScannerView.resumeCameraPreview(EzBillZXingScanner.this);
                        }
                    } else {
                        if (et_barcode_1.getText().toString().length() > 0 && et_barcode_2.getText().toString().length()  > 0 && et_barcode_3.getText().toString().length()  > 0) {
                            Log.d(TAG, "get all barcode");
                        } else {
                            zXingScannerView.resumeCameraPreview(EzBillZXingScanner.this);
                        }
                    }

                    checkStatus();
                }
            }
        });

        btnNext = (Button) findViewById(R.id.btn_next);
        // Builds the reply in a fixed order: barcode1, barcode2, barcode3 for three-stage bills
        // only, then agency_code, collection_date, payment_deadline, bill_ym and amount when a
        // rule matched. Each barcode entry carries the field text as shown, which for scanned
        // values already has spaces turned into dashes.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BarcodeCallbackList list = new BarcodeCallbackList();
                List<BarcodeCallbackData> data_list = new ArrayList<>();

                BarcodeCallbackData bcd1 = new BarcodeCallbackData();
                bcd1.setName("barcode1");
                bcd1.setString(et_barcode_1.getText().toString());
                bcd1.setFormat(barcode_1_format);
                data_list.add(bcd1);

                BarcodeCallbackData bcd2 = new BarcodeCallbackData();
                bcd2.setName("barcode2");
                bcd2.setString(et_barcode_2.getText().toString());
                bcd2.setFormat(barcode_2_format);
                data_list.add(bcd2);

                // Any type other than "three_stage" returns only the first two barcodes.
                if (billType.equals("three_stage")) {
                    BarcodeCallbackData bcd3 = new BarcodeCallbackData();
                    bcd3.setName("barcode3");
                    bcd3.setString(et_barcode_3.getText().toString());
                    bcd3.setFormat(barcode_3_format);
                    data_list.add(bcd3);
                }

                // Derived fields are added only when a rule matched barcode 1; without stored
                // rules the list holds the barcodes alone. A malformed range, or one past a text
                // typed by hand, throws from parseInt() or substring(); the barcodes then go back
                // without the derived fields.
                int barcodesOnly = data_list.size();
                if (currentBRD != null) try {
                    BarcodeCallbackData agency_code_item = new BarcodeCallbackData();
                    agency_code_item.setName("agency_code");
                    agency_code_item.setString(currentBRD.getAgency_code());
                    data_list.add(agency_code_item);

                    BarcodeCallbackData date_item = new BarcodeCallbackData();
                    date_item.setName("collection_date");

                    // Rule format: <barcodeN>.<start>-<end>[.<offset>], offset ending in "m" counts months, otherwise days
                    String collection_date;
                    // Splits on a literal dot, so "barcode2.1-6.-1m" gives the source "barcode2",
                    // the range "1-6" and the offset "-1m".
                    String[] ruleCollection = currentBRD.getCollection_date().split("\\.");
                    Log.d(TAG, "ruleCollection.length:" + ruleCollection.length);
                    if (ruleCollection.length > 0) {
                        Log.d(TAG, "ruleCollection[0]:" + ruleCollection[0]);
                        // A first part that names none of the three fields leaves an empty string
                        // as the source text.
                        if (ruleCollection[0].equals("barcode1")) {
                            collection_date = et_barcode_1.getText().toString();
                        } else {
                            collection_date = "";
                        }

                        if (ruleCollection[0].equals("barcode2")) {
                            collection_date = et_barcode_2.getText().toString();
                        }

                        if (ruleCollection[0].equals("barcode3")) {
                            collection_date = et_barcode_3.getText().toString();
                        }
                    } else {
                        collection_date = "";
                    }

                    if (ruleCollection.length > 1) {
                        Log.d(TAG, "ruleCollection[1]:" + ruleCollection[1]);
                        String[] collection_date_start_end = ruleCollection[1].split("-");

                        // The range is one-based and inclusive: "1-6" maps to substring(0, 6), the
                        // first six characters.
                        collection_date = collection_date.substring(Integer.parseInt(collection_date_start_end[0]) - 1, Integer.parseInt(collection_date_start_end[1]));
                    }

                    if (ruleCollection.length > 2) {
                        Log.d(TAG, "ruleCollection[2]:" + ruleCollection[2]);
                        boolean isMinus_month = false;
                        // The sign comes from a leading dash, and every dash and "m" is stripped
                        // before parsing. "-1m" thus gives minus one month, and "5" gives plus
                        // five days.
                        if (ruleCollection[2].startsWith("-")) {
                            isMinus_month = true;
                        }

                        int addMonths = Integer.parseInt(ruleCollection[2].replace("-", "").replace("m", ""));
                        if (isMinus_month) {
                            addMonths = -1 * addMonths;
                        }

                        int addDays = 0;
                        if (!ruleCollection[2].endsWith("m")) {
                            // 日期
                            addDays = addMonths;
                            addMonths = 0;
                        }

                        Log.d(TAG, "addMonths:" + addMonths);
                        Log.d(TAG, "addDays:" + addDays);

                        // The calendar only carries the offset when the extracted text has exactly
                        // six characters. Any other length leaves collection_date as the raw range
                        // text, with no offset applied.
                        Calendar cal = Calendar.getInstance();
                        Log.d("cal.getTime 1", cal.getTime() + "");

                        if (collection_date.length() == 6) {
                            Log.d(TAG, "運算 collection_date:" + collection_date);

                            // The text is read as yyMMdd with a two-digit Minguo year. Two digits
                            // parse to 0–99, so the next test adds 100 every time: "120131" gives
                            // 12, then 112, then 2023, January 31.
                            int YYYY = Integer.parseInt(collection_date.substring(0, 2));

                            if(YYYY < 100) {
                                // 民國年時需要加100
                                YYYY += 100;
                            }

                            YYYY += 1911;


                            int MM = Integer.parseInt(collection_date.substring(2, 4));
                            int DD = Integer.parseInt(collection_date.substring(4, 6));

                            Log.d(TAG, "yyyy mm dd : " + YYYY + " " + MM + " " + DD);
                            // Calendar months are zero-based, hence MM - 1. Months are added
                            // before days: "120131" with "-1m" moves from 2023-01-31 to
                            // 2022-12-31, and with "5" from 2023-01-31 to 2023-02-05.
                            cal.set(YYYY, MM - 1, DD);
                            Log.d("cal.getTime 2", cal.getTime() + "");

                            cal.add(Calendar.MONTH, addMonths);
                            Log.d("addDays", "" + addDays);
                            cal.add(Calendar.DAY_OF_MONTH, addDays);

                            // The result goes back to a Minguo year and keeps only its last two
                            // digits: 2022 becomes 111 and then "11", so the month example above
                            // yields "111231".
                            String Y = "" + cal.get(Calendar.YEAR);
                            Y = "" + (Integer.parseInt(Y) - 1911);

                            Log.d("YY", Y);
                            if (Y.length() > 2) {
                                Y = "" + Y.substring(Y.length() - 2, Y.length());
                            } else if(Y.length() == 1){
                                Y = "0" + Y;
                            }

                            // Month and day are zero-padded to two digits, giving a six-character
                            // yyMMdd string again.
                            String M = "" + (cal.get(Calendar.MONTH) + 1);
                            if (M.length() == 1) {
                                M = "0" + M;
                            }
                            Log.d("MM", M);

                            String D = "" + cal.get(Calendar.DAY_OF_MONTH);
                            if (D.length() == 1) {
                                D = "0" + D;
                            }
                            Log.d("DD", D);
                            collection_date = Y + M + D;
                        }
                    }

                    Log.d(TAG, "collection_date:" + collection_date);

                    date_item.setString(collection_date);
                    data_list.add(date_item);

                    // 繳款期限
                    BarcodeCallbackData payment_item = new BarcodeCallbackData();
                    payment_item.setName("payment_deadline");

                    String payment_deadline;
                    // The payment deadline follows the same source-and-range rule but takes no
                    // offset; a third part, if present, is ignored.
                    String[] rulePayment = currentBRD.getPayment_deadline().split("\\.");
                    if (rulePayment.length > 0) {
                        Log.d(TAG, "rulePayment[0]:" + rulePayment[0]);
                        if (rulePayment[0].equals("barcode1")) {
                            payment_deadline = et_barcode_1.getText().toString();
                        } else {
                            payment_deadline = "";
                        }

                        if (rulePayment[0].equals("barcode2")) {
                            payment_deadline = et_barcode_2.getText().toString();
                        }

                        if (rulePayment[0].equals("barcode3")) {
                            payment_deadline = et_barcode_3.getText().toString();
                        }
                    } else {
                        payment_deadline = "";
                    }

                    if (rulePayment.length > 1) {
                        Log.d(TAG, "rulePayment[1]:" + rulePayment[1]);
                        String[] payment_deadline_start_end = rulePayment[1].split("-");

                        payment_deadline = payment_deadline.substring(Integer.parseInt(payment_deadline_start_end[0]) - 1, Integer.parseInt(payment_deadline_start_end[1]));
                    }

                    Log.d(TAG, "payment_deadline:" + payment_deadline);

                    payment_item.setString(payment_deadline);
                    data_list.add(payment_item);

                    // 繳費年月
                    BarcodeCallbackData bill_item = new BarcodeCallbackData();
                    bill_item.setName("bill_ym");

                    String bill_ym = "";
                    // Same source-and-range rule as the payment deadline, with no offset; the text
                    // is returned as sliced.
                    String[] ruleBill = currentBRD.getBill_ym().split("\\.");
                    if (ruleBill.length > 0) {
                        Log.d(TAG, "ruleBill[0]:" + ruleBill[0]);
                        if (ruleBill[0].equals("barcode1")) {
                            bill_ym = et_barcode_1.getText().toString();
                        }

                        if (ruleBill[0].equals("barcode2")) {
                            bill_ym = et_barcode_2.getText().toString();
                        }

                        if (ruleBill[0].equals("barcode3")) {
                            bill_ym = et_barcode_3.getText().toString();
                        }
                    }

                    if (ruleBill.length > 1) {
                        Log.d(TAG, "ruleBill[1]:" + ruleBill[1]);
                        String[] bill_ym_start_end = ruleBill[1].split("-");
                        bill_ym = bill_ym.substring(Integer.parseInt(bill_ym_start_end[0]) - 1, Integer.parseInt(bill_ym_start_end[1]));
                    }

                    Log.d(TAG, "bill_ym:" + bill_ym);
                    bill_item.setString(bill_ym);
                    data_list.add(bill_item);

                    // 繳費金額
                    BarcodeCallbackData amount_item = new BarcodeCallbackData();
                    amount_item.setName("amount");

                    // Amount defaults to "0" when no field is named. The sliced text must be plain
                    // digits within int range, because parseInt throws otherwise. For example,
                    // "barcode3.10-15" on a third barcode ending in "000350" slices six characters
                    // and sends the number 350.
                    String amount_string = "0";
                    String[] ruleAmount = currentBRD.getAmount().split("\\.");
                    if (ruleAmount.length > 0) {
                        if (ruleAmount[0].equals("barcode1")) {
                            amount_string = et_barcode_1.getText().toString();
                        }

                        if (ruleAmount[0].equals("barcode2")) {
                            amount_string = et_barcode_2.getText().toString();
                        }

                        if (ruleAmount[0].equals("barcode3")) {
                            amount_string = et_barcode_3.getText().toString();
                        }
                    }
                    if (ruleAmount.length > 1) {
                        String[] amount_start_end = ruleAmount[1].split("-");
                        amount_string = amount_string.substring(Integer.parseInt(amount_start_end[0]) - 1, Integer.parseInt(amount_start_end[1]));
                    }

                    Log.d(TAG, "amount_string:" + amount_string);

                    // The amount is stored with setNumber rather than setString, so it is
                    // serialized as a number.
                    amount_item.setNumber(Integer.parseInt(amount_string));
                    data_list.add(amount_item);
                } catch (RuntimeException e) {
                    Log.e(TAG, "rule does not fit: " + e);
                    // subList is a view of the list, so clearing it also removes the agency code
                    // and any other entries added before the throw, leaving only the barcodes at
                    // the front.
                    data_list.subList(barcodesOnly, data_list.size()).clear();
                }

                list.setList(data_list);
                // Serialized with the BarcodeCallbackList type, then returned under the "message"
                // extra of the launching intent.
                String message = GsonTools.toJson(list, BarcodeCallbackList.class);

                // The camera is released before the result is handed back and the activity
                // finishes.
                release();

                // setResult
                Intent intent = getIntent();
                intent.putExtra("message", message);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Rules are stored as JSON under the configured preference key plus
        // "_ezbill_barcode_rules". An empty or missing value leaves rulesList null.
        String pref_key = DataConfig.getInstance().getPref_key() + "_" + "ezbill_barcode_rules";
        String rules = DataConfig.getInstance().getSharedPref().getString(pref_key, "");
        Log.d(TAG, "rules:" + rules);

        if (rules.length() > 0) {
            rulesList = GsonTools.fromJson(rules, BarcodeRulesList.class);
        }

        // The handler is set before the camera starts, so the first decoded result reaches
        // handleResult.
        zXingScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        zXingScannerView.startCamera(); // Start camera

        // Runs after btnNext is assigned, which checkStatus needs. With empty fields it paints the
        // first hint red and disables Next.
        checkStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // release checks for null, so calling it here after back or Next already released the
        // camera does nothing.
        release();
    }

    /**
     * Resets all three hints to grey, marks only the first empty required field in red, and
     * enables Next only when every required field has text. With barcode 1 filled and barcode 2
     * empty, barcode 2 turns red and Next stays grey. Types other than "three_stage" and "parking"
     * get only the grey reset.
     */
    private void checkStatus() {
        et_barcode_1.setHintTextColor(Color.parseColor("#9A9A9A"));
        et_barcode_2.setHintTextColor(Color.parseColor("#9A9A9A"));
        et_barcode_3.setHintTextColor(Color.parseColor("#9A9A9A"));

        if (billType.equals("three_stage")) {
            if (et_barcode_1.getText().toString().equals("")) {
                et_barcode_1.setHintTextColor(Color.parseColor("#FA3E3E"));
            } else if (et_barcode_2.getText().toString().equals("")) {
                et_barcode_2.setHintTextColor(Color.parseColor("#FA3E3E"));
            } else if (et_barcode_3.getText().toString().equals("")) {
                et_barcode_3.setHintTextColor(Color.parseColor("#FA3E3E"));
            }

            if (et_barcode_1.getText().toString().length() > 0 && et_barcode_2.getText().toString().length() > 0 && et_barcode_3.getText().toString().length() > 0) {
                btnNext.setEnabled(true);
                btnNext.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                btnNext.setEnabled(false);
                btnNext.setTextColor(Color.parseColor("#9A9A9A"));
            }
        } else if (billType.equals("parking")) {
            if (et_barcode_1.getText().toString().equals("")) {
                et_barcode_1.setHintTextColor(Color.parseColor("#FA3E3E"));
            } else if (et_barcode_2.getText().toString().equals("")) {
                et_barcode_2.setHintTextColor(Color.parseColor("#FA3E3E"));
            }

            if (et_barcode_1.getText().toString().length() > 0 && et_barcode_2.getText().toString().length() > 0) {
                btnNext.setEnabled(true);
                btnNext.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                btnNext.setEnabled(false);
                btnNext.setTextColor(Color.parseColor("#9A9A9A"));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (zXingScannerView != null) {
            // Only the preview is stopped here; stopCamera is left to release.
            zXingScannerView.stopCameraPreview();          // Stop camera on pause
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In input mode the camera stays off. Otherwise barcodeScanned is recomputed: true with
        // the preview left stopped when every required field has text, false with the preview
        // resumed otherwise. After release the view is null and nothing happens.
        if (isInputMode) {
            return;
        }

        barcodeScanned = false;

        if (zXingScannerView != null) {
            if (billType.equals("parking")) {
                if (et_barcode_1.getText().toString().length() > 0 && et_barcode_2.getText().toString().length()  > 0) {
                    barcodeScanned = true;
                } else {
                    zXingScannerView.resumeCameraPreview(EzBillZXingScanner.this);
                }
            } else {
                if (et_barcode_1.getText().toString().length() > 0 && et_barcode_2.getText().toString().length()  > 0 && et_barcode_3.getText().toString().length()  > 0) {
                    barcodeScanned = true;
                } else {
                    zXingScannerView.resumeCameraPreview(EzBillZXingScanner.this);
                }
            }
        }
    }

    @Override
    public void handleResult(Result result) {
        // Marks the preview as halted on a result. Each path below either resumes scanning and
        // resets the flag, or stops the preview and leaves it true.
        barcodeScanned = true;

        if (billType.equals("three_stage")) {
            Log.d(TAG, "GetResult:" + result.getText() + ", format:" + result.getBarcodeFormat());
            tv_scan_result.setText(result.getText().replace(" ", "-"));

            // Web links are not bill barcodes: they show in the result line but fill no field, and
            // scanning resumes at once.
            if (result.getText().toLowerCase().startsWith("http")) {
                barcodeScanned = false;
                zXingScannerView.resumeCameraPreview(EzBillZXingScanner.this);
                return;
            }

            // Default lengths, replaced by those of a matching rule
            int barcode1_length = 9;
            int barcode2_length = 16;
            int barcode3_length = 15;
            // Rule lookup runs only while no rule is matched. A rule applies when its barcode 1
            // length equals this scan's length and the last three characters equal its agency
            // code; the first such rule wins.
            if (currentBRD == null) {
                Log.d(TAG, "currentBRD is null");

                if (rulesList != null && rulesList.getList().size() > 0) {
                    int barcode1_length_value = result.getText().length();

                    for (BarcodeRulesData barcodeRulesData: rulesList.getList()) {
                        if (barcodeRulesData.getBarcode1_length() == barcode1_length_value) {
                            // The agency code is the last three characters of the scan, which are
                            // characters 7 to 9 of a nine-character barcode.
                            String agency_code = result.getText().substring(barcode1_length_value - 3, barcode1_length_value);

                            Log.d(TAG, "agency_code:" + agency_code);
                            if (agency_code.equals(barcodeRulesData.getAgency_code())) {
                                currentBRD = barcodeRulesData;

                                barcode1_length = barcodeRulesData.getBarcode1_length();

                                // When a matched rule's barcode 2 or 3 length differs from the
                                // default, that field is emptied, since any text there was sorted
                                // by the default length, and a toast asks for a rescan. A rule
                                // with a barcode 2 length of 16 clears nothing.
                                if (barcode2_length != currentBRD.getBarcode2_length()) {
                                    et_barcode_2.setText("");
                                    ToastTools.showToast(EzBillZXingScanner.this, getString(R.string.barcode2_must_scan), 2000);
                                }

                                barcode2_length = currentBRD.getBarcode2_length();

                                if (barcode3_length != currentBRD.getBarcode3_length()) {
                                    et_barcode_3.setText("");
                                    ToastTools.showToast(EzBillZXingScanner.this, getString(R.string.barcode3_must_scan), 2000);
                                }

                                barcode3_length = currentBRD.getBarcode3_length();

                                Log.d(TAG, "xbarcode1_length: " + barcode1_length);
                                Log.d(TAG, "xbarcode2_length: " + barcode2_length);
                                Log.d(TAG, "xbarcode3_length: " + barcode3_length);
                                break;
                            }
                        }
                    }
                }
            } else {
                // With a rule already matched, its lengths apply to every scan, whichever field
                // the scan is meant for.
                barcode1_length = currentBRD.getBarcode1_length();
                barcode2_length = currentBRD.getBarcode2_length();
                barcode3_length = currentBRD.getBarcode3_length();

                Log.d(TAG, "ybarcode1_length: " + barcode1_length);
                Log.d(TAG, "ybarcode2_length: " + barcode2_length);
                Log.d(TAG, "ybarcode3_length: " + barcode3_length);
            }

            // Fields are filled purely by length and only when empty, so a repeat scan never
            // overwrites. The three tests are independent: a text whose length equals two targets
            // fills both empty fields.
            if (result.getText().length() == barcode1_length) {
                if (et_barcode_1.getText().toString().equals("")) {
                    et_barcode_1.setText(result.getText().replace(" ", "-"));
                    barcode_1_format = result.getBarcodeFormat().toString();
                }
            }

            if (result.getText().length() == barcode2_length) {
                Log.d(TAG, "et_barcode_2.getText().toString():" + et_barcode_2.getText().toString());
                if (et_barcode_2.getText().toString().equals("")) {
                    et_barcode_2.setText(result.getText().replace(" ", "-"));
                    barcode_2_format = result.getBarcodeFormat().toString();
                }
            }

            if (result.getText().length() == barcode3_length) {
                if (et_barcode_3.getText().toString().equals("")) {
                    et_barcode_3.setText(result.getText().replace(" ", "-"));
                    barcode_3_format = result.getBarcodeFormat().toString();
                }
            }

            // Once all three fields hold text, the preview stays stopped with barcodeScanned true;
            // otherwise scanning resumes for the rest.
            checkStatus();
            if (et_barcode_1.getText().toString().length() > 0 && et_barcode_2.getText().toString().length()  > 0 && et_barcode_3.getText().toString().length()  > 0) {
                zXingScannerView.stopCameraPreview();
            } else {
                barcodeScanned = false;
                zXingScannerView.resumeCameraPreview(EzBillZXingScanner.this);
            }
        } else if (billType.equals("parking")) {
            Log.d(TAG, "GetResult:" + result.getText() + ", format:" + result.getBarcodeFormat());
            tv_scan_result.setText(result.getText().replace(" ", "-"));

            int barcode1_length = 9;
            int barcode2_length = 15;
            if (currentBRD == null) {
                if (rulesList != null && rulesList.getList().size() > 0) {
                    int barcode1_length_value = result.getText().length();

                    for (BarcodeRulesData barcodeRulesData: rulesList.getList()) {
                        if (barcodeRulesData.getBarcode1_length() == barcode1_length_value) {
                            String agency_code = result.getText().substring(barcode1_length_value - 3, barcode1_length_value);

                            Log.d(TAG, "agency_code:" + agency_code);
                            if (agency_code.equals(barcodeRulesData.getAgency_code())) {
                                currentBRD = barcodeRulesData;

                                barcode1_length = barcodeRulesData.getBarcode1_length();

                                // The parking default for barcode 2 is 15, not 16 as for
                                // three-stage bills, so the clearing test compares against that
                                // value.
                                if (barcode2_length != currentBRD.getBarcode2_length()) {
                                    et_barcode_2.setText("");
                                    ToastTools.showToast(EzBillZXingScanner.this, getString(R.string.barcode2_must_scan), 2000);
                                }

                                barcode2_length = currentBRD.getBarcode2_length();

                                Log.d(TAG, "xbarcode1_length: " + barcode1_length);
                                Log.d(TAG, "xbarcode2_length: " + barcode2_length);
                                break;
                            }
                        }
                    }
                }
            } else {
                barcode1_length = currentBRD.getBarcode1_length();
                barcode2_length = currentBRD.getBarcode2_length();

                Log.d(TAG, "ybarcode1_length: " + barcode1_length);
                Log.d(TAG, "ybarcode2_length: " + barcode2_length);
            }

            if (result.getText().length() == barcode1_length) {
                if (et_barcode_1.getText().toString().equals("")) {
                    et_barcode_1.setText(result.getText().replace(" ", "-"));
                    barcode_1_format = result.getBarcodeFormat().toString();
                }
            }

            if (result.getText().length() == barcode2_length) {
                if (et_barcode_2.getText().toString().equals("")) {
                    et_barcode_2.setText(result.getText().replace(" ", "-"));
                    barcode_2_format = result.getBarcodeFormat().toString();
                }
            }

            checkStatus();
            if (et_barcode_1.getText().toString().length() > 0 && et_barcode_2.getText().toString().length()  > 0) {
                zXingScannerView.stopCameraPreview();
            } else {
                barcodeScanned = false;
                zXingScannerView.resumeCameraPreview(EzBillZXingScanner.this);
            }
        }
    }

    /**
     * 演示使用AlertDialog显示扫描到的结果
     */
    private void showAlertDialog(String text) {
        // OK releases the camera and returns the raw text as the message with RESULT_OK. Cancel
        // resumes the preview only if a scan had halted it. setCancelable(false) means the dialog
        // closes only through one of the two buttons.
        new AlertDialog.Builder(this)
                .setTitle(DataConfig.getInstance().getApp_name())
                .setCancelable(false)
                .setMessage(text)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        release();

                        // setResult
                        Intent intent = getIntent();
                        intent.putExtra("message", text);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (barcodeScanned) {
                            barcodeScanned = false;
                            zXingScannerView.resumeCameraPreview(EzBillZXingScanner.this);
                        }
                    }
                })
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key releases the camera before the superclass handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            release();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Detaching the handler, stopping the camera and nulling the field make the body run only
     * once. The null checks in onPause, onResume and here skip the view afterwards.
     */
    private void release() {
        if (zXingScannerView != null) {
            zXingScannerView.setResultHandler(null);
            zXingScannerView.stopCamera();
            zXingScannerView = null;
        }
    }
}
