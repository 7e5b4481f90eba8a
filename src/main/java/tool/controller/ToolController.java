/*
 * Exposes four POST endpoints that sign either a batch transfer or a balance transaction for the
 * EVM or TVM side and forward the signed result to a remote service. Each handler checks the
 * request body and has TransactionTool or TronTransactionTool do the signing. It then stamps
 * chainId, plus orderIds for transfers, onto the returned SendTxInfo and submits it through
 * ApiUtils. Exceptions raised inside a handler never escape it. The Result starts as success, a
 * BizException copies its code, message and description into it, and any other exception sets the
 * generic failure code and message.
 */
package tool.controller;

import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import tool.entity.BaseParam;
import tool.entity.BizException;
import tool.entity.Result;
import tool.entity.SendTxInfo;
import tool.entity.SignTransactionForm;
import tool.util.ApiUtils;
import tool.util.TransactionTool;
import tool.util.TronTransactionTool;

@RestController
@RequestMapping(value = "/")
public class ToolController {

    @Autowired
    private TransactionTool transactionTool;

    @Autowired
    private TronTransactionTool tronTransactionTool;

    @Autowired
    private ApiUtils apiUtils;

    @ApiOperation(value = "签名EVM交易", notes = "获取批量发送EvmERC20和ETH签名和参数信息")
    @PostMapping("/EVM/signTransaction")
    public Result<Void> sendEVMTransactions(@RequestBody SignTransactionForm form) {
        // The result is success from the start, and only the catch blocks overwrite it, so a
        // request that gets through the whole try reports success.
        Result<Void> result = new Result<>(TransactionTool.SUCCESS, TransactionTool.SUCCESS_MESSAGE);
        try {
            // Both missing-field checks use code 60211. isEmpty rejects a null list as well as an
            // empty one.
            if (form.getChainId() == null) {
                throw new BizException("'chainId' cannot be empty", 60211);
            }
            if (CollectionUtils.isEmpty(form.getOrderIds())) {
                throw new BizException("'orderIds' cannot be empty", 60211);
            }

            // chainId and orderIds are set after signing, so the request values are what gets
            // submitted whatever the signer returned in those fields.
            SendTxInfo sendTxInfo = this.transactionTool.signBatchTransfer(form.getChainId(), form.getOrderIds());
            sendTxInfo.setChainId(form.getChainId());
            sendTxInfo.setOrderIds(form.getOrderIds());
            // A reply code other than 200 from the withdrawal endpoint arrives as a BizException
            // and lands in the first catch.
            this.apiUtils.submitWithdrawalTransaction(sendTxInfo);
        } catch (BizException e) {
            result.setCode(e.getCode());
            result.setMsg(e.getMsg());
            result.setDescription(e.getDescription());
        } catch (Exception e) {
            result.setCode(TransactionTool.FAIL);
            result.setMsg(TransactionTool.FAIL_MESSAGE);
            e.printStackTrace();
        }
        return result;
    }


    @ApiOperation(value = "签名TVM交易", notes = "获取批量发送TvmERC20和ETH签名和参数信息")
    @PostMapping("/TVM/signTransaction")
    public Result<Void> sendTVMTransactions(@RequestBody SignTransactionForm form) {
        Result<Void> result = new Result<>(TransactionTool.SUCCESS, TransactionTool.SUCCESS_MESSAGE);
        try {
            if (form.getChainId() == null) {
                throw new BizException("'chainId' cannot be empty", 60211);
            }
            if (CollectionUtils.isEmpty(form.getOrderIds())) {
                throw new BizException("'orderIds' cannot be empty", 60211);
            }

            // Same flow as the EVM transfer handler, but TronTransactionTool does the signing.
            SendTxInfo sendTxInfo = this.tronTransactionTool.signBatchTransfer(form.getChainId(), form.getOrderIds());
            sendTxInfo.setChainId(form.getChainId());
            sendTxInfo.setOrderIds(form.getOrderIds());
            this.apiUtils.submitWithdrawalTransaction(sendTxInfo);
        } catch (BizException e) {
            result.setCode(e.getCode());
            result.setMsg(e.getMsg());
            result.setDescription(e.getDescription());
        } catch (Exception e) {
            result.setCode(TransactionTool.FAIL);
            result.setMsg(TransactionTool.FAIL_MESSAGE);
            e.printStackTrace();
        }
        return result;
    }

    @ApiOperation(value = "签名TVM平衡")
    @PostMapping(value = "/TVM/signBalance")
    public Result<Void> signTvmBalance(@RequestBody BaseParam form) {
        Result<Void> result = new Result<>(TransactionTool.SUCCESS, TransactionTool.SUCCESS_MESSAGE);
        try {
            if (form.getChainId() == null) {
                throw new BizException("'chainId' cannot be empty", 60211);
            }

            // Balance signing takes only the chain id. orderIds stays null, and SendTxInfo leaves
            // null fields out of the JSON.
            SendTxInfo sendTxInfo = this.tronTransactionTool.signBalance(form.getChainId());
            sendTxInfo.setChainId(form.getChainId());
            // Balance results go to the rebalance endpoint, not the withdrawal one.
            this.apiUtils.submitRebalanceTransaction(sendTxInfo);
        } catch (BizException e) {
            result.setCode(e.getCode());
            result.setMsg(e.getMsg());
            result.setDescription(e.getDescription());
        } catch (Exception e) {
            result.setCode(TransactionTool.FAIL);
            result.setMsg(TransactionTool.FAIL_MESSAGE);
            e.printStackTrace();
        }
        return result;
    }

    @ApiOperation(value = "签名EVM平衡")
    @PostMapping(value = "/EVM/signBalance")
    public Result<Void> signEvmBalance(@RequestBody BaseParam form) {
        Result<Void> result = new Result<>(TransactionTool.SUCCESS, TransactionTool.SUCCESS_MESSAGE);
        try {
            if (form.getChainId() == null) {
                throw new BizException("'chainId' cannot be empty", 60211);
            }

            // Same as the TVM balance handler, but TransactionTool does the signing.
            SendTxInfo sendTxInfo = this.transactionTool.signBalance(form.getChainId());
            sendTxInfo.setChainId(form.getChainId());
            this.apiUtils.submitRebalanceTransaction(sendTxInfo);
        } catch (BizException e) {
            result.setCode(e.getCode());
            result.setMsg(e.getMsg());
            result.setDescription(e.getDescription());
        } catch (Exception e) {
            result.setCode(TransactionTool.FAIL);
            result.setMsg(TransactionTool.FAIL_MESSAGE);
            e.printStackTrace();
        }
        return result;
    }
}
