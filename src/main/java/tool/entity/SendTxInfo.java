/*
 * Payload that the controller submits to the withdrawal and rebalance endpoints. It carries the
 * inherited TxInfo fields plus the signed transaction data and optional order ids. Null fields are
 * omitted when serialized to JSON.
 */
package tool.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SendTxInfo extends TxInfo {

    private static final long serialVersionUID = -2953256079955591061L;
    /**
     * 签名后参数
     */
    private String signedTransactionData;

    public String getSignedTransactionData() {
        return signedTransactionData;
    }

    public void setSignedTransactionData(String signedTransactionData) {
        this.signedTransactionData = signedTransactionData;
    }

    public SendTxInfo() {

    }

    public SendTxInfo(String signedTransactionData) {
        this.signedTransactionData = signedTransactionData;
    }

    /**
     * Copies five TxInfo fields. A null txInfo leaves them unset, but the signed data is still
     * stored.
     */
    public SendTxInfo(TxInfo txInfo, String signedTransactionData) {
        if (txInfo != null) {
            this.setAddress(txInfo.getAddress());
            this.setContractAddress(txInfo.getContractAddress());
            this.setChainId(txInfo.getChainId());
            this.setEncodedFunction(txInfo.getEncodedFunction());
            this.setFunctionSelector(txInfo.getFunctionSelector());
        }
        this.setSignedTransactionData(signedTransactionData);
    }

    /**
     * The controller fills this only for batch transfers. Balance requests leave it null, so it is
     * omitted from the JSON.
     */
    private List<Integer> orderIds;

    public List<Integer> getOrderIds() {
        return orderIds;
    }

    public void setOrderIds(List<Integer> orderIds) {
        this.orderIds = orderIds;
    }

}
