/*
 * Groups the codecs the SDK applies to requests and answers: Base64 text, DES with padding, and
 * MD5 hex digests. Base64 and DES failures are logged and yield an empty array rather than an
 * exception, so callers must treat a zero-length result as failure. MD5 failures throw instead.
 */
package com.meltavex.rmob.base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 请求加解密与摘要工具
 */
public class RmobSecureKits {

    public static class Base64 {

        /** 编码，不换行 */
        public static String encode(byte[] data) {
            return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
        }

        /** 无法解码时返回空数组 */
        public static byte[] decode(String data) {
            try {
                return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                RmobLogUtils.e(e.getMessage());
                return new byte[0];
            }
        }

        /** Base64的PNG数据转为Bitmap */
        public static Bitmap getBitmap(String data) {
            byte[] image = decode(data);
            // A string that fails to decode gives an empty array, for which decodeByteArray
            // returns null, so callers can receive a null Bitmap.
            return BitmapFactory.decodeByteArray(image, 0, image.length);
        }
    }

    /** DES/ECB/PKCS5Padding，取密钥前8个字节 */
    public static class DES {

        private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

        public static byte[] encrypt(byte[] data) {
            // Encryption always uses the bytes of RmobSdkInfo.KEY, while decrypt takes its key
            // from the caller. DESKeySpec throws on a key shorter than 8 bytes; that exception
            // lands in doFinal's catch, which returns an empty array.
            return doFinal(Cipher.ENCRYPT_MODE, data, RmobSdkInfo.KEY.getBytes());
        }

        /** 无法解密时返回空数组 */
        public static byte[] decrypt(byte[] data, byte[] key) {
            return doFinal(Cipher.DECRYPT_MODE, data, key);
        }

        private static byte[] doFinal(int mode, byte[] data, byte[] key) {
            try {
                // A new Cipher is built on every call, so no cipher state is shared between calls.
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
                return cipher.doFinal(data);
            } catch (Exception e) {
                RmobLogUtils.e(e.getMessage());
                return new byte[0];
            }
        }
    }

    public static class MD5 {

        /** 32位小写十六进制 */
        public static String getMD5(String text) {
            try {
                byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    // Masking widens the signed byte to 0..255, so each byte gives exactly two hex
                    // digits; for example, byte -1 becomes ff, not ffffffff.
                    hex.append(String.format("%02x", b & 0xff));
                }
                return hex.toString();
            } catch (Exception e) {
                // MD5 and UTF-8 are always available on the Java platform, so this only turns the
                // checked exceptions into an unchecked one.
                throw new IllegalStateException(e);
            }
        }
    }
}
