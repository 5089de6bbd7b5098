package kd.hr.hies.business;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.hr.hies.common.HiesCommonRes;

import org.apache.commons.lang3.StringUtils;

/**
 * 按字段类型把值转为表格中显示的文本
 */
public class DataTypeHelper {

    /**
     * 布尔值显示为是/否，下拉值显示为选项名称，小数去掉末尾的0；其余原样返回
     *
     * @param marks 已转换值的缓存，键为 字段#值
     */
    public String formatValidate(String field, String value, IDataEntityProperty prop, HashMap<String, String> marks) {
        if (StringUtils.isEmpty(value) || prop == null) {
            return value;
        }
        String markKey = field + "#" + value;
        String cached = marks.get(markKey);
        if (cached != null) {
            return cached;
        }
        String text = value;
        if (prop instanceof BooleanProp) {
            text = Boolean.parseBoolean(value) || "1".equals(value)
                    ? ResManager.loadKDString("是", HiesCommonRes.DataTypeHelper_0.resId(), "hrmp-hies-common")
                    : ResManager.loadKDString("否", HiesCommonRes.DataTypeHelper_1.resId(), "hrmp-hies-common");
        } else if (prop instanceof ComboProp) {
            String name = ((ComboProp) prop).getItemByName(value);
            text = StringUtils.isEmpty(name) ? value : name;
        } else if (prop instanceof DecimalProp) {
            try {
                text = new BigDecimal(value).stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                text = value;
            }
        }
        marks.put(markKey, text);
        return text;
    }
}
