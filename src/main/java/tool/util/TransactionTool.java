/*
 * Builds and signs EVM contract calls that move funds, using the key and contract addresses
 * injected from the evm.* properties. Each public sign method first fetches its inputs through
 * ApiUtils. It then ABI-encodes a single-argument call: either multiSend with packed transfer
 * bytes against the batch-transfer contract, or balFundsToHot with a token address array against
 * the multisig cold contract. ApiUtils.estimateTransaction then supplies the nonce, gas price, gas
 * limit and chain id. signTransaction turns that estimate into a legacy raw transaction, signs it
 * locally and returns the hex with the gas limit and sender address.
 */
package tool.util;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.TypeEncoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.Utils;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.DynamicArray;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.utils.Numeric;

import tool.entity.Info;
import tool.entity.SendTxInfo;
import tool.entity.TxInfo;
import tool.entity.TxParam;

@Component
public class TransactionTool {

    public static final Logger log = LoggerFactory.getLogger(TransactionTool.class);
    public static final Integer SUCCESS=1;
    public static final String SUCCESS_MESSAGE="SUCCESS";
    public static final Integer FAIL=0;
    public static final String FAIL_MESSAGE="FAIL";

    /**
     * Hex private key used both to derive the sender address placed in TxInfo and to sign; the
     * same key serves whatever chain id a caller passes.
     */
    @Value("${evm.privateKey}")
    private String privateKey;
    /**
     * Target contract of signBalance; the balFundsToHot call is addressed here.
     */
    @Value("${evm.multiSigCold}")
    private String evmMultiSigCold;
    /**
     * Target contract of every multiSend call built by the three batch-transfer methods.
     */
    @Value("${evm.batchTransfer}")
    private String batchTransfer;

    @Autowired
    private ApiUtils apiUtils;

    /**
     * Token-only batch: the token, recipient and amount lists from TxParam are packed into one
     * bytes argument, and the native-coin lists are ignored.
     */
    public SendTxInfo signBatchTransferForErc20(Integer chainId,List<Integer> orderIds) throws Exception {
        TxParam txParam = apiUtils.getTxParam(chainId,orderIds);
        byte[] transactions = TransactionUtils.getErc20TransactionsInBytes(txParam.getErc20s(), txParam.getErc20Tos(), txParam.getErc20Values());
        List<Type> functionInput = Arrays.asList(new DynamicBytes(transactions));
        // The output list is empty because the call is only encoded and signed here, never
        // decoded.
        TxInfo txInfo = composeTxInfo("multiSend", functionInput, Collections.emptyList(), chainId, privateKey, batchTransfer);
        Info info = apiUtils.estimateTransaction(txInfo);
        return signTransaction(info, txInfo.getContractAddress(), txInfo.getEncodedFunction());
    }

    /**
     * Native-coin batch: only the ethTos and ethValues lists are packed, while the contract call
     * itself is still signed with zero value.
     */
    public SendTxInfo signBatchTransferForEth(Integer chainId, List<Integer> orderIds)throws Exception{
        TxParam txParam = apiUtils.getTxParam(chainId,orderIds);
        byte[] transactions = TransactionUtils.getEthTransactionsInBytes(txParam.getEthTos(), txParam.getEthValues());
        List<Type> functionInput = Arrays.asList(new DynamicBytes(transactions));
        TxInfo txInfo = composeTxInfo("multiSend", functionInput, Collections.emptyList(), chainId, privateKey, batchTransfer);
        Info info = apiUtils.estimateTransaction(txInfo);
        return signTransaction(info, txInfo.getContractAddress(), txInfo.getEncodedFunction());
    }

    /**
     * Builds one packed transfer record as unprefixed hex: the token address, a 32-byte zero word,
     * a 32-byte length of the call data, then the ABI-encoded transfer(to, value) call. The call
     * data is 4 selector bytes plus two static 32-byte words, so the length word always encodes
     * 68.
     */
    static String getTransferData(String token, String to, BigInteger value) {
        Function function = new Function(
                "transfer",
                Arrays.asList(new Address(to), new Uint256(value)),
                Collections.emptyList());
        String data = FunctionEncoder.encode(function);
        // hexStringToByteArray drops the 0x prefix that FunctionEncoder adds, so this counts bytes
        // rather than hex characters.
        BigInteger dataLength = BigInteger.valueOf(Numeric.hexStringToByteArray(data).length);
        StringBuilder sb = new StringBuilder("");
        sb.append(Numeric.cleanHexPrefix(token));
        // encodePacked of a Uint256 still yields a full 32-byte word, so the zero value takes 64
        // hex characters.
        sb.append(Numeric.cleanHexPrefix(TypeEncoder.encodePacked(new Uint256(BigInteger.ZERO))));
        sb.append(Numeric.cleanHexPrefix(TypeEncoder.encodePacked(new Uint256(dataLength))));
        sb.append(Numeric.cleanHexPrefix(data));
        return  sb.toString() ;
    }


    /**
     * Produces the text signature, e.g. one DynamicBytes argument gives "multiSend(bytes)", an
     * address array gives "balFundsToHot(address[])", and no parameters give "name()".
     */
    private static String buildMethodSignature(final String methodName, final List<Type> parameters) {
        StringBuilder result = new StringBuilder();
        result.append(methodName);
        result.append("(");
        final String params =
                parameters.stream()
                        .map(Type::getTypeAsString)
                        .collect(Collectors.joining(","));
        result.append(params);
        result.append(")");
        return result.toString();
    }

    /**
     * Mixed batch: token and native entries from the same orders go into one multiSend payload, so
     * a single signed transaction covers both.
     */
    public SendTxInfo signBatchTransfer(Integer chainId,List<Integer> orderIds) throws Exception {
        TxParam txParam = apiUtils.getTxParam(chainId,orderIds);
        byte[] transactions = TransactionUtils.getTransactionsInBytes(
                txParam.getErc20s(), txParam.getErc20Tos(), txParam.getErc20Values(), txParam.getEthTos(), txParam.getEthValues());
        List<Type> functionInput = Arrays.asList(new DynamicBytes(transactions));
        TxInfo txInfo = composeTxInfo("multiSend", functionInput, Collections.emptyList(), chainId, privateKey, batchTransfer);
        Info info = apiUtils.estimateTransaction(txInfo);
        return signTransaction(info, txInfo.getContractAddress(), txInfo.getEncodedFunction());
    }

    /**
     * Passes the token addresses to sweep for this chain as one address[] argument; an empty list
     * still encodes as a zero-length array.
     */
    public SendTxInfo signBalance(Integer chainId) throws Exception {
        List<String> erc20s = apiUtils.getErc20sForBalance(chainId);
        List<Type> functionInput = Arrays.asList(new DynamicArray(
                Address.class,
                Utils.typeMap(erc20s, Address.class)
        ));

        TxInfo txInfo = composeTxInfo("balFundsToHot", functionInput, Collections.emptyList(), chainId, privateKey, evmMultiSigCold);
        Info info = apiUtils.estimateTransaction(txInfo);
        return signTransaction(info, txInfo.getContractAddress(), txInfo.getEncodedFunction());
    }

    /**
     * Fills the TxInfo that ApiUtils estimates from: the sender derived from the key, the chain
     * id, the ABI call data (selector plus encoded arguments) and the readable method signature
     * stored as the function selector.
     */
    private TxInfo composeTxInfo(final String functionName, final List<Type> functionInput,
                              final List<TypeReference<?>> functionOutput, Integer chainId, String privateKey, String contractAddress) {
        Function function = new Function(functionName, functionInput, functionOutput);
        TxInfo txInfo = new TxInfo();
        txInfo.setAddress(SignTool.getAddress(privateKey));
        txInfo.setChainId(chainId);
        txInfo.setEncodedFunction(FunctionEncoder.encode(function));
        String methodSignature = buildMethodSignature(function.getName(), function.getInputParameters());
        txInfo.setFunctionSelector(methodSignature);
        txInfo.setContractAddress(contractAddress);
        return txInfo;
    }

    /**
     * Signs with EIP-155 replay protection by passing the chain id to
     * TransactionEncoder.signMessage, giving the RLP-encoded signed transaction as 0x-prefixed
     * hex.
     */
    private SendTxInfo signTransaction(Info info, String contractAddress, String encodedFunction) {
        BigInteger nonce = info.getNonce();
        BigInteger gasPrice = info.getGasPrice();
        BigInteger gasLimit = info.getGasLimit();
        // The chain id used for signing comes from the estimate, decoded with Numeric.toBigInt,
        // not from the caller's Integer.
        Long chainId = Numeric.toBigInt(info.getChainId()).longValue();
        // Native value is fixed at zero, so funds move only through the called contract's logic.
        BigInteger value = BigInteger.ZERO;
        RawTransaction rawTransaction  = RawTransaction.createTransaction(
                nonce,
                gasPrice,
                gasLimit,
                contractAddress,
                value,
                encodedFunction);

        String signedTransactionData =
                Numeric.toHexString(TransactionEncoder.signMessage(rawTransaction,chainId,SignTool.getCredentials(privateKey)));
        SendTxInfo sendTxInfo = new SendTxInfo(signedTransactionData);
        // The reported gas is the limit from the estimate, not gas actually consumed.
        sendTxInfo.setGasRequired(gasLimit.toString());
        sendTxInfo.setAddress(SignTool.getAddress(privateKey));
        return sendTxInfo;
    }

}
