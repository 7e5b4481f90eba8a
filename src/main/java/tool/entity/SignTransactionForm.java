/*
 * The request form for signing a batch: it adds a list of order ids to the fields of BaseParam.
 */
package tool.entity;

import java.util.List;

public class SignTransactionForm extends BaseParam {

    private List<Integer> orderIds;

    public List<Integer> getOrderIds() {
        return orderIds;
    }

    public void setOrderIds(List<Integer> orderIds) {
        this.orderIds = orderIds;
    }
}
