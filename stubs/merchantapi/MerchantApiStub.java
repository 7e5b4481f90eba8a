/*
 * A stand-in for the payment platform's merchant API, which can't be had here. It answers the five calls that
 * tool.util.ApiUtils makes (txParam, currency, estimation, withdrawal, rebalance) from the data file
 * stubs/merchant-api.json, checks each call's X-PAY signature, and verifies, records and prints the signed
 * transactions it is handed. Start it with `mvn -q test-compile exec:java` (port 8090, as application.yml names).
 */
package merchantapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.tron.trident.proto.Chain;
import org.tron.trident.proto.Contract;
import org.tron.trident.utils.Base58Check;
import org.web3j.crypto.Hash;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;
import org.web3j.utils.Numeric;

public class MerchantApiStub {

    public static final int PORT = 8090;
    static final long INTRINSIC_GAS = 21000, CALL_ALLOWANCE = 50000, TRON_FEE_LIMIT = 100_000_000L;
    static final ObjectMapper MAPPER = new ObjectMapper();

    /** A signed transaction the stand-in accepted: its input is the hex call data. */
    public record Accepted(String kind, int chainId, String orderIds, String signer, String contract, String input) {
    }

    private final JsonNode data;
    private final HttpServer server;
    private final Map<String, Integer> nonces = new ConcurrentHashMap<>();
    private final List<Accepted> accepted = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        new MerchantApiStub(Path.of("stubs/merchant-api.json"), PORT);
        System.out.println("merchant API stand-in listening on localhost:" + PORT);
    }

    public MerchantApiStub(Path dataFile, int port) throws IOException {
        data = MAPPER.readTree(dataFile.toFile());
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Accepted> accepted() {
        return accepted;
    }

    static class Refused extends RuntimeException {
        final int code;

        Refused(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        URI uri = exchange.getRequestURI();
        Map<String, Object> reply = new HashMap<>();
        try {
            checkSignature(exchange.getRequestHeaders(), exchange.getRequestMethod(), uri, body);
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(uri.getQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            reply.put("data", switch (uri.getPath()) {
                case "/txParam" -> txParam(Integer.parseInt(query.get("chainId")), query.get("orderIds").split(","));
                case "/currency" -> data.path("currencies").path(query.get("chainId")).findValuesAsText("address")
                        .stream().map(address -> Map.of("address", address)).toList();
                case "/estimation" -> estimation(MAPPER.readTree(body));
                case "/withdrawal", "/rebalance" -> submit(uri.getPath().substring(1), MAPPER.readTree(body));
                default -> throw new Refused(404, "no such call: " + uri.getPath());
            });
            reply.put("code", 200);
        } catch (Refused e) {
            reply.put("code", e.code);
            reply.put("msg", e.getMessage());
        } catch (Exception e) {
            reply.put("code", 400);
            reply.put("msg", "bad request: " + e);
        }
        byte[] out = MAPPER.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** X-PAY-SIGN is HmacSHA256 under the secret of timestamp + method + path (+ "?" + query for GET, + body for POST). */
    private void checkSignature(Headers headers, String method, URI uri, String body) throws Exception {
        String signed = headers.getFirst("X-PAY-TIMESTAMP") + method + uri.getPath()
                + ("GET".equals(method) ? "?" + uri.getQuery() : body);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(data.path("apiSecret").asText().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = HexFormat.of().formatHex(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        if (!data.path("apiKey").asText().equals(headers.getFirst("X-PAY-KEY")) || !expected.equals(headers.getFirst("X-PAY-SIGN"))) {
            throw new Refused(401, "wrong API key or signature");
        }
    }

    private Map<String, List<Object>> txParam(int chainId, String[] orderIds) {
        Map<String, List<Object>> param = new LinkedHashMap<>();
        for (String key : List.of("erc20s", "erc20Tos", "erc20Values", "ethTos", "ethValues")) {
            param.put(key, new ArrayList<>());
        }
        for (String id : orderIds) {
            JsonNode order = null;
            for (JsonNode candidate : data.path("orders")) {
                if (candidate.path("chainId").asInt() == chainId && candidate.path("id").asText().equals(id)) {
                    order = candidate;
                }
            }
            if (order == null) {
                throw new Refused(404, "order " + id + " not found on chain " + chainId);
            }
            String currency = order.path("currency").asText();
            boolean isNative = false;
            for (JsonNode known : data.path("currencies").path(String.valueOf(chainId))) {
                isNative |= known.path("native").asBoolean() && known.path("address").asText().equals(currency);
            }
            if (!isNative) {
                param.get("erc20s").add(currency);
            }
            param.get(isNative ? "ethTos" : "erc20Tos").add(order.path("to").asText());
            param.get(isNative ? "ethValues" : "erc20Values").add(order.path("amount").bigIntegerValue());
        }
        return param;
    }

    private Map<String, Object> estimation(JsonNode tx) {
        int chainId = tx.path("chainId").asInt();
        String address = tx.path("address").asText();
        String contract = tx.path("contractAddress").asText();
        byte[] input = Numeric.hexStringToByteArray(tx.path("encodedFunction").asText());
        long gasLimit = INTRINSIC_GAS + CALL_ALLOWANCE;
        for (byte b : input) {
            gasLimit += b == 0 ? 4 : 16;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("nonce", nonces.getOrDefault(chainId + ":" + hexAddress(address), 0));
        info.put("gasPrice", data.path("gasPrice").bigIntegerValue());
        info.put("gasLimit", gasLimit);
        info.put("chainId", Numeric.toHexStringWithPrefix(BigInteger.valueOf(chainId)));
        if (contract.startsWith("T")) {
            Contract.TriggerSmartContract trigger = Contract.TriggerSmartContract.newBuilder()
                    .setOwnerAddress(ByteString.copyFrom(Numeric.hexStringToByteArray("41" + hexAddress(address))))
                    .setContractAddress(ByteString.copyFrom(Base58Check.base58ToBytes(contract)))
                    .setData(ByteString.copyFrom(input))
                    .build();
            long now = System.currentTimeMillis();
            Chain.Transaction.raw raw = Chain.Transaction.raw.newBuilder()
                    .addContract(Chain.Transaction.Contract.newBuilder()
                            .setType(Chain.Transaction.Contract.ContractType.TriggerSmartContract)
                            .setParameter(Any.pack(trigger)))
                    .setFeeLimit(TRON_FEE_LIMIT)
                    .setTimestamp(now)
                    .setExpiration(now + 60_000)
                    .build();
            info.put("hexTransaction", Numeric.toHexString(Chain.Transaction.newBuilder().setRawData(raw).build().toByteArray()));
        }
        return info;
    }

    private Object submit(String kind, JsonNode tx) throws Exception {
        int chainId = tx.path("chainId").asInt();
        String address = tx.path("address").asText();
        String signed = tx.path("signedTransactionData").asText();
        String signer;
        String contract;
        String input;
        if (address.startsWith("T")) {
            Chain.Transaction transaction = Chain.Transaction.parseFrom(Numeric.hexStringToByteArray(signed));
            signer = tronSigner(Hash.sha256(transaction.getRawData().toByteArray()), transaction.getSignature(0).toByteArray());
            Contract.TriggerSmartContract trigger =
                    transaction.getRawData().getContract(0).getParameter().unpack(Contract.TriggerSmartContract.class);
            contract = Base58Check.bytesToBase58(trigger.getContractAddress().toByteArray());
            input = Numeric.toHexString(trigger.getData().toByteArray());
        } else {
            SignedRawTransaction transaction = (SignedRawTransaction) TransactionDecoder.decode(signed);
            if (transaction.getChainId() == null || transaction.getChainId() != chainId) {
                throw new Refused(400, "signed for chain " + transaction.getChainId() + ", not " + chainId);
            }
            signer = transaction.getFrom();
            contract = transaction.getTo();
            input = Numeric.prependHexPrefix(transaction.getData());
        }
        if (!signer.equalsIgnoreCase(address)) {
            throw new Refused(400, "signed by " + signer + ", not by " + address);
        }
        nonces.merge(chainId + ":" + hexAddress(address), 1, Integer::sum);
        Accepted entry = new Accepted(kind, chainId, tx.path("orderIds").toString(), signer, contract, input);
        accepted.add(entry);
        System.out.printf("accepted %s: chain %d, orders %s, signer %s, contract %s, call %s%n",
                kind, chainId, entry.orderIds(), signer, contract, input.substring(0, Math.min(10, input.length())));
        return null;
    }

    /** The base58 address whose key made a TRON signature (r, s, recovery id) over the hash. */
    public static String tronSigner(byte[] hash, byte[] signature) throws Exception {
        byte v = signature[64] < 27 ? (byte) (signature[64] + 27) : signature[64];
        BigInteger publicKey = Sign.signedMessageHashToKey(hash,
                new Sign.SignatureData(v, Arrays.copyOfRange(signature, 0, 32), Arrays.copyOfRange(signature, 32, 64)));
        return Base58Check.bytesToBase58(Numeric.hexStringToByteArray("41" + Keys.getAddress(publicKey)));
    }

    /** The 20 bytes of an address as lower-case hex, from a 0x or a base58 (TRON) address. */
    private static String hexAddress(String address) {
        return address.startsWith("T") ? Numeric.toHexStringNoPrefix(Base58Check.base58ToBytes(address)).substring(2)
                : Numeric.cleanHexPrefix(address).toLowerCase();
    }
}
