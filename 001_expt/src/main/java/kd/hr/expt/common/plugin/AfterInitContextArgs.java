/*
 * Carries export settings into the afterInitContext plugin hook and back out. The engine copies
 * values from the export context into an instance, a plugin may change them through the setters,
 * and the engine then writes the getters' results back to the context. Two numeric setters check
 * ranges and throw KDBizException, so a bad value fails at the point it is set rather than later
 * in the export.
 */
package kd.hr.expt.common.plugin;

import kd.bos.exception.KDBizException;
import kd.hr.expt.common.dto.ExportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "初始化上下文后事件参数")
public class AfterInitContextArgs extends ExportBaseEventArgs {

    private static final long serialVersionUID = 8150572779147838909L;

    /**
     * Boxed types let each setting be null; the Boolean and String setters accept null and store
     * it as given.
     */
    private Boolean serialModel;

    private Integer queyStandExpense;

    private Boolean isFilterToSelectByList;

    private Boolean allowUseTempTableBySelect;

    private Integer splitExcelMaxRowCount;

    private String fileName;

    public AfterInitContextArgs(ExportContext exportData) {
        super(exportData);
    }

    public Boolean isSerialModel() {
        return serialModel;
    }

    public void setSerialModel(Boolean serialModel) {
        this.serialModel = serialModel;
    }

    public Boolean getFilterToSelectByList() {
        return isFilterToSelectByList;
    }

    public void setFilterToSelectByList(Boolean filterToSelectByList) {
        isFilterToSelectByList = filterToSelectByList;
    }

    public Integer getQueyStandExpense() {
        return queyStandExpense;
    }

    public void setQueyStandExpense(Integer queyStandExpense) {

        // Null and values outside 1000 to 10000 are rejected, with both ends allowed: 1000 and
        // 10000 pass, while 999 or 10001 throws.
        if(queyStandExpense == null || queyStandExpense < 1000 || queyStandExpense > 10000){
            throw new KDBizException("please set queyStandExpense a legal value.");
        }

        this.queyStandExpense = queyStandExpense;
    }

    public Boolean getAllowUseTempTableBySelect() {
        return allowUseTempTableBySelect;
    }

    public void setAllowUseTempTableBySelect(Boolean allowUseTempTableBySelect) {
        this.allowUseTempTableBySelect = allowUseTempTableBySelect;
    }

    public Integer getSplitExcelMaxRowCount() {
        return splitExcelMaxRowCount;
    }

    public void setSplitExcelMaxRowCount(Integer splitExcelMaxRowCount) {

        // Accepts 100000 through 1048576 inclusive; null or 99999 throws, as does 1048577.
        if(splitExcelMaxRowCount == null || splitExcelMaxRowCount < 100000 || splitExcelMaxRowCount > 1048576){
            throw new KDBizException("please set splitExcelMaxRowCount a legal value.");
        }

        this.splitExcelMaxRowCount = splitExcelMaxRowCount;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
