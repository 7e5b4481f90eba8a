/*
 * Builds and signs TRON smart-contract calls for batch transfers and a cold-to-hot sweep, with the
 * key and contract addresses taken from the tvm.* properties. Each public sign method encodes a
 * multiSend or balFundsToHot call with the trident ABI encoder and sends the TxInfo to
 * ApiUtils.estimateTransaction. The estimate returns a fully built unsigned transaction as hex in
 * Info. signTransaction parses that protobuf, hashes its raw data with SHA-256, signs the hash and
 * appends the signature, returning the signed bytes as hex. Static helpers convert addresses
 * between base58check and 0x hex form.
 */
package tool.util;

import com.google.protobuf.ByteString;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.jcajce.provider.digest.SHA256;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.tron.trident.abi.FunctionEncoder;
import org.tron.trident.abi.TypeReference;
import org.tron.trident.abi.Utils;
import org.tron.trident.abi.datatypes.Address;
import org.tron.trident.abi.datatypes.DynamicArray;
import org.tron.trident.abi.datatypes.DynamicBytes;
import org.tron.trident.abi.datatypes.Function;
import org.tron.trident.abi.datatypes.Type;
import org.tron.trident.core.key.KeyPair;
import org.tron.trident.proto.Chain;
import org.tron.trident.utils.Base58Check;
import org.tron.trident.utils.Numeric;
import org.web3j.crypto.Keys;

import tool.entity.Info;
import tool.entity.SendTxInfo;
import tool.entity.TxInfo;
import tool.entity.TxParam;

@Component
public class TronTransactionTool {

    /**
     * Key that both derives the sender address and signs every transaction from this tool.
     */
    @Value("${tvm.privateKey}")
    private String privateKey;
    /**
     * Contract that receives the balFundsToHot call.
     */
    @Value("${tvm.multiSigCold}")
    private String multiSigCold;
    /**
     * Contract that receives every multiSend call.
     */
    @Value("${tvm.batchTransfer}")
    private String batchTransfer;


    @Autowired
    private ApiUtils  apiUtils;

    /**
     * Signs an already computed transaction id given as hex; no hashing happens here, so txHash
     * must already be the SHA-256 of the raw data.
     */
    public static byte[] signTransaction(String txHash, String privateKey) {
        KeyPair keyPair = new KeyPair(privateKey);
        byte[] txid = Numeric.hexStringToByteArray(txHash);
        return KeyPair.signTransaction(txid, keyPair);
    }

    /**
     * The id is the SHA-256 of the serialized raw data only; attached signatures are outside it,
     * so appending one does not change the id.
     */
    private static byte[] calculateTransactionHash(Chain.Transaction txn) {
        SHA256.Digest digest = new SHA256.Digest();
        digest.update(txn.getRawData().toByteArray());
        return digest.digest();
    }

    /**
     * Decodes a base58check address, removes the first "41" from the 0x-prefixed hex and returns
     * an EIP-55 mixed-case checksummed 0x address.
     */
    public static String base58ToHex(String base58){
        byte[] byteBase58 = Base58Check.base58ToBytes(base58);
        String hexString = Numeric.toHexString(byteBase58).replaceFirst("41","");
        return  Keys.toChecksumAddress(hexString);
    }

    /**
     * Replaces the 0x prefix with "41", so the bytes gain that leading byte before base58check
     * encoding adds its checksum.
     */
    public static String hexToBase58(String hexString){
        hexString =  hexString.replaceFirst("0x","41");
        byte[] byteHex = Numeric.hexStringToByteArray(hexString);
        return Base58Check.bytesToBase58(byteHex);
    }

    /**
     * Same TxInfo layout as the EVM tool, built from trident ABI types, with the signature text
     * formed inline, e.g. "multiSend(bytes)".
     */
    private TxInfo composeTxInfo(final String functionName, final List<Type> functionInput,
                                 final List<TypeReference<?>> functionOutput, Integer chainId, String privateKey, String contractAddress) {
        Function function = new Function(functionName, functionInput, functionOutput);
        StringBuilder methodSignature = new StringBuilder();
        methodSignature.append(function.getName());
        methodSignature.append("(");
        final String params =
                function.getInputParameters().stream()
                        .map(Type::getTypeAsString)
                        .collect(Collectors.joining(","));
        methodSignature.append(params);
        methodSignature.append(")");
        TxInfo txInfo = new TxInfo();
        txInfo.setAddress(SignTool.getAddress(privateKey));
        txInfo.setChainId(chainId);
        txInfo.setEncodedFunction(FunctionEncoder.encode(function));
        txInfo.setFunctionSelector(methodSignature.toString());
        txInfo.setContractAddress(contractAddress);
        return txInfo;
    }

    /**
     * Only the hex transaction from the estimate is signed; getHexTransaction must hold a
     * serialized Chain.Transaction, or parseFrom throws.
     */
    private SendTxInfo signTransaction(Info info)throws Exception {
        Chain.Transaction transaction = Chain.Transaction.parseFrom(Numeric.hexStringToByteArray(info.getHexTransaction()));
        byte[] txid = calculateTransactionHash(transaction);
        // Uses the key field rather than a parameter, so the signer matches the address reported
        // below.
        byte[] signature = KeyPair.signTransaction(txid, new KeyPair(privateKey));
        // Protobuf messages are immutable, so the signature is added on a builder copy.
        Chain.Transaction signedTxn = transaction.toBuilder().addSignature(ByteString.copyFrom(signature)).build();
        String signedTransactionData = Numeric.toHexString(signedTxn.toByteArray());
        SendTxInfo sendTxInfo = new SendTxInfo(signedTransactionData);
        sendTxInfo.setGasRequired(info.getGasLimit().toString());
        // The sender is reported in base58 via hexToBase58, which expects the address in 0x form.
        sendTxInfo.setAddress(hexToBase58(SignTool.getAddress(privateKey)));
        return sendTxInfo;
    }

    /**
     * Sweep flow: the token addresses go as one address[] argument to the TRON multisig cold
     * contract.
     */
    public SendTxInfo signBalance(Integer chainId) throws Exception {
        List<String> erc20s = apiUtils.getErc20sForBalance(chainId);
        List<Type> functionInput = Arrays.asList(new DynamicArray(
                Address.class,
                Utils.typeMap(erc20s, Address.class)
        ));
        TxInfo txInfo = composeTxInfo( "balFundsToHot", functionInput, Collections.emptyList(), chainId, privateKey, multiSigCold);
        Info info = apiUtils.estimateTransaction(txInfo);
        return signTransaction(info);
    }

    /**
     * Mixed batch: token and native entries are packed by the shared TransactionUtils into one
     * multiSend payload.
     */
    public SendTxInfo signBatchTransfer(Integer chainId, List<Integer> orderIds) throws Exception {
        TxParam txParam = apiUtils.getTxParam(chainId,orderIds);
        byte[] transactions = TransactionUtils.getTransactionsInBytes(
                txParam.getErc20s(), txParam.getErc20Tos(), txParam.getErc20Values(), txParam.getEthTos(), txParam.getEthValues());
        List<Type> functionInput = Arrays.asList(new DynamicBytes(transactions));
        TxInfo txInfo = composeTxInfo("multiSend", functionInput, Collections.emptyList(), chainId, privateKey, batchTransfer);
        Info info = apiUtils.estimateTransaction(txInfo);
        return signTransaction(info);
    }

    /**
     * Only native entries, the ethTos and ethValues lists, are packed.
     */
    public SendTxInfo signBatchTransferForTrx(Integer chainId, List<Integer> orderIds) throws Exception {
        TxParam txParam = apiUtils.getTxParam(chainId,orderIds);
        byte[] transactions = TransactionUtils.getEthTransactionsInBytes(txParam.getEthTos(), txParam.getEthValues());
        List<Type> functionInput = Arrays.asList(new DynamicBytes(transactions));
        TxInfo txInfo = composeTxInfo("multiSend", functionInput, Collections.emptyList(), chainId, privateKey, batchTransfer);
        Info info = apiUtils.estimateTransaction(txInfo);
        return signTransaction(info);
    }

    /**
     * Only token entries are packed, and the native lists in TxParam are ignored.
     */
    public SendTxInfo signBatchTransferForTrc20(Integer chainId, List<Integer> orderIds) throws Exception {
        TxParam txParam = apiUtils.getTxParam(chainId,orderIds);
        byte[] transactions = TransactionUtils.getErc20TransactionsInBytes(txParam.getErc20s(), txParam.getErc20Tos(), txParam.getErc20Values());
        List<Type> functionInput = Arrays.asList(new DynamicBytes(transactions));
        TxInfo txInfo = composeTxInfo("multiSend", functionInput, Collections.emptyList(), chainId, privateKey, batchTransfer);
        Info info = apiUtils.estimateTransaction(txInfo);
        return signTransaction(info);
    }


}
