/*
 * Groups a flag string, a list of co-buyer beans and a list of sale-row beans. The setters keep
 * the caller's list references and the getters hand back those same lists, so changes on either
 * side are shared.
 */
package kd.imc.bdm.common.dto;

import java.util.List;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;

// Estate-sale data of a new-format bill: co-buyers and the sale rows.
public class EstateSaleInfo {
    /**
     * Kept as text; nothing here checks it against the co-buyer list.
     */
    private String estateSaleCoFlag;
    private List<EstateSaleCoBuyer> estateSaleCoBuyer;
    private List<BillEstateSaleInfoVo> detailList;

    public String getEstateSaleCoFlag() {
        return estateSaleCoFlag;
    }

    public void setEstateSaleCoFlag(String estateSaleCoFlag) {
        this.estateSaleCoFlag = estateSaleCoFlag;
    }

    public List<EstateSaleCoBuyer> getEstateSaleCoBuyer() {
        return estateSaleCoBuyer;
    }

    public void setEstateSaleCoBuyer(List<EstateSaleCoBuyer> estateSaleCoBuyer) {
        this.estateSaleCoBuyer = estateSaleCoBuyer;
    }

    public List<BillEstateSaleInfoVo> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<BillEstateSaleInfoVo> detailList) {
        this.detailList = detailList;
    }
}
