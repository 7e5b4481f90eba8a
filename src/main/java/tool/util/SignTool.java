/*
 * Turns a hex private key into web3j Credentials, from which getAddress reads the derived account
 * address.
 */
package tool.util;

import org.web3j.crypto.Credentials;

public class SignTool {

    public static Credentials getCredentials(String privateKey) {
        return Credentials.create(privateKey);
    }

    /**
     * 私钥对应的0x地址
     */
    public static String getAddress(String privateKey) {
        return getCredentials(privateKey).getAddress();
    }
}
