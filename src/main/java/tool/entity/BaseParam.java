/*
 * Request body carrying only a chain id, which stays null if absent.
 */
package tool.entity;

public class BaseParam {

    private Integer chainId;

    public Integer getChainId() {
        return this.chainId;
    }

    public void setChainId(Integer chainId) {
        this.chainId = chainId;
    }
}
