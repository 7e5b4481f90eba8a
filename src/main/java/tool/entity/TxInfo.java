/*
 * A serializable bean that describes one contract call: the sending address, the chain id, the
 * target contract, the hex call data, its selector and a gas figure kept as text. Unlike Info, the
 * chain id here is a plain Integer, for example 97 rather than 0x61. Every field may be null until
 * it is set.
 */
package tool.entity;

import java.io.Serializable;

public class TxInfo implements Serializable {

    /**
     * A fixed serial version, so serialized copies stay readable while the fields remain
     * compatible.
     */
    private static final long serialVersionUID = 4137480924416207536L;

    private String address;

    private Integer chainId;

    private String contractAddress;

    private String encodedFunction;

    private String functionSelector;

    private String gasRequired;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getChainId() {
        return chainId;
    }

    public void setChainId(Integer chainId) {
        this.chainId = chainId;
    }

    public String getContractAddress() {
        return contractAddress;
    }

    public void setContractAddress(String contractAddress) {
        this.contractAddress = contractAddress;
    }

    public String getEncodedFunction() {
        return encodedFunction;
    }

    public void setEncodedFunction(String encodedFunction) {
        this.encodedFunction = encodedFunction;
    }

    public String getFunctionSelector() {
        return functionSelector;
    }

    public void setFunctionSelector(String functionSelector) {
        this.functionSelector = functionSelector;
    }

    public String getGasRequired() {
        return gasRequired;
    }

    public void setGasRequired(String gasRequired) {
        this.gasRequired = gasRequired;
    }
}
