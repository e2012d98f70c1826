/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, and hashes strings to MD5
 * hex. AES output and input are Base64 text. Every call shares one static AES key string. The
 * define-key methods set that key, and it stays in place for later calls. Only when the key is
 * null does encrypt or decrypt load one from shared preferences, where a random key is stored
 * wrapped by an RSA pair in the Android key store. Each AES call takes its IV from the first 16
 * characters of the current key.
 */
package taltezo.common.hybridframe.tools;

import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Log;

import taltezo.common.hybridframe.data.DataConfig;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class AESTools {
    /**
     * Overwritten with the first 16 characters of AES_KEY on every encrypt or decrypt, so it only
     * reflects the most recent call.
     */
    public static String VIPARA = "aabbccddeeffgghh";
    public static final String ENCODING = "UTF-8";
    /**
     * 32 ASCII characters give 32 key bytes, which selects AES-256, and a 16-character key gives
     * AES-128; whichever define-key call ran last replaces it.
     */
    private static String AES_KEY = "aabbccddeeffgghhiijjkkllmmnnoopp";

    //隨機產生
    private static String getRandomString() {
        SecureRandom r = new SecureRandom();
        // 32 bytes encode to 44 Base64 characters, and getAESKey keeps only the first 32 of them.
        byte[] randomBytes = r.generateSeed(32); // 產生32個"密鑰種子"

        byte[] encode = Base64.encodeBase64(randomBytes);
        return new String(encode);
    }

    /**
     * Returns the key stored under "aes" in the DataConfig preferences, or null if any step
     * throws; getKeyStore must run first because both branches use the static keyStore through the
     * RSA helpers.
     */
    private static String getAESKey() {
        String str = null;
        try {
            SharedPreferences sharedPreferences = DataConfig.getInstance().getSharedPrefForAES();
            String aes_str = sharedPreferences.getString("aes", null);
            if(aes_str == null) {
                //第一次啟用，產生資料，並且倒存
                String tmp_c = getRandomString().toUpperCase().substring(0, 32);
                str = tmp_c;
                // encryptRSA returns null on failure, and putString with a null value removes the
                // entry, so the next lookup takes this branch again and creates a different key.
                final String enc = encryptRSA(tmp_c);
                sharedPreferences.edit().putString("aes", enc).apply();
            }else {
                //非第一次啟用，解碼
                str = decryptRSA(aes_str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    public static String getMD5(String str) {
        String out_string = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset; a null str throws here, is caught, and
            // the method returns null.
            md.update(str.getBytes());
            // Signum 1 makes the 16-byte digest a non-negative number, so the hex output has no
            // minus sign.
            BigInteger hash = new BigInteger(1,md.digest());
            // 32 hex digits, leading zeros kept
            out_string = String.format("%032x", hash);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out_string;
    }

    public static String encode_aes_use_define_key(String p , String define_key) {
        // Sets the shared key for this call and every later encrypt or decrypt; a null key makes
        // encrypt fall back to the stored key.
        AES_KEY = define_key;
        return encrypt(p);
    }

    public static String decode_aes_use_define_key(String c , String define_key) {
        AES_KEY = define_key;
        return decrypt(c);
    }

    //加密
    private static String encrypt(String secretStr) {
        String encryptMW = "";
        // AES_KEY starts non-null, so this branch runs only after a define-key call passed null.
        if(AES_KEY == null) {
            getKeyStore();
            AES_KEY = getAESKey();
            if (AES_KEY == null) {
                return encryptMW;
            }
        }
        // A key shorter than 16 characters throws StringIndexOutOfBoundsException here, outside
        // the try block, so the caller gets the exception rather than an empty string.
        VIPARA = AES_KEY.substring(0, 16);

        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(VIPARA.getBytes());
            // The key's byte count must be 16, 24 or 32, or init throws; the catch then leaves the
            // result empty.
            SecretKeySpec secretKey = new SecretKeySpec(AES_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);

            byte[] encrypted = cipher.doFinal(secretStr.getBytes(ENCODING));
            byte[] encode = Base64.encodeBase64(encrypted);
            encryptMW = new String(encode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty input still pads to one 16-byte block, which is 24 Base64 characters, so an
        // empty return can only mean failure.
        return encryptMW;
    }

    //解密
    private static String decrypt(String secretStr) {
        String decryptMW = "";
        if(AES_KEY == null) {
            getKeyStore();
            AES_KEY = getAESKey();
            if (AES_KEY == null) {
                return decryptMW;
            }
        }
        VIPARA = AES_KEY.substring(0, 16);

        try {
            // Must mirror encrypt: same key, same 16-character IV and UTF-8 text; a wrong key or
            // corrupt input normally fails the padding check in doFinal and returns an empty
            // string.
            byte[] decode = Base64.decodeBase64(secretStr.getBytes());
            IvParameterSpec ivParameterSpec = new IvParameterSpec(VIPARA.getBytes());
            SecretKeySpec secretKey = new SecretKeySpec(AES_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            byte[] decrypted = cipher.doFinal(decode);
            decryptMW = new String(decrypted, ENCODING);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptMW;
    }


    private static final String ALIAS = "wistrend";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static KeyStore keyStore;

    /**
     * Loads the Android key store into the static keyStore that the RSA helpers read, then makes
     * sure the RSA pair exists; the entry check only logs, and createNewKeys runs either way.
     */
    private static void getKeyStore() {
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(ALIAS, null);
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                Log.w("getAESKey", "Not an instance of a PrivateKeyEntry");
            }

            createNewKeys();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private static String encryptRSA(String s) throws Exception {
        try {
            // Returns null when no certificate exists under the alias, as below API level M where
            // createNewKeys generates nothing; the catch turns the resulting exception into that
            // null.
            PublicKey publicKey = keyStore.getCertificate(ALIAS).getPublicKey();
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] byteCipher = cipher.doFinal(s.getBytes());
            // DEFAULT flags may insert line breaks; decryptRSA decodes with the same flags, so
            // stored values round-trip.
            return android.util.Base64.encodeToString(byteCipher, android.util.Base64.DEFAULT);
        } catch (Exception e) {
        }
        return null;
    }

    private static String decryptRSA(String s) throws Exception {
        try {
            PrivateKey privateKey = (PrivateKey)keyStore.getKey(ALIAS, null);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] d = android.util.Base64.decode(s, android.util.Base64.DEFAULT);
            byte[] decodeData = cipher.doFinal(d);
            return new String(decodeData);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Generates an RSA pair under ALIAS for encryption and decryption with PKCS1 padding; it
     * returns without generating when the alias already exists, when keyStore is null, or below
     * API level M.
     */
    private static void createNewKeys() throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchPaddingException {
        String alias = ALIAS;
        try {
            if (TextUtils.isEmpty(alias)) {
                return;
            }

            if(keyStore.containsAlias(alias)) {
                return;
            }
        } catch (NullPointerException ex) {
            // keyStore is null when loading the Android key store failed
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            kpg.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).build());
            kpg.generateKeyPair();
        }
    }
}
