/*
 * Groups one loaded blue invoice item with the figures a part-red line is weighed against: the red
 * amount to charge, and the item's unit price, remaining amount and quantity. It has plain getters
 * and setters only, so every field starts null and no value is checked or derived.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.constant;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/** A blue invoice item that a part-red line may be charged to. */
public class PartRedBlueItem {
    /**
     * Amount of the part-red line charged to this item; nothing here ties it to itemRemainAmount,
     * so any limit is up to the caller.
     */
    private BigDecimal redAmount;
    private DynamicObject blueItem;
    private BigDecimal blueItemUnitPrice;
    private BigDecimal itemRemainAmount;
    private BigDecimal blueItemNum;

    public BigDecimal getRedAmount() {
        return redAmount;
    }

    public void setRedAmount(BigDecimal redAmount) {
        this.redAmount = redAmount;
    }

    public DynamicObject getBlueItem() {
        return blueItem;
    }

    public void setBlueItem(DynamicObject blueItem) {
        this.blueItem = blueItem;
    }

    public BigDecimal getBlueItemUnitPrice() {
        return blueItemUnitPrice;
    }

    public void setBlueItemUnitPrice(BigDecimal blueItemUnitPrice) {
        this.blueItemUnitPrice = blueItemUnitPrice;
    }

    public BigDecimal getItemRemainAmount() {
        return itemRemainAmount;
    }

    public void setItemRemainAmount(BigDecimal itemRemainAmount) {
        this.itemRemainAmount = itemRemainAmount;
    }

    public BigDecimal getBlueItemNum() {
        return blueItemNum;
    }

    public void setBlueItemNum(BigDecimal blueItemNum) {
        this.blueItemNum = blueItemNum;
    }
}
