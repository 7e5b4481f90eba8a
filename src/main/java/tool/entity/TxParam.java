/*
 * Holds one batch payout as parallel lists. When TransactionUtils receives these lists, it steps
 * through erc20s by index and reads erc20Tos and erc20Values at the same index. A shorter receiver
 * list or value list therefore throws IndexOutOfBoundsException, and extra entries are silently
 * ignored. ethTos drives the native loop in the same way. An address may be 0x hex or a TRON
 * base58 address starting with T.
 */
package tool.entity;

import java.math.BigInteger;
import java.util.List;

/**
 * 批量转账参数, 各列表按下标对齐
 */
public class TxParam {

    private List<String> erc20s;

    private List<String> erc20Tos;

    private List<BigInteger> erc20Values;

    private List<String> ethTos;

    private List<BigInteger> ethValues;

    public List<String> getErc20s() {
        return erc20s;
    }

    public void setErc20s(List<String> erc20s) {
        this.erc20s = erc20s;
    }

    public List<String> getErc20Tos() {
        return erc20Tos;
    }

    public void setErc20Tos(List<String> erc20Tos) {
        this.erc20Tos = erc20Tos;
    }

    public List<BigInteger> getErc20Values() {
        return erc20Values;
    }

    public void setErc20Values(List<BigInteger> erc20Values) {
        this.erc20Values = erc20Values;
    }

    public List<String> getEthTos() {
        return ethTos;
    }

    public void setEthTos(List<String> ethTos) {
        this.ethTos = ethTos;
    }

    public List<BigInteger> getEthValues() {
        return ethValues;
    }

    public void setEthValues(List<BigInteger> ethValues) {
        this.ethValues = ethValues;
    }
}
