/*
 * Drives each signing endpoint through MockMvc against a local HTTP server built from
 * stubs/merchant-api.json. That server's URLs replace the tool.*Url settings. The test then
 * decodes the transactions the server accepted and checks their kind, chain, orders, signer,
 * contract and call data byte for byte. The expected call data is rebuilt independently, from
 * fixed hex addresses and small helpers that pad 32-byte words. All tests share one server and its
 * growing accepted list, so each test compares counts before and after instead of absolute sizes.
 */
package tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import merchantapi.MerchantApiStub;
import merchantapi.MerchantApiStub.Accepted;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.tron.trident.core.key.KeyPair;
import org.tron.trident.proto.Chain;
import org.tron.trident.proto.Contract;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Hash;
import org.web3j.crypto.TransactionDecoder;
import org.web3j.utils.Numeric;

import tool.configure.ToolProperties;
import tool.entity.SendTxInfo;
import tool.util.ApiUtils;
import tool.util.TransactionTool;
import tool.util.TronTransactionTool;

/** Each job through the service as ToolApplication joins it, against the merchant API stand-in in stubs/. */
@SpringBootTest
@AutoConfigureMockMvc
class ToolControllerTest {

    // the orders and currencies of stubs/merchant-api.json, as 20-byte hex
    static final String TOKEN = "340b3ef46c6d6973a0bf85d88a07803af11a3553";
    static final String TRC20 = "d6ca6f1ff4b9866176367ff47f378e017ffd16da";
    static final String RECEIVER_1 = "dbffd777f6b998b5eb0719df206aeff6a5495bd5";
    static final String RECEIVER_2 = "77b2bc219d5f17d369a7386604041668d13c60b7";
    /**
     * The first 4 bytes, with 0x, that every batch payout call must start with; multiSendBytes
     * checks them.
     */
    static final String MULTI_SEND = "0x8d80ff0a";
    /**
     * Keccak-256 of the signature text, cut to 0x plus 8 hex digits, which is the 4-byte selector.
     */
    static final String BAL_FUNDS_TO_HOT = Hash.sha3String("balFundsToHot(address[])").substring(0, 10);
    static final int TRON_CHAIN = 728126428;

    static MerchantApiStub merchantApi;

    @DynamicPropertySource
    static void merchantApiUrls(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the operating system pick a free port, which is read back through port().
        merchantApi = new MerchantApiStub(Path.of("stubs/merchant-api.json"), 0);
        for (String call : List.of("txParam", "currency", "estimation", "withdrawal", "rebalance")) {
            // Each tool.<call>Url property points at a path on that server; the supplier defers
            // reading the port until the property is resolved.
            registry.add("tool." + call + "Url", () -> "http://localhost:" + merchantApi.port() + "/" + call);
        }
    }

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private TransactionTool transactionTool;
    @Autowired
    private TronTransactionTool tronTransactionTool;
    @Autowired
    private ApiUtils apiUtils;
    /**
     * Injected so a test can change the estimation URL on the live bean and then restore it.
     */
    @Autowired
    private ToolProperties toolProperties;

    /**
     * The keys and contract addresses come from the same configuration the application reads, so
     * the expectations follow whatever it holds.
     */
    @Value("${evm.privateKey}")
    private String evmKey;
    @Value("${evm.batchTransfer}")
    private String evmBatchTransfer;
    @Value("${evm.multiSigCold}")
    private String evmMultiSigCold;
    @Value("${tvm.privateKey}")
    private String tvmKey;
    @Value("${tvm.batchTransfer}")
    private String tvmBatchTransfer;
    @Value("${tvm.multiSigCold}")
    private String tvmMultiSigCold;

    @Test
    void evmSignTransactionSendsTheSignedBatchPayout() throws Exception {
        Accepted tx = send("/EVM/signTransaction", "{\"chainId\":97,\"orderIds\":[1,2]}");
        // orderIds is compared as the compact JSON text of the array, so it must read [1,2] with
        // no spaces.
        assertEquals(List.of("withdrawal", 97, "[1,2]", Credentials.create(evmKey).getAddress(), evmBatchTransfer),
                List.of(tx.kind(), tx.chainId(), tx.orderIds(), tx.signer(), tx.contract()));
        // The expected bytes put the token entry before the native one, which is the order
        // TransactionUtils joins them in.
        assertEquals(tokenEntry(TOKEN, RECEIVER_1, 1500000000000000000L) + nativeEntry(RECEIVER_2, 20000000000000000L),
                multiSendBytes(tx.input()));
    }

    @Test
    void tvmSignTransactionSendsTheSignedBatchPayout() throws Exception {
        Accepted tx = send("/TVM/signTransaction", "{\"chainId\":728126428,\"orderIds\":[3,4]}");
        // The TRON signer is compared as the base58 address derived from the key, and the contract
        // is compared as the configured address.
        assertEquals(List.of("withdrawal", TRON_CHAIN, "[3,4]", new KeyPair(tvmKey).toBase58CheckAddress(), tvmBatchTransfer),
                List.of(tx.kind(), tx.chainId(), tx.orderIds(), tx.signer(), tx.contract()));
        assertEquals(tokenEntry(TRC20, RECEIVER_1, 2500000) + nativeEntry(RECEIVER_2, 1000000), multiSendBytes(tx.input()));
    }

    @Test
    void evmSignBalanceSendsTheTokensToHot() throws Exception {
        Accepted tx = send("/EVM/signBalance", "{\"chainId\":97}");
        assertEquals(List.of("rebalance", 97, Credentials.create(evmKey).getAddress(), evmMultiSigCold),
                List.of(tx.kind(), tx.chainId(), tx.signer(), tx.contract()));
        // The ABI encoding of balFundsToHot(address[]): the selector, an offset of 32 to the
        // array, a length of 1, then the token address padded to one word.
        assertEquals(BAL_FUNDS_TO_HOT + word(32) + word(1) + pad(TOKEN), tx.input());
    }

    @Test
    void tvmSignBalanceSendsTheTokensToHot() throws Exception {
        Accepted tx = send("/TVM/signBalance", "{\"chainId\":728126428}");
        assertEquals(List.of("rebalance", TRON_CHAIN, new KeyPair(tvmKey).toBase58CheckAddress(), tvmMultiSigCold),
                List.of(tx.kind(), tx.chainId(), tx.signer(), tx.contract()));
        assertEquals(BAL_FUNDS_TO_HOT + word(32) + word(1) + pad(TRC20), tx.input());
    }

    @Test
    void publicSigningCallsPackOnlyTheirKind() throws Exception {
        // Each single-kind signing method, given the same orders, must pack only the entries of
        // its own kind.
        assertEquals(tokenEntry(TOKEN, RECEIVER_1, 1500000000000000000L),
                multiSendBytes(evmInput(transactionTool.signBatchTransferForErc20(97, List.of(1, 2)))));
        assertEquals(nativeEntry(RECEIVER_2, 20000000000000000L),
                multiSendBytes(evmInput(transactionTool.signBatchTransferForEth(97, List.of(1, 2)))));
        assertEquals(tokenEntry(TRC20, RECEIVER_1, 2500000),
                multiSendBytes(tronInput(tronTransactionTool.signBatchTransferForTrc20(TRON_CHAIN, List.of(3, 4)))));
        assertEquals(nativeEntry(RECEIVER_2, 1000000),
                multiSendBytes(tronInput(tronTransactionTool.signBatchTransferForTrx(TRON_CHAIN, List.of(3, 4)))));
        // Signs a bare SHA-256 hash and recovers the signer from it, checking the 65-byte r, s,
        // recovery-id layout without building a transaction.
        byte[] hash = Hash.sha256("payout".getBytes());
        assertEquals(new KeyPair(tvmKey).toBase58CheckAddress(),
                MerchantApiStub.tronSigner(hash, TronTransactionTool.signTransaction(Numeric.toHexString(hash), tvmKey)));
    }

    @Test
    void errorsComeBackAsCodeAndMsgAndNothingIsSent() throws Exception {
        // A baseline count: no error case below may reach withdrawal or rebalance.
        int sent = merchantApi.accepted().size();
        for (String handler : List.of("/EVM/signTransaction", "/TVM/signTransaction", "/EVM/signBalance", "/TVM/signBalance")) {
            // With chainId missing, every handler answers 60211 with the same message, whatever
            // else the body holds.
            expect(handler, "{\"orderIds\":[1]}", 60211, "'chainId' cannot be empty");
        }
        expect("/EVM/signTransaction", "{\"chainId\":97,\"orderIds\":[]}", 60211, "'orderIds' cannot be empty");
        // A missing orderIds list is reported the same way as an empty one.
        expect("/TVM/signTransaction", "{\"chainId\":728126428}", 60211, "'orderIds' cannot be empty");
        // The merchant API's own code and message, here 404 for order 99, come back unchanged.
        expect("/EVM/signTransaction", "{\"chainId\":97,\"orderIds\":[1,99]}", 404, "order 99 not found on chain 97");
        Object apiSecret = ReflectionTestUtils.getField(apiUtils, "apiSecret");
        // Replaces the private secret so the request signatures no longer match; the finally block
        // restores it because the Spring context is shared with the other tests.
        ReflectionTestUtils.setField(apiUtils, "apiSecret", "wrong-secret");
        try {
            expect("/EVM/signBalance", "{\"chainId\":97}", 401, "wrong API key or signature");
        } finally {
            ReflectionTestUtils.setField(apiUtils, "apiSecret", apiSecret);
        }
        String estimationUrl = toolProperties.getEstimationUrl();
        // Port 1 on localhost normally refuses connections, so the estimation step fails and the
        // handler answers with code 0 and FAIL.
        toolProperties.setEstimationUrl("http://localhost:1/estimation");
        try {
            expect("/TVM/signTransaction", "{\"chainId\":728126428,\"orderIds\":[3]}", 0, "FAIL");
        } finally {
            toolProperties.setEstimationUrl(estimationUrl);
        }
        // Equal counts show that no error case submitted a transaction.
        assertEquals(sent, merchantApi.accepted().size());
    }

    /**
     * Every outcome, failures included, is checked as JSON code and msg; the HTTP status is not
     * checked.
     */
    private void expect(String handler, String body, int code, String msg) throws Exception {
        mockMvc.perform(post(handler).contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(jsonPath("$.code").value(code))
                .andExpect(jsonPath("$.msg").value(msg));
    }

    /** Posts to a handler, expects success, and returns the one transaction the merchant API accepted from it. */
    private Accepted send(String handler, String body) throws Exception {
        // The accepted list only grows, so get(sent) below picks the one entry this request added.
        int sent = merchantApi.accepted().size();
        expect(handler, body, 1, "SUCCESS");
        assertEquals(sent + 1, merchantApi.accepted().size());
        // Also requires every connection to the merchant API to be closed by now, so a leaked HTTP
        // connection fails the test.
        assertEquals(0, openConnectionsToMerchantApi());
        return merchantApi.accepted().get(sent);
    }

    /** The connections this machine still holds open to the stand-in (Linux's /proc/net/tcp and tcp6, state 01). */
    private static long openConnectionsToMerchantApi() throws IOException {
        // Remote endpoints in these tables are written as hex ip:port, so port 8090 would appear
        // as :1F9A.
        String remote = String.format(":%04X", merchantApi.port());
        long open = 0;
        for (Path table : List.of(Path.of("/proc/net/tcp"), Path.of("/proc/net/tcp6"))) {
            // A missing table, as on systems other than Linux, counts as zero, so the check passes
            // without testing anything there.
            for (String line : Files.exists(table) ? Files.readAllLines(table) : List.<String>of()) {
                String[] fields = line.trim().split("\\s+");
                // fields[2] is the remote address and fields[3] the state, where 01 means
                // ESTABLISHED; the header line never matches this test.
                if (fields[2].endsWith(remote) && fields[3].equals("01")) {
                    open++;
                }
            }
        }
        return open;
    }

    private static String evmInput(SendTxInfo sendTxInfo) {
        // Decodes the signed raw EVM transaction and returns its data field with 0x, ready for
        // multiSendBytes.
        return Numeric.prependHexPrefix(TransactionDecoder.decode(sendTxInfo.getSignedTransactionData()).getData());
    }

    private static String tronInput(SendTxInfo sendTxInfo) throws Exception {
        // Parses the signed TRON protobuf and takes the call data of its first contract, unpacked
        // as a TriggerSmartContract.
        Chain.Transaction transaction = Chain.Transaction.parseFrom(Numeric.hexStringToByteArray(sendTxInfo.getSignedTransactionData()));
        return Numeric.toHexString(transaction.getRawData().getContract(0).getParameter()
                .unpack(Contract.TriggerSmartContract.class).getData().toByteArray());
    }

    /** The bytes argument of a multiSend(bytes) call, as hex. */
    private static String multiSendBytes(String input) {
        // After the 10-character selector come a 64-character offset word that must equal 32, then
        // a 64-character byte length, then the bytes; a length of 0x54 (84) returns the next 168
        // hex characters.
        assertEquals(MULTI_SEND, input.substring(0, 10));
        assertEquals(word(32), input.substring(10, 74));
        return input.substring(138, 138 + 2 * Integer.parseInt(input.substring(74, 138), 16));
    }

    /** A token transfer: the token, value 0, the call's length (68), then transfer(to, amount). */
    private static String tokenEntry(String token, String to, long amount) {
        // a9059cbb is the ERC-20 transfer(address,uint256) selector; 68 is the 4 selector bytes
        // plus two 32-byte words.
        return token + word(0) + word(68) + "a9059cbb" + pad(to) + word(amount);
    }

    /** A native transfer: the receiver, the amount, and no call data. */
    private static String nativeEntry(String to, long amount) {
        // The entry is 84 bytes: 20 for the receiver and two 32-byte words.
        return to + word(amount) + word(0);
    }

    private static String word(long value) {
        // Long.toHexString gives lower-case hex, matching the addresses above; for example, 32
        // becomes 20 left-padded to 64 digits.
        return pad(Long.toHexString(value));
    }

    private static String pad(String hex) {
        // Left-pads to one 32-byte word; an input longer than 64 digits gives repeat a negative
        // count, which throws.
        return "0".repeat(64 - hex.length()) + hex;
    }
}
