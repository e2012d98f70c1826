/*
 * Appends text to, and reads whole text files from, the app's private internal storage through
 * Context, logging errors instead of throwing them.
 */
package taltezo.common.hybridframe.tools;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtils2 {
    public static final String ENCODING = "UTF-8";

    public void writeFileData(Context context, String fileName, String message) {
        try {
            // MODE_APPEND adds to an existing file or creates it. The message bytes use the
            // platform default charset.
            FileOutputStream fout = context.openFileOutput(fileName, Context.MODE_APPEND);
            byte[] bytes = message.getBytes();
            fout.write(bytes);
            fout.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String readFileData(Context context, String fileName) {
        String res = "";
        try {
            // Returns "" when the file is missing or reading fails. available() sizes the buffer,
            // and the bytes are decoded as UTF-8.
            FileInputStream fin = context.openFileInput(fileName);
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            res = new String(buffer, ENCODING);
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

}
