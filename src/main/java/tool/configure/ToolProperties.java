/*
 * Holds settings bound by Spring from properties under the "tool" prefix: the endpoint URLs that
 * ApiUtils reads to fetch transaction parameters and currency lists, to request estimates and to
 * submit withdrawal and rebalance transactions, plus keystore and password values. It is a Spring
 * bean, so other components inject it and read values through the getters. A property left unset
 * stays null.
 */
package tool.configure;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = ToolProperties.TOOL_PREFIX)
public class ToolProperties {
    /**
     * Spring Boot's relaxed binding lets a key such as tool.tx-param-url fill txParamUrl.
     */
    public static final String TOOL_PREFIX = "tool";

    /**
     * getTxParam appends "?chainId=..." directly to this value.
     */
    private String txParamUrl;

    /**
     * getErc20sForBalance appends "?chainId=..." directly to this value.
     */
    private String currencyUrl;

    private String estimationUrl;

    /**
     * Used by submitWithdrawalTransaction as the POST target.
     */
    private String withdrawalUrl;

    /**
     * Used by submitRebalanceTransaction as the POST target.
     */
    private String rebalanceUrl;

    private String keystore;

    private String password;

    public String getKeystore() {
        return keystore;
    }

    public void setKeystore(String keystore) {
        this.keystore = keystore;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTxParamUrl() {
        return txParamUrl;
    }

    public void setTxParamUrl(String txParamUrl) {
        this.txParamUrl = txParamUrl;
    }

    public String getCurrencyUrl() {
        return currencyUrl;
    }

    public void setCurrencyUrl(String currencyUrl) {
        this.currencyUrl = currencyUrl;
    }

    public String getEstimationUrl() {
        return estimationUrl;
    }

    public void setEstimationUrl(String estimationUrl) {
        this.estimationUrl = estimationUrl;
    }

    public String getRebalanceUrl() {
        return rebalanceUrl;
    }

    public void setRebalanceUrl(String rebalanceUrl) {
        this.rebalanceUrl = rebalanceUrl;
    }

    public String getWithdrawalUrl() {
        return withdrawalUrl;
    }

    public void setWithdrawalUrl(String withdrawalUrl) {
        this.withdrawalUrl = withdrawalUrl;
    }
}
