package ez.ezprice2.other;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class md5 {

    /**
     * MD5 of the UTF-8 bytes as 32 lowercase hex digits, e.g. "abc" gives
     * "900150983cd24fb0d6963f7d28e17f72" (the same as PHP's md5()).
     */
    public String getMD5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // & 0xff turns the signed byte into 0..255, and %02x keeps the leading zero.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
