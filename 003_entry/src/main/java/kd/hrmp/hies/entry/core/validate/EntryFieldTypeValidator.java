/*
 * System validator that converts text cells into typed values in place. For each row object of
 * each bill it visits every field in entryAllFields, skips non-string cells and ignored fields,
 * stores null for blank text and otherwise the converted value. A failed conversion leaves the
 * original text in the cell and writes a format error naming the column from getCellIndex and
 * getCellName for the bill's row range.
 */
package kd.hrmp.hies.entry.core.validate;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TimeProp;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.entry.core.init.EntryImportContext;

/**
 * 把单元格文本转为字段类型的值（日期、时间、数值、布尔），转换失败的单元格记为错误
 */
public class EntryFieldTypeValidator extends InnerEntryValidateHandler {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd"};

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        EntryImportContext importContext = getDataValidateParams().getImportStarter().getImportContext();
        Set<String> ignoreFields = importContext.getIgnoreValidateField();
        for (ImportBillData billData : billDataList) {
            for (Object value : billData.getData().values()) {
                JSONObject data = (JSONObject) value;
                for (Map.Entry<String, IDataEntityProperty> field : importContext.getEntryAllFields().entrySet()) {
                    Object cell = data.get(field.getKey());
                    // Only String cells are converted; values already typed by an earlier
                    // validator pass through unchanged.
                    if (!(cell instanceof String) || ignoreFields != null && ignoreFields.contains(field.getKey())) {
                        continue;
                    }
                    String text = ((String) cell).trim();
                    try {
                        // Conversion uses the trimmed text, and blank text becomes null rather
                        // than an empty string.
                        data.put(field.getKey(), text.isEmpty() ? null : convert(field.getValue(), text));
                    } catch (RuntimeException | ParseException e) {
                        String cellIndex = getCellIndex(field.getKey());
                        String msg = String.format(ResManager.loadKDString("%1$s列“%2$s”的值“%3$s”格式不正确，请检查。",
                            "EntryFieldTypeValidator_0", "hrmp-hies-entry"), cellIndex, getCellName(cellIndex), text);
                        // An error does not stop the loop, so one bill can collect one message for
                        // each bad field.
                        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), msg);
                    }
                }
            }
        }
    }

    private Object convert(IDataEntityProperty prop, String text) throws ParseException {
        if (prop instanceof DateProp || prop instanceof DateTimeProp) {
            return new Timestamp(parseDate(text).getTime());
        } else if (prop instanceof TimeProp) {
            // 日期时间格式的单元格只取时间部分
            return LocalTime.parse(text.contains(" ") ? text.substring(text.lastIndexOf(' ') + 1) : text);
        } else if (prop instanceof DecimalProp) {
            return new BigDecimal(text);
        } else if (prop instanceof IntegerProp) {
            // intValueExact rejects fractions and overflow: "12.0" gives 12, while "12.5" or
            // "3000000000" throws ArithmeticException, which is reported as a format error.
            return Integer.valueOf(new BigDecimal(text).intValueExact());
        } else if (prop instanceof LongProp || prop instanceof BigIntProp) {
            return Long.valueOf(new BigDecimal(text).longValueExact());
        } else if (prop instanceof BooleanProp) {
            // Only these fixed words are accepted; anything else, such as "yes", throws and is
            // reported.
            if ("是".equals(text) || "true".equalsIgnoreCase(text) || "1".equals(text)) {
                return Boolean.TRUE;
            } else if ("否".equals(text) || "false".equalsIgnoreCase(text) || "0".equals(text)) {
                return Boolean.FALSE;
            }
            throw new IllegalArgumentException(text);
        }
        // Other property types keep the trimmed text.
        return text;
    }

    private Date parseDate(String text) throws ParseException {
        for (String pattern : DATE_PATTERNS) {
            // A new non-lenient format per attempt, so impossible values such as month 13 or day
            // 32 fail instead of rolling over.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                Date date = format.parse(text);
                // The round-trip check rejects partial matches: text with a time parsed by
                // yyyy-MM-dd formats back without the time and is refused, and unpadded months or
                // days fail the same way.
                if (format.format(date).equals(text)) {
                    return date;
                }
            } catch (ParseException e) {
                // 试下一种格式
            }
        }
        // No pattern matched; the caller reports this as a format error.
        throw new ParseException(text, 0);
    }
}
