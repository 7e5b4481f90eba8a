/*
 * Calls a remote service over HTTP with signed requests and decodes its Result replies. doPostJson
 * and doGetJson build each request, add key, signature and timestamp headers, and return the
 * response text, or an empty string when the call throws. The other methods take endpoint URLs
 * from ToolProperties, serialize the body or build the query string, deserialize the reply, and
 * turn any code other than 200 into a BizException carrying the remote message, code and
 * description. getErc20sForBalance also drops addresses listed in nativeCurrencyMap.
 */
package tool.util;

import com.fasterxml.jackson.core.type.TypeReference;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import tool.configure.ToolProperties;
import tool.entity.BizException;
import tool.entity.Info;
import tool.entity.Result;
import tool.entity.SendTxInfo;
import tool.entity.TxInfo;
import tool.entity.TxParam;

@Component
public class ApiUtils {

    /**
     * Sent as the X-PAY-KEY header on every request.
     */
    @Value("${mer.apiKey}")
    private String apiKey;

    /**
     * Keys the request signature. The shown code never sends it in a header or body.
     */
    @Value("${mer.apiSecret}")
    private String apiSecret;

    @Autowired
    private ToolProperties toolProperties;

    /**
     * Shared placeholder value, so nativeCurrencyMap acts as a set of addresses.
     */
    public final static Object PRESENT = new Object();
    /**
     * Addresses that getErc20sForBalance treats as native currency and leaves out of its result.
     * The static block fills it, and this class never changes it afterwards.
     */
    public final static Map<String, Object> nativeCurrencyMap = new HashMap<>(16);

    static {
        nativeCurrencyMap.put("0x0000000000000000000000000000000000000000", PRESENT);
        nativeCurrencyMap.put("T9yD14Nj9j7xAB4dbGeiX9h8unkKHxuWwb", PRESENT);
    }


    /**
     * Creates a new client for each call and closes it in finally. An exception during the
     * exchange is printed and swallowed, so the caller receives the empty string and only the HTTP
     * response body otherwise.
     */
    public String doPostJson(String url, String json) {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        CloseableHttpResponse response = null;
        String resultString = "";
        try {
            HttpPost httpPost = new HttpPost(url);
            StringEntity entity = new StringEntity(json, ContentType.create("application/json", "utf-8"));
            httpPost.setEntity(entity);
            httpPost.setHeader("Accept", "application/json");
            // 添加签名
            StringBuilder sb = new StringBuilder();
            // The timestamp is whole seconds since the epoch. The same string is signed and sent
            // as X-PAY-TIMESTAMP, so the two always match.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
            sb.append(timestamp);
            sb.append("POST");
            // Only the URL path is signed, not the host. For path /api/x, body {"a":1} and
            // timestamp 1700000000, the signed text is 1700000000POST/api/x{"a":1}.
            sb.append(new URL(url).getPath());
            sb.append(json);
            String apiSign = SecurityUtils.encryptByHmacSha256(sb.toString(), apiSecret);
            httpPost.setHeader("X-PAY-KEY", apiKey);
            httpPost.setHeader("X-PAY-SIGN", apiSign);
            httpPost.setHeader("X-PAY-TIMESTAMP", timestamp);
            // 配置信息
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(10000)//设置连接超时时间
                    .setConnectionRequestTimeout(10000) // 设置请求超时时间
                    .setSocketTimeout(10000)
                    .build();
            // Connect, pool-wait and socket read timeouts are each 10 seconds.
            httpPost.setConfig(requestConfig);
            response = httpClient.execute(httpPost);
            response.setHeader("Accept", "application/json");
            response.setHeader("Content-Type", "application/json;charset=utf-8");
            resultString = EntityUtils.toString(response.getEntity(), "utf-8");
            // Each CR LF pair becomes a single space before the text is returned.
            resultString = resultString.replaceAll("\\r\\n", " ");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                response.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            HttpClientUtils.closeQuietly(httpClient);
        }
        return resultString;
    }

    /**
     * Signs like doPostJson, except the method is GET and the path plus query stand in for a body.
     */
    public String doGetJson(String url) {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        CloseableHttpResponse response = null;
        String resultString = "";
        try {
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded");
            httpGet.setHeader("Accept", "application/json");
            StringBuilder sb = new StringBuilder();
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
            sb.append(timestamp);
            sb.append("GET");
            URL requestUrl = new URL(url);
            // For /currencies?chainId=1 the signed text is <ts>GET/currencies?chainId=1. Both URLs
            // built in this class carry a query.
            sb.append(requestUrl.getPath()).append("?").append(requestUrl.getQuery());
            String apiSign = SecurityUtils.encryptByHmacSha256(sb.toString(), apiSecret);
            httpGet.setHeader("X-PAY-KEY", apiKey);
            httpGet.setHeader("X-PAY-SIGN", apiSign);
            httpGet.setHeader("X-PAY-TIMESTAMP", timestamp);
            // 配置信息
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(10000)//设置连接超时时间
                    .setConnectionRequestTimeout(10000) // 设置请求超时时间
                    .setSocketTimeout(10000)
                    .build();
            httpGet.setConfig(requestConfig);
            response = httpClient.execute(httpGet);
            response.setHeader("Accept", "application/json");
            response.setHeader("Content-Type", "application/json;charset=utf-8");
            resultString = EntityUtils.toString(response.getEntity(), "utf-8");
            resultString = resultString.replaceAll("\\r\\n", " ");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                response.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            HttpClientUtils.closeQuietly(httpClient);
        }
        return resultString;
    }

    /**
     * Posts the serialized TxInfo to the estimation URL and returns the data of the decoded
     * Result.
     */
    public Info estimateTransaction(TxInfo txInfo) throws Exception {
        String response = this.doPostJson(this.toolProperties.getEstimationUrl(), ObjectJsonHelper.serialize(txInfo));
        Result<Info> result =
                ObjectJsonHelper.deserialize(response, new TypeReference<Result<Info>>() {
                });
        // Only 200 counts as success. Any other code is rethrown with the remote message, code and
        // description.
        if (result.getCode() != 200) {
            BizException bizException = new BizException(result.getMsg(), result.getCode());
            bizException.setDescription(result.getDescription());
            throw bizException;
        }
        return result.getData();
    }

    /**
     * Fetches the currency list for a chain and returns the "address" of each entry not in
     * nativeCurrencyMap, in response order.
     */
    public List<String> getErc20sForBalance(Integer chainId) throws Exception {
        String baseUrl = this.toolProperties.getCurrencyUrl();
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl).append("?");
        sb.append("chainId=").append(chainId);
        String response = this.doGetJson(sb.toString());
        Result<List<Map<String, Object>>> result =
                ObjectJsonHelper.deserialize(response, new TypeReference<Result<List<Map<String, Object>>>>() {
                });
        if (result.getCode() != 200) {
            BizException bizException = new BizException(result.getMsg(), result.getCode());
            bizException.setDescription(result.getDescription());
            throw bizException;
        }
        List<Map<String, Object>> data = result.getData();
        List<String> erc20s = new ArrayList<>();
        // An entry without an "address" adds null, since null is never a key of the map.
        data.forEach(currency -> {
            String currencyAddress = (String) currency.get("address");
            if (!nativeCurrencyMap.containsKey(currencyAddress)) {
                erc20s.add(currencyAddress);
            }
        });
        return erc20s;
    }

    /**
     * Builds ?chainId=<id>&orderIds=<ids>, with each id followed by a comma. For chain 1 and
     * orders [5, 7], the query ends up as ?chainId=1&orderIds=5,7 after the trailing comma is
     * dropped.
     */
    public TxParam getTxParam(Integer chainId, List<Integer> orderIds) throws Exception {
        String baseUrl = this.toolProperties.getTxParamUrl();
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl).append("?");
        sb.append("chainId=").append(chainId).append("&");
        sb.append("orderIds=");
        for (Integer id : orderIds) {
            sb.append(id).append(",");
        }
        // With an empty list this would remove the "=" instead. The controller rejects empty lists
        // before reaching here.
        sb.deleteCharAt(sb.length() - 1);
        String response = this.doGetJson(sb.toString());
        Result<TxParam> result = ObjectJsonHelper.deserialize(response, new TypeReference<Result<TxParam>>() {
        });
        if (result.getCode() != 200) {
            BizException bizException = new BizException(result.getMsg(), result.getCode());
            bizException.setDescription(result.getDescription());
            throw bizException;
        }
        return result.getData();

    }

    /**
     * Posts the signed info to the withdrawal URL. It returns normally only for reply code 200 and
     * otherwise throws BizException.
     */
    public void submitWithdrawalTransaction(SendTxInfo sendTxInfo) throws Exception {
        String response = this.doPostJson(this.toolProperties.getWithdrawalUrl(), ObjectJsonHelper.serialize(sendTxInfo));
        Result<Void> result =
                ObjectJsonHelper.deserialize(response, new TypeReference<Result<Void>>() {
                });
        if (result.getCode() != 200) {
            BizException bizException = new BizException(result.getMsg(), result.getCode());
            bizException.setDescription(result.getDescription());
            throw bizException;
        }
    }

    /**
     * Same as submitWithdrawalTransaction, but posts to the rebalance URL.
     */
    public void submitRebalanceTransaction(SendTxInfo sendTxInfo) throws Exception {
        String response = this.doPostJson(this.toolProperties.getRebalanceUrl(), ObjectJsonHelper.serialize(sendTxInfo));
        Result<Void> result =
                ObjectJsonHelper.deserialize(response, new TypeReference<Result<Void>>() {
                });
        if (result.getCode() != 200) {
            BizException bizException = new BizException(result.getMsg(), result.getCode());
            bizException.setDescription(result.getDescription());
            throw bizException;
        }
    }
}
