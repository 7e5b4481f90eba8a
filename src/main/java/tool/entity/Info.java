/*
 * A mutable bean holding what is needed to build one transaction: nonce, gas price and gas limit
 * as BigInteger, and the chain id as a hex string, so chain 97 is written 0x61. The TRON field
 * holds a whole unsigned transaction instead, and it stays null unless it is set. Every field
 * starts as null, so callers must check before doing arithmetic.
 */
package tool.entity;

import java.math.BigInteger;

public class Info {

    private BigInteger nonce;

    private BigInteger gasPrice;

    private BigInteger gasLimit;

    /**
     * 十六进制链ID, 如 0x61
     */
    private String chainId;

    /**
     * 未签名的TRON交易(protobuf字节的十六进制)
     */
    private String hexTransaction;

    public BigInteger getNonce() {
        return nonce;
    }

    public void setNonce(BigInteger nonce) {
        this.nonce = nonce;
    }

    public BigInteger getGasPrice() {
        return gasPrice;
    }

    public void setGasPrice(BigInteger gasPrice) {
        this.gasPrice = gasPrice;
    }

    public BigInteger getGasLimit() {
        return gasLimit;
    }

    public void setGasLimit(BigInteger gasLimit) {
        this.gasLimit = gasLimit;
    }

    public String getChainId() {
        return chainId;
    }

    public void setChainId(String chainId) {
        this.chainId = chainId;
    }

    public String getHexTransaction() {
        return hexTransaction;
    }

    public void setHexTransaction(String hexTransaction) {
        this.hexTransaction = hexTransaction;
    }
}
