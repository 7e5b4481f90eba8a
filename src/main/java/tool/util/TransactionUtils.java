/*
 * Builds the packed bytes argument of a multiSend call from parallel lists. Each token entry wraps
 * a transfer call to its token contract, and each native entry carries no call data. Each part is
 * assembled as one hex string and decoded to bytes once, so the combined form is every token entry
 * followed by every native entry. Either loop is driven by the size of its first list.
 */
package tool.util;

import java.math.BigInteger;
import java.util.List;

import org.web3j.abi.TypeEncoder;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.utils.Numeric;

/**
 * multiSend(bytes)的打包: 每笔为20字节目标地址, uint256金额, uint256数据长度, 数据
 */
public class TransactionUtils {

    public static byte[] getErc20TransactionsInBytes(List<String> erc20s, List<String> tos, List<BigInteger> values) {
        return Numeric.hexStringToByteArray(erc20Transactions(erc20s, tos, values));
    }

    public static byte[] getEthTransactionsInBytes(List<String> tos, List<BigInteger> values) {
        return Numeric.hexStringToByteArray(ethTransactions(tos, values));
    }

    public static byte[] getTransactionsInBytes(List<String> erc20s, List<String> erc20Tos, List<BigInteger> erc20Values,
                                                List<String> ethTos, List<BigInteger> ethValues) {
        // Joining the hex strings before decoding keeps the order fixed: every token entry comes
        // before every native entry.
        return Numeric.hexStringToByteArray(erc20Transactions(erc20s, erc20Tos, erc20Values) + ethTransactions(ethTos, ethValues));
    }

    private static String erc20Transactions(List<String> erc20s, List<String> tos, List<BigInteger> values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < erc20s.size(); i++) {
            // TransactionTool.getTransferData builds each token entry; the token and the receiver
            // are first normalized from TRON base58 to hex.
            sb.append(TransactionTool.getTransferData(toHex(erc20s.get(i)), toHex(tos.get(i)), values.get(i)));
        }
        return sb.toString();
    }

    private static String ethTransactions(List<String> tos, List<BigInteger> values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tos.size(); i++) {
            // The 0x prefix is stripped so the fields join into one continuous hex string.
            sb.append(Numeric.cleanHexPrefix(toHex(tos.get(i))));
            // Packed uint256 is a full 32-byte word; for example, 1000000 becomes 64 hex digits
            // ending in f4240.
            sb.append(Numeric.cleanHexPrefix(TypeEncoder.encodePacked(new Uint256(values.get(i)))));
            // A data length of zero means no call data follows, so a native entry is 20 + 32 + 32
            // = 84 bytes.
            sb.append(Numeric.cleanHexPrefix(TypeEncoder.encodePacked(new Uint256(BigInteger.ZERO))));
        }
        return sb.toString();
    }

    /**
     * TRON的base58地址(T...)转为0x地址
     */
    private static String toHex(String address) {
        // Only strings that start with T are converted; anything else, including 0x addresses,
        // passes through unchanged.
        return address.startsWith("T") ? TronTransactionTool.base58ToHex(address) : address;
    }
}
