/*
 * Computes HMAC-SHA256 over UTF-8 text, using a UTF-8 secret as the key. The 32-byte MAC comes
 * back as 64 hex characters; a null data or secret throws.
 */
package tool.util;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

    /**
     * HmacSHA256签名, 返回小写十六进制
     */
    public static String encryptByHmacSha256(String data, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
