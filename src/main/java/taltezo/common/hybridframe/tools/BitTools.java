/*
 * Reads the CPU ABI lists from Build. One method tells whether any supported ABI is an x86
 * variant, and the other picks the preferred ABI for the bitness the app runs under.
 */
package taltezo.common.hybridframe.tools;

import android.content.Context;
import android.os.Build;

public class BitTools {

    public static boolean checkIfCPUx86() {
        for (String abi : Build.SUPPORTED_ABIS) {
            // startsWith matches both "x86" and "x86_64".
            if (abi.startsWith("x86")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 目前 App 執行的架構：64 或 32 位元的 ABI 名稱。
     */
    public static String getArchType(Context context) {
        // The app counts as 64-bit when the device lists 64-bit ABIs and its native library path
        // contains "64", as in a folder ending in arm64. Otherwise the first of all supported ABIs
        // is used.
        String[] abis = Build.SUPPORTED_64_BIT_ABIS.length > 0 && context.getApplicationInfo().nativeLibraryDir != null
                && context.getApplicationInfo().nativeLibraryDir.contains("64")
                ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_ABIS;
        return abis.length > 0 ? abis[0] : "";
    }
}
