/*
 * Handles NFC tag discovery while the app is running. When no MainActivity is registered in
 * ActivitySet, it finishes at once. Otherwise, for tag, tech or NDEF discovery intents that carry
 * a tag id, it decodes the tag id into several number formats and stores them as NFCData in
 * DataConfig. It then hands the 4H4H10D form to the web page callback held by MainActivity. It
 * shows a toast, returns to MainActivity and finishes.
 */
package tw.pelnovia.taltezo.hybridframe;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import taltezo.common.hybridframe.activity.ActivitySet;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.NFCData;
import taltezo.common.hybridframe.tools.ToastTools;

import java.math.BigInteger;

/**
 * 掃描TAG
 */
public class TagNFC extends Activity {

    private String TAG = TagNFC.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        Intent intentFinish= new Intent();
        MainActivity main = (MainActivity) ActivitySet.get(MainActivity.class.getName());
        if (main != null) {
            Intent intent = getIntent();

            String action = intent.getAction();
            Log.d (TAG, "action:"+action);
            // 取得ACTION
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

                if (intent.getExtras() != null) {

                    for (String key : intent.getExtras().keySet()) {
                        Object obj = intent.getExtras().get(key);

                        Log.d(TAG, "intent.getExtras().keySet() key:" + key + ", value:" + obj.toString());

                    }
                }

                //分辨NTAG的類型
                Parcelable[] messages = intent.getParcelableArrayExtra(
                        NfcAdapter.EXTRA_NDEF_MESSAGES);

                if (messages != null) {
                    NdefMessage[] ndefMsgs = new NdefMessage[messages.length];
                    for (int i = 0; i < messages.length; i++) {
                        ndefMsgs[i] = (NdefMessage) messages[i];
                    }
                }
                // 有 NDEF 訊息的標籤一樣取它的 id
                if (intent.getByteArrayExtra(NfcAdapter.EXTRA_ID) != null) {
                    byte[] idBytes = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

                    // BigInteger reads the bytes as a signed big-endian number, and intValue keeps
                    // only its low 32 bits.
                    int id = new BigInteger(idBytes).intValue();

                    Log.d(TAG, "id:" + id);
                    Parcelable tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    Log.d(TAG, "tag:" + tag.toString());

                    // Must run before the callback below, because that callback reads the NFCData
                    // this call puts into DataConfig.
                    String code = dumpTagData(tag);

                    Log.d(TAG, "nfc_id:" + code);

                    // The page is notified only when MainActivity has both a listening web view
                    // and a callback name set.
                    if (main.listenGetNfcWVV != null && main.listenGetNfcCallback != null) {
                        main.listenGetNfcWVV.callBackToHTMLByString(main.listenGetNfcCallback,DataConfig.getInstance().getNfc_data().getCode_4H4H10D());
                    }
                }

            }

            // The toast appears for any action once MainActivity exists, even when no tag was
            // read.
            ToastTools.showToast (main, "NFC TAG", Toast.LENGTH_SHORT);
            //切換畫面
            intentFinish.setClass(this,MainActivity.class);
            startActivity(intentFinish);
            finish();
        } else {
            finish();
        }
    }


    //將tag資料轉出
    private String dumpTagData(Parcelable p) {

        Tag tag = (Tag) p;
        NFCData nfcData = new NFCData();

        byte[] id = tag.getId();

        // Only getReversed's value is returned. The other forms reach callers through the stored
        // NFCData.
        nfcData.setId(new BigInteger(id).intValue());
        nfcData.setCode_hex(getHex(id));
        nfcData.setCode_decimal(getDec(id));
        nfcData.setCode_reversed(getReversed(id));

        String code_4H4H10D = get4H4H10D(getHex(id));

        nfcData.setCode_4H4H10D(code_4H4H10D);

        DataConfig.getInstance().setNfc_data(nfcData);

        return String.valueOf(getReversed(id));
    }

    /**
     * Writes bytes last-to-first as lowercase two-digit hex joined by spaces. For example, {0x04,
     * 0xA1, 0x2B, 0x7C} becomes "7c 2b a1 04".
     */
    private String getHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = bytes.length - 1; i >= 0; --i) {
            int b = bytes[i] & 0xff;
            if (b < 0x10)
                sb.append('0');
            sb.append(Integer.toHexString(b));
            if (i > 0) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Needs exactly four hex groups, otherwise it returns "not support". An empty id gives one
     * empty group, so it also returns "not support". Each pair of groups is read as a 16-bit
     * number padded to five digits. For example, "7c 2b a1 04" gives 31787 and 41220, so the
     * result is "3178741220". The maximum value, 65535, always fits in five digits.
     */
    private String get4H4H10D(String hex) {

        String[] hexs = hex.split(" ");

        if (hexs.length != 4) {
            return "not support";
        }

        String first = "";
        String last= "";

        String h1 = hexs[0]+hexs[1];
        String h2 = hexs[2]+hexs[3];


        first = first + Integer.parseInt(h1, 16);

        while (first.length()<5) {
            first= "0" + first;
        }

        last = last + Integer.parseInt(h2, 16);

        while (last.length()<5) {
            last= "0" + last;
        }


        return first+last;

    }


    /**
     * Treats the first byte as least significant. For example, {0x04, 0xA1, 0x2B, 0x7C} gives
     * 0x7C2BA104 = 2083234052.
     */
    private long getDec(byte[] bytes) {
        long result = 0;
        long factor = 1;
        for (int i = 0; i < bytes.length; ++i) {
            long value = bytes[i] & 0xffl;
            result += value * factor;
            factor *= 256l;
        }
        return result;
    }

    /**
     * Treats the first byte as most significant. The same bytes give 0x04A12B7C = 77671292.
     */
    private long getReversed(byte[] bytes) {
        long result = 0;
        long factor = 1;
        for (int i = bytes.length - 1; i >= 0; --i) {
            long value = bytes[i] & 0xffl;
            result += value * factor;
            factor *= 256l;
        }
        return result;
    }




}
