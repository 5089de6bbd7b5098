/*
 * Builds a streaming Excel workbook for one entry of a form, either filled with the entry's
 * current rows for export or left empty as an import template. The constructor creates the visible
 * sheet and a companion sheet named with a "DDM" suffix, which holds dropdown values and is hidden
 * before saving. Both generate methods run initFields, then genHeader, then setDropdownSheet, then
 * processDisplayBdSheets, and then save. The steps read state supplied through setters, such as
 * entryKey, mapParam, hasPermOrg, exportSheetStyle and the export context, so those setters must
 * be called before generating.
 */
package kd.hrmp.hies.entry.business.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.microsoft.schemas.vml.CTShape;
import com.microsoft.schemas.vml.CTTextbox;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IExportEntryPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.business.impt.GenImportTplHeaderWriter;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.SensitiveFiledUtil;
import kd.hr.impt.business.template.ExcelTemplateGenerate;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.entry.common.plugin.EntryBaseAfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.EntryBaseBeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.UserEntryExportPluginEngine;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFVMLDrawing;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * The workbook wb and the helpers getRow and saveExcelFile used below are inherited rather than
 * declared in this class.
 */
public class EntryExcelCurrentTplGenerator extends ExcelWriter {
    private static final Log LOGGER = LogFactory.getLog(EntryExcelCurrentTplGenerator.class);
    private IFormView parentView;
    private SXSSFSheet sheet;
    private SXSSFSheet dropdownSheet;
    /**
     * Column captions form a tree. A caption whose value is itself a KeyValue is a group, with its
     * title as the inner key and its child captions as the inner value. Any other caption is a
     * leaf, whose seq is its column index and whose value is its title text.
     */
    private List<KeyValue> fieldCaptions;
    private String fileName;
    /**
     * Starts at the constructor's start row and rises by one before each exported data row is
     * stored, so the first data row lands one row below the start. It is also the first row
     * covered by each dropdown validation.
     */
    private int rowNum = 0;
    private IHRAppCache cache;
    private EntryExportContext entryExportContext;
    private ExportSheetStyle exportSheetStyle;
    private String entryKey;
    private String entityId;
    private String entryName;
    private String appId;
    /**
     * Entry properties keyed by field key, filled by initFields; setField and
     * processDisplayBdSheets look captions up here, and its size presizes several per-row maps.
     */
    private Map<String, IDataEntityProperty> fields;
    /**
     * Deepest title row index reached by createFieldTitleRow; genHeader stretches every leaf title
     * down to this row.
     */
    private int rowCount = 0;
    private FieldControlRules fieldControlRules;
    private SensitiveArgs sensitiveArgs;
    private Map<String, Object> mapParam;
    private HasPermOrgResult hasPermOrg;
    /**
     * Read from the system parameter importdisable and passed on to the basedata permission filter
     * builders.
     */
    private Boolean useDisableData;
    private DynamicObject sysparam;
    /**
     * Upper bound on how many basedata rows a dropdown may list; setBaseDataDropdown creates no
     * dropdown when more rows remain after plugins run.
     */
    private int maxShowNum;

    /**
     * Only file output is accepted: when isAsFile is false the constructor throws before any sheet
     * exists. The start row becomes rowNum, and the application id, field control rules and system
     * parameters are resolved once here from entityId.
     */
    public EntryExcelCurrentTplGenerator(String sheetName,
                                         List<KeyValue> fieldCaptions,
                                         int startRowNun,
                                         boolean isAsFile,
                                         String entityId,
                                         String excelFileName,
                                         IFormView formView) {
        if (!isAsFile) {
            throw new KDBizException(ResManager.loadKDString("单据体暂时不支持融合列导出。", HiesEntryRes.EntryExcelCurrentTplGenerator_0.resId(), "bos-export"));
        } else {
            this.parentView = formView;
            this.sheet = this.wb.createSheet(sheetName);
            this.entryName = sheetName;
            this.entityId = entityId;
            this.appId = DataValidateServiceHelper.getBizAppId(entityId);
            // This sheet's name is reused verbatim inside the validation formulas built by
            // createDropDownSheet, so every list reference depends on it.
            this.dropdownSheet = this.wb.createSheet(sheetName + "DDM");
            this.fieldCaptions = fieldCaptions;
            this.rowNum = startRowNun;
            this.fileName = excelFileName;
            // Shared cache for the "hies" app; the export loop reads the task's stop flag from it
            // and publishes progress to it.
            this.cache = HRAppCache.get("hies");
            this.sysparam = ExportEntryDataHelper.getSysparam();
            this.maxShowNum = this.sysparam.getInt("maxshownum");
            this.useDisableData = this.sysparam.getBoolean("importdisable");
            this.fieldControlRules = SensitiveFiledUtil.getFieldControlRulesByForm(this.appId, entityId);
            this.sensitiveArgs = new SensitiveArgs(this);
        }
    }

    /**
     * Attaches text as a hover note on one header cell; blank or null text adds nothing. The
     * anchor uses the cell's own column and row with zero offsets.
     */
    private static void bindCellTip(SXSSFSheet sheet, SXSSFCell cell, int colSeq, int rowSeq, String text) {
        if (StringUtils.isBlank(text)) {
            return;
        }
        SXSSFDrawing cellComments = sheet.createDrawingPatriarch();
        Comment comment = cellComments.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, colSeq, rowSeq, colSeq, rowSeq));
        comment.setString(new XSSFRichTextString(text));
        cell.setCellComment(comment);
        // let the comment box grow to fit its text
        XSSFVMLDrawing vmlDrawing = sheet.getVMLDrawing(false);
        // The VML shape is found by the same row and column as the comment, so this lookup follows
        // the comment's creation; the fit-to-text flag is appended, which keeps the textbox's
        // earlier style entries.
        CTShape ctShape = vmlDrawing.findCommentShape(rowSeq, colSeq);
        CTTextbox ctTextbox = ctShape.getTextboxArray()[0];
        ctTextbox.setStyle(ctTextbox.getStyle() + ";mso-fit-shape-to-text:t");
    }

    public SXSSFWorkbook getWb() {
        return this.wb;
    }

    public Boolean getUseDisableData() {
        return this.useDisableData;
    }

    public void setUseDisableData(Boolean useDisableData) {
        this.useDisableData = useDisableData;
    }

    public HasPermOrgResult getHasPermOrg() {
        return this.hasPermOrg;
    }

    public void setHasPermOrg(HasPermOrgResult hasPermOrg) {
        this.hasPermOrg = hasPermOrg;
    }

    public Map<String, Object> getMapParam() {
        return this.mapParam;
    }

    public void setMapParam(Map<String, Object> mapParam) {
        this.mapParam = mapParam;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public SXSSFSheet getSheet() {
        return this.sheet;
    }

    public ExportSheetStyle getExportSheetStyle() {
        return this.exportSheetStyle;
    }

    public void setExportSheetStyle(ExportSheetStyle exportSheetStyle) {
        this.exportSheetStyle = exportSheetStyle;
    }

    public EntryExportContext getEntryExpStarter() {
        return this.entryExportContext;
    }

    public void setEntryExpStarter(EntryExportContext entryExpStarter) {
        this.entryExportContext = entryExpStarter;
    }

    /**
     * Any exception or error raised while building disposes the streaming workbook, removing its
     * temporary files, and is then rethrown unchanged.
     */
    public Map<String, Object> genExportExcel(String entryKey, Map<String, Object> customParams, IFormView view) throws Exception {
        try {
            return this.generateExportExcelFile(entryKey, customParams, view);
        } catch (Throwable e) {
            this.wb.dispose();
            throw e;
        }
    }

    private Map<String, Object> generateExportExcelFile(String entryKey, Map<String, Object> customParams, IFormView view) throws Exception {
        this.initFields();
        this.genHeader(entryKey, customParams, null, view);
        // setDropdownSheet runs before the data loop, so rowNum still holds the start row and the
        // list validations begin there rather than below the data. initFields must already have
        // run because this step reads this.fields.
        this.setDropdownSheet(this.entryExportContext.getDefaultBaseinfoformat(), this.entryExportContext.getF7formatCfg(), view, "current");
        int startIndex = 0;
        int total = view.getModel().getEntryRowCount(entryKey);
        int cntselect = 0;
        EntryGrid entryGrid = view.getControl(entryKey);
        if (entryGrid.getEntryState().getSelectedRows().length > 0) {
            cntselect = entryGrid.getEntryState().getSelectedRows().length;
        }

        DynamicObject[] entryEntity = null;
        // Only the selected rows are exported when the grid has a selection no larger than the
        // entry's row count, in the order getSelectedRows returns them. For example, a total of 5
        // with a selection of [3, 1] exports row 3 and then row 1. Otherwise every row from index
        // 0 is fetched.
        if (cntselect > 0 && cntselect <= total) {
            DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
            int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
            List<DynamicObject> entryEntitys = Lists.newArrayListWithExpectedSize(selectedRows.length);

            for (int selectedRow : selectedRows) {
                entryEntitys.add(dataEntitys[selectedRow]);
            }

            entryEntity = entryEntitys.toArray(new DynamicObject[0]);
        } else {
            entryEntity = view.getModel().getEntryEntity(entryKey, startIndex, total);
        }

        Map<String, Object> map = new HashMap<>(2);
        // Each element holds the source row under "obj", its target sheet row under "rowNum", and
        // the converted cells keyed by field key under "cells".
        List<Map<String, Object>> rows = new ArrayList<>(entryEntity.length);
        int dataNum = entryEntity.length;

        // Rows are converted into maps first and written only after the beforeWriteData plugin
        // event, so plugins see every row before any data cell exists.
        for(int i = 0; i < entryEntity.length; ++i) {
            ++this.rowNum;
            DynamicObject obj = entryEntity[i];
            Map<String, Object> rowMap = Maps.newHashMapWithExpectedSize(this.fields.size());
            rowMap.put("obj", obj);
            rowMap.put("rowNum", this.rowNum);
            // The stop flag is checked on every row. When it reads "stop", the loop ends and only
            // the rows gathered so far are written.
            String taskCachePath = MethodUtil.getTaskCachePath(this.entryExportContext.getTaskId(), ImportCacheKeyType.EXPORT, "status");
            String cacheStatus = this.cache.get(taskCachePath, String.class);
            if (HRStringUtils.equals("stop", cacheStatus)) {
                break;
            }

            // Progress is published every 20 rows as a whole percentage, so i = 40 of 100 rows
            // gives 40. The same map object is reused each time. An empty entry never enters the
            // loop, so the division never sees a zero count.
            if (i % 20 == 0) {
                int percent = i * 100 / dataNum;
                map.put("progress", percent);
                taskCachePath = MethodUtil.getTaskCachePath(this.entryExportContext.getTaskId(), ImportCacheKeyType.EXPORT, "processing");
                this.cache.put(taskCachePath, map);
            }

            DataEntityPropertyCollection propertyCollection = obj.getDynamicObjectType().getProperties();
            Map<String, Object> cellsMap = Maps.newHashMapWithExpectedSize(this.fields.size());

            // This walk reaches three levels: top captions, group children and their children.
            // Each leaf is converted by convertData and stored under its key, so two leaves with
            // the same key keep only the later one.
            for(int j = 0; j < this.fieldCaptions.size(); ++j) {
                KeyValue caption = this.fieldCaptions.get(j);
                if (caption.value instanceof KeyValue) {
                    List<KeyValue> level2KeyValue = (List)((KeyValue)caption.value).value;

                    for (KeyValue level2Kv : level2KeyValue) {
                        Object level2Value = level2Kv.value;
                        if (level2Value instanceof KeyValue) {
                            List<KeyValue> level3KeyValue = (List)((KeyValue)level2Value).value;

                            for (KeyValue level3Kv : level3KeyValue) {
                                Map<String, Object> convertData = EntryExcelGenerateHelper.convertData(obj, level3Kv.key, level3Kv.seq, propertyCollection, this.exportSheetStyle, this.fieldControlRules, this.sensitiveArgs, this.entityId, this.entryExportContext);
                                cellsMap.put(level3Kv.key, convertData);
                            }
                        } else {
                            Map<String, Object> convertData = EntryExcelGenerateHelper.convertData(obj, level2Kv.key, level2Kv.seq, propertyCollection, this.exportSheetStyle, this.fieldControlRules, this.sensitiveArgs, this.entityId, this.entryExportContext);
                            cellsMap.put(level2Kv.key, convertData);
                        }
                    }
                } else {
                    Map<String, Object> convertData = EntryExcelGenerateHelper.convertData(obj, caption.key, caption.seq, propertyCollection, this.exportSheetStyle, this.fieldControlRules, this.sensitiveArgs, this.entityId, this.entryExportContext);
                    cellsMap.put(caption.key, convertData);
                }
            }

            rowMap.put("cells", cellsMap);
            rows.add(rowMap);
        }

        // Each stored row is written at its own rowNum, and each cell map must supply seq, val,
        // style and isNumber for writeDataCell. Plugins that add or change rows have to keep those
        // keys.
        BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs(this.entryExportContext);
        args.setRows(rows);
        UserEntryExportPluginEngine.fireUserPluginEvent(this.entryExportContext, "beforeWriteData", args);
        rows.forEach((rowMap) -> {
            Integer r = (Integer)rowMap.get("rowNum");
            SXSSFRow erow = this.getRow(this.sheet, r);
            // Cells are written in hash-map order, not column order; each lands in the column
            // given by its own seq.
            Map<String, Object> cellsMap = (Map)rowMap.get("cells");
            cellsMap.values().forEach((cells) -> {
                this.writeDataCell(erow, (Map)cells);
            });
        });
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
        // The dropdown sheet is hidden only after every list column has been written; the
        // validations still read their lists from it.
        this.wb.setSheetHidden(this.wb.getSheetIndex(this.dropdownSheet), true);
        CTWorksheet ctSheet = this.wb.getXSSFWorkbook().getSheet(this.sheet.getSheetName()).getCTWorksheet();
        this.processDisplayBdSheets(this.getEntryExpStarter().getDisplayBdSheets());
        // The sheet's declared dimension runs from A1 to the label for the leaf-column count, and
        // down to the number of physical rows, covering headers and data.
        ctSheet.getDimension().setRef("A1:" + ExcelTemplateGenerate.getColumnLabel(EntryExcelGenerateHelper.statisticsColumnCount(this.fieldCaptions)) + this.sheet.getPhysicalNumberOfRows());
        String url = this.saveExcelFile(this.fileName, this.entryExportContext.getRc());
        // total is the row count chosen before the loop, not the number of rows written.
        result.put("total", dataNum);
        result.put("url", url);
        return result;
    }

    /**
     * Builds the same header and dropdowns as the export path but writes no data rows. The
     * basedata format settings and the display-sheet set come in as arguments rather than from the
     * export context. The context must still be set, since the save reads its getRc().
     */
    public String generateEntryImportExcelTemplate(String entryKey, Map<String, Object> customParams, IFormView view, IExportEntryPlugin customPlugins, String defaultBaseinfoformat, Set<String> displayBdSheets, Map<String, String> f7formatCfg) throws IOException {
        this.initFields();
        this.genHeader(entryKey, customParams, customPlugins, view);
        this.setDropdownSheet(defaultBaseinfoformat, f7formatCfg, view, "current");
        this.wb.setSheetHidden(this.wb.getSheetIndex(this.dropdownSheet), true);
        CTWorksheet ctSheet = this.wb.getXSSFWorkbook().getSheet(this.sheet.getSheetName()).getCTWorksheet();
        this.processDisplayBdSheets(displayBdSheets);
        ctSheet.getDimension().setRef("A1:" + ExcelTemplateGenerate.getColumnLabel(EntryExcelGenerateHelper.statisticsColumnCount(this.fieldCaptions)) + this.sheet.getPhysicalNumberOfRows());
        return this.saveExcelFile(this.fileName, this.entryExportContext.getRc());
    }

    /**
     * A null or empty set does nothing. Only basedata fields that are not ItemClassProp get a
     * sheet; keys missing from fields yield null and fail the instanceof test. Each sheet is
     * titled with the field's localized display name.
     */
    private void processDisplayBdSheets(Set<String> displayBdSheets) {
        if (!ObjectUtils.isEmpty(displayBdSheets)) {
            for (String field : displayBdSheets) {
                IDataEntityProperty property = this.fields.get(field);
                if (property instanceof BasedataProp && !(property instanceof ItemClassProp)) {
                    BasedataProp bd = (BasedataProp)property;
                    F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
                    f7BdWriteFormat.setSheetName(bd.getDisplayName().getLocaleValue());
                    f7BdWriteFormat.setNumber(bd.getName());
                    f7BdWriteFormat.setBaseEntityId(bd.getBaseEntityId());
                    Map<String, String> propText = MethodUtil.getBdNumberNameText(bd);
                    f7BdWriteFormat.setHeadNameText(propText.get("name"));
                    f7BdWriteFormat.setHeadNumberText(propText.get("number"));
                    this.buildBaseDataForSheet(bd.getBaseEntityId(), bd, this.useDisableData, this.mapParam, this.hasPermOrg, f7BdWriteFormat, this.parentView, "current");
                    GenImportTplHeaderWriter.writeHeaderForBaseDataF7(this.wb, "", f7BdWriteFormat, this.exportSheetStyle);
                }
            }

        }
    }

    /**
     * Fills f7BdWriteFormat with parallel lists of number and name values from one basedata
     * entity. mapParam must hold source, extParam and userPlugins. Person fields (IQueryProp) take
     * their number and name field names from the HR person main properties instead of the basedata
     * ones.
     */
    private void buildBaseDataForSheet(String baseEntityId, IDataEntityProperty prop, boolean useDisableData, Map<String, Object> mapParam, HasPermOrgResult hasPermOrg, F7BdWriteFormat f7BdWriteFormat, IFormView view, String tplType) {
        Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(baseEntityId);
        String source = (String)mapParam.get("source");
        String extParam = (String)mapParam.get("extParam");
        boolean isHrPersonField = false;
        String nameField = null;
        String numberField;
        if (prop instanceof IQueryProp) {
            isHrPersonField = true;
            Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseEntityId);
            nameField = (String)hrPersonMainProp.get("name");
            numberField = (String)hrPersonMainProp.get("number");
        } else {
            nameField = (String)bdMainProp.get("name");
            numberField = (String)bdMainProp.get("number");
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper(baseEntityId);
        Set<String> fields = new HashSet<>(16);
        if (StringUtils.isNotEmpty(nameField)) {
            fields.add(nameField);
        }

        if (StringUtils.isNotEmpty(numberField)) {
            fields.add(numberField);
        }

        List<QFilter> qFilterList = new ArrayList<>(3);
        // The constant 1 = 1 filter keeps the array non-empty when neither the permission filter
        // nor the field's condition filter applies.
        qFilterList.add(new QFilter("1", "=", 1));
        QFilter f7BdAuthQFilter = DataValidateServiceHelper.getF7BdQFilter(this.entityId, this.appId, prop, hasPermOrg, bdMainProp, useDisableData);
        if (!ObjectUtils.isEmpty(f7BdAuthQFilter)) {
            qFilterList.add(f7BdAuthQFilter);
        }

        QFilter f7BdCondQFilter = MethodUtil.getF7BdCondQFilter(this.entityId, prop);
        if (!ObjectUtils.isEmpty(f7BdCondQFilter)) {
            qFilterList.add(f7BdCondQFilter);
        }

        QFilter[] qFilters = qFilterList.toArray(new QFilter[0]);
        List userPlugins = (List)mapParam.get("userPlugins");
        EntryBaseBeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
        // A source equal to the export operation value, ignoring case, fires the export plugin
        // engine; any other source, null included, fires the import engine. The query below uses
        // the qFilters array built here and the order terms read back from args.
        if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            args = new BeforeQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
            args.setBaseDataName(baseEntityId);
            args.setEntityId(this.entityId);
            args.setFieldId(prop.getName());
            args.setFilters(qFilters);
            args.setSelectFields(fields);
            UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "beforeQueryRefBd", args);
        } else {
            args = new kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
            args.setBaseDataName(baseEntityId);
            args.setFieldId(prop.getName());
            args.setFilters(qFilters);
            args.setSelectFields(fields);
            HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "beforeQueryRefBd", args);
        }

        String selectFields = String.join(",", fields);
        MethodUtil.printQfilters(qFilters, "getBaseDataFromDB_" + baseEntityId + "_filter");
        LOGGER.info("buildBaseDataForSheet.selectFields:{} ", selectFields);
        int count = helper.count(baseEntityId, qFilters);
        DynamicObject[] dynamicObjects;
        if (StringUtils.isNotEmpty(selectFields)) {
            String orderBys = args.getOrderbys();
            // Above 10000 rows, sort terms that contain "." are dropped and at most 100000 rows
            // are read. For example, "number,org.number" becomes "number". The remaining terms
            // keep their order.
            if (count > 10000) {
                if (StringUtils.isNotBlank(orderBys) && orderBys.contains(".")) {
                    Set<String> clearMultLevelOrderBys = Arrays.stream(orderBys.split(",")).filter((item) -> {
                        return !item.contains(".");
                    }).collect(Collectors.toCollection(LinkedHashSet::new));
                    orderBys = String.join(",", clearMultLevelOrderBys);
                    args.setOrderbys(orderBys);
                }

                DynamicObjectCollection collection = QueryServiceHelper.query(helper.getEntityName(), selectFields, qFilters, orderBys, 100000);
                dynamicObjects = collection.toArray(new DynamicObject[0]);
            } else if (StringUtils.isNotBlank(orderBys) && orderBys.contains(".")) {
                dynamicObjects = helper.query(selectFields, qFilters, orderBys);
            } else {
                DynamicObjectCollection collection = helper.queryOriginalCollection(selectFields, qFilters, orderBys);
                dynamicObjects = collection.toArray(new DynamicObject[0]);
            }
        } else {
            // With neither a number nor a name field to select, no query runs and the lists come
            // out empty.
            dynamicObjects = new DynamicObjectCollection().toArray(new DynamicObject[0]);
        }

        LOGGER.info("buildBaseDataForSheet.baseEntityId:{} count:{}", baseEntityId, dynamicObjects.length);
        EntryBaseAfterQueryRefBdEventArgs afterArgs = null;
        if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            afterArgs = new AfterQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
            afterArgs.setBaseDataName(baseEntityId);
            afterArgs.setDatas(dynamicObjects);
            UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
        } else {
            afterArgs = new kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
            afterArgs.setBaseDataName(baseEntityId);
            afterArgs.setDatas(dynamicObjects);
            HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
        }

        // A plugin may replace the rows in AfterQueryRefBd; a null result becomes an empty array,
        // so the loop below sees zero rows instead of null.
        if (afterArgs != null) {
            dynamicObjects = afterArgs.getDatas();
        }

        if (dynamicObjects == null) {
            dynamicObjects = new DynamicObject[0];
        }

        List<String> numbers = new ArrayList<>(dynamicObjects.length);
        List<String> names = new ArrayList<>(dynamicObjects.length);

        // Both lists gain one entry per row so their indexes stay aligned; a field whose name is
        // missing contributes "" to its list.
        for (DynamicObject item : dynamicObjects) {
            String numberValue = "";
            String nameValue = "";
            if (StringUtils.isNotEmpty(numberField)) {
                numberValue = item.getString(numberField);
            }

            if (StringUtils.isNotEmpty(nameField)) {
                nameValue = item.getString(nameField);
            }

            numbers.add(numberValue);
            names.add(nameValue);
        }

        f7BdWriteFormat.setNumberValList(numbers);
        f7BdWriteFormat.setNameValList(names);
    }

    /**
     * Row 0 holds the ListName and formId parameters joined by " # " in column 0, and the
     * localized operation text in column 1. Row 1 holds the entry name and key joined by "#", for
     * example "Education#eduentry". Row 2 holds the required-field tip and row 3 the raw field
     * keys. Titles start at row 4.
     */
    private void genHeader(String entryKey, Map<String, Object> customParams, IExportEntryPlugin customPlugins, IFormView formView) {
        EntryExcelGenerateHelper.setDefaultColumnStyle(this.sheet, this.fieldCaptions, this.entityId, this.exportSheetStyle);
        ExportEntryDataHelper.creatHeaderCell(customParams.get("ListName") + " # " + customParams.get("formId"), 0, this.exportSheetStyle.getTplCodeRowTextStyle(), this.sheet, 0);
        ExportEntryDataHelper.creatHeaderCell(ResManager.loadKDString("新增并更新", HiesEntryRes.EntryExcelCurrentTplGenerator_1.resId(), "hrmp-hies-entry"), 0, this.exportSheetStyle.getTplCodeRowTextStyle(), this.sheet, 1);
        String rowName = this.entryName + "#" + entryKey;
        ExportEntryDataHelper.creatHeaderCell(rowName, 1, this.wb.createCellStyle(), this.sheet, 0);
        String tip2 = ResManager.loadKDString("带星号（*）的字段为必录字段", HiesEntryRes.EntryExcelCurrentTplGenerator_2.resId(), "hrmp-hies-entry");
        ExportEntryDataHelper.creatHeaderCell(tip2 + "\n", 2, this.exportSheetStyle.getTextHighLightStyle(), this.sheet, 0);
        this.createFieldNamesRow(this.fieldCaptions, 3);
        Map<Integer, Integer> titleRowMergedRegionInfo = Maps.newHashMapWithExpectedSize(this.fieldCaptions.size());
        this.createFieldTitleRow(this.fieldCaptions, 4, titleRowMergedRegionInfo);

        // merge leaf title cells down to the deepest title row
        for (Map.Entry<Integer, Integer> entry : titleRowMergedRegionInfo.entrySet()) {
            int rowIndex = entry.getValue();
            int col = entry.getKey();
            // For example, when a group at row 4 has children on row 5, rowCount is 5 and a plain
            // leaf titled at row 4 is merged over rows 4 to 5 of its column. Leaves already on row
            // 5 are left alone.
            if (this.rowCount - rowIndex > 0) {
                this.addMergedRegion(rowIndex, this.rowCount, col, col);
            }
        }

    }

    /**
     * Skips top-level keys containing "_id" and enters groups one level deep. bdSet lets a
     * basedata field produce one dropdown even when it spans several columns, such as "org.number"
     * and "org.name", which both reduce to "org".
     */
    private void setDropdownSheet(String defaultBaseinfoformat, Map<String, String> f7formatCfg, IFormView view, String tplType) {
        Set<String> bdSet = Sets.newHashSetWithExpectedSize(this.fields.size());

        for (KeyValue kv : this.fieldCaptions) {
            if (kv.key.contains("_id")) {
                continue;
            }
            if (kv.value instanceof KeyValue) {
                List<KeyValue> values = (List)((KeyValue)kv.value).value;

                for (KeyValue kvk : values) {
                    this.setField(this.fields, kvk, bdSet, defaultBaseinfoformat, f7formatCfg, view, tplType);
                }
                continue;
            }
            this.setField(this.fields, kv, bdSet, defaultBaseinfoformat, f7formatCfg, view, tplType);
        }

    }

    /**
     * Keys such as "org.number" are cut at the first "." to find the property. ItemClassProp
     * fields and unknown keys get no dropdown. Basedata fields use their own entry in f7formatCfg,
     * or else the default format.
     */
    private void setField(Map<String, IDataEntityProperty> fields, KeyValue kv, Set<String> bdSet, String defaultBaseinfoformat, Map<String, String> f7formatCfg, IFormView view, String tplType) {
        String key = kv.key;
        if (key.contains(".")) {
            key = key.substring(0, key.indexOf('.'));
        }

        IDataEntityProperty field = fields.get(key);
        if (!(field instanceof ItemClassProp)) {
            if (field instanceof BasedataProp) {
                // add returns false for a base field already handled, so a later column of the
                // same field adds nothing.
                if (!bdSet.add(key)) {
                    return;
                }

                String baseinfoformat = f7formatCfg.getOrDefault(key, defaultBaseinfoformat);
                this.setBaseDataDropdown(field, kv, baseinfoformat, view, tplType);
            } else if (field instanceof ComboProp) {
                this.setCombo(field, kv);
            } else if (field instanceof BooleanProp) {
                this.setBoolean(kv);
            }

        }
    }

    /**
     * Boolean columns get a two-item list of the localized yes and no texts in the caption's
     * column.
     */
    private void setBoolean(KeyValue kv) {
        List<String> inputValuesList = Lists.newArrayListWithExpectedSize(2);
        inputValuesList.add(ResManager.loadKDString("是", HiesEntryRes.EntryExcelCurrentTplGenerator_3.resId(), "hrmp-hies-entry"));
        inputValuesList.add(ResManager.loadKDString("否", HiesEntryRes.EntryExcelCurrentTplGenerator_4.resId(), "hrmp-hies-entry"));
        this.createDropDownSheet(inputValuesList, kv.seq);
    }

    /**
     * Builds the dropdown for one basedata column and returns its value lists, keyed by field name
     * or by "number_name". It returns an empty map and creates no dropdown in three cases: the
     * entity has neither a number nor a name field, more than 10000 rows match, or plugins leave
     * more than maxShowNum rows.
     */
    private Map<String, List<String>> setBaseDataDropdown(IDataEntityProperty prop, KeyValue kv, String baseinfoformat, IFormView view, String tplType) {
        Map<String, List<String>> ret = Maps.newHashMapWithExpectedSize(3);
        BasedataProp bd = (BasedataProp)prop;
        String baseEntityId = bd.getBaseEntityId();
        String source = (String)this.mapParam.get("source");
        String extParam = (String)this.mapParam.get("extParam");
        Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(baseEntityId);
        String numberField = null;
        String nameField = null;
        if (prop instanceof IQueryProp) {
            Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(baseEntityId);
            nameField = (String)hrPersonMainProp.get("name");
            numberField = (String)hrPersonMainProp.get("number");
        } else {
            nameField = (String)bdMainProp.get("name");
            numberField = (String)bdMainProp.get("number");
        }

        if (StringUtils.isEmpty(numberField) && StringUtils.isEmpty(nameField)) {
            return Maps.newHashMapWithExpectedSize(0);
        } else {
            Set<String> fields = new HashSet<>(16);
            if (StringUtils.isNotEmpty(numberField)) {
                fields.add(numberField);
            }

            if (StringUtils.isNotEmpty(nameField)) {
                fields.add(nameField);
            }

            List<QFilter> qFilterList = new ArrayList<>(3);
            qFilterList.add(new QFilter("1", "=", 1));
            QFilter f7BdAuthQFilter = DataValidateServiceHelper.getF7BdQFilter(this.entityId, this.appId, prop, this.hasPermOrg, bdMainProp, this.useDisableData);
            if (!ObjectUtils.isEmpty(f7BdAuthQFilter)) {
                qFilterList.add(f7BdAuthQFilter);
            }

            QFilter f7BdCondQFilter = MethodUtil.getF7BdCondQFilter(this.entityId, prop);
            if (!ObjectUtils.isEmpty(f7BdCondQFilter)) {
                qFilterList.add(f7BdCondQFilter);
            }

            QFilter[] qFilters = qFilterList.toArray(new QFilter[0]);
            List userPlugins = (List)this.mapParam.get("userPlugins");
            EntryBaseBeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
            if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
                args = new BeforeQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
                args.setBaseDataName(baseEntityId);
                args.setFieldId(prop.getName());
                args.setFilters(qFilters);
                args.setSelectFields(fields);
                UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "beforeQueryRefBd", args);
            } else {
                args = new kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
                args.setBaseDataName(baseEntityId);
                args.setFieldId(prop.getName());
                args.setFilters(qFilters);
                args.setSelectFields(fields);
                HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "beforeQueryRefBd", args);
            }

            // Here the filters and select fields left by the beforeQueryRefBd plugin replace the
            // ones built above.
            if (args.getFilters() != null) {
                qFilters = args.getFilters();
            }

            String selectFields = String.join(",", args.getSelectFields());
            HRBaseServiceHelper helper = new HRBaseServiceHelper(baseEntityId);
            MethodUtil.printQfilters(qFilters, "getBaseDataFromDB_" + baseEntityId + "_filter");
            LOGGER.info("setBaseDataDropdown.selectFields:{}", selectFields);
            int count = helper.count(baseEntityId, qFilters);
            if (count > 10000) {
                return ret;
            } else {
                DynamicObject[] dynamicObjects;
                if (StringUtils.isNotEmpty(selectFields)) {
                    String orderBys = args.getOrderbys();
                    if (count > 10000) {
                        if (StringUtils.isNotBlank(orderBys) && orderBys.contains(".")) {
                            Set<String> clearMultLevelOrderBys = Arrays.stream(orderBys.split(",")).filter((item) -> {
                                return !item.contains(".");
                            }).collect(Collectors.toSet());
                            orderBys = String.join(",", clearMultLevelOrderBys);
                            args.setOrderbys(orderBys);
                        }

                        DynamicObjectCollection collection = QueryServiceHelper.query(helper.getEntityName(), selectFields, qFilters, orderBys, 100000);
                        dynamicObjects = collection.toArray(new DynamicObject[0]);
                    } else if (StringUtils.isNotBlank(orderBys) && orderBys.contains(".")) {
                        dynamicObjects = helper.query(selectFields, qFilters, orderBys);
                    } else {
                        DynamicObjectCollection collection = helper.queryOriginalCollection(selectFields, qFilters, orderBys);
                        dynamicObjects = collection.toArray(new DynamicObject[0]);
                    }
                } else {
                    dynamicObjects = new DynamicObjectCollection().toArray(new DynamicObject[0]);
                }

                LOGGER.info("setBaseDataDropdown.entityId:{} count:{}", baseEntityId, dynamicObjects.length);
                EntryBaseAfterQueryRefBdEventArgs afterArgs = null;
                if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
                    afterArgs = new AfterQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
                    afterArgs.setBaseDataName(baseEntityId);
                    afterArgs.setDatas(dynamicObjects);
                    UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
                } else {
                    afterArgs = new kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs(extParam, this.entityId, this.entryKey, view, tplType);
                    afterArgs.setBaseDataName(baseEntityId);
                    afterArgs.setDatas(dynamicObjects);
                    HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
                }

                if (ObjectUtils.isEmpty(afterArgs)) {
                    LOGGER.error("tmpltype is null, mapParam:{}", this.mapParam);
                    return ret;
                } else {
                    if (afterArgs != null) {
                        dynamicObjects = afterArgs.getDatas();
                        afterArgs.setDatas(null);
                    }

                    if (dynamicObjects == null) {
                        dynamicObjects = new DynamicObject[0];
                    }

                    // For example, with maxShowNum at 500, a result of 501 rows produces no
                    // dropdown.
                    if (dynamicObjects.length > this.maxShowNum) {
                        return ret;
                    } else {
                        List<String> numbers = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
                        List<String> names = Lists.newArrayListWithExpectedSize(dynamicObjects.length);
                        List<String> number_names = Lists.newArrayListWithExpectedSize(dynamicObjects.length);

                        // For the "number_name" format each row becomes number, "##", then name in
                        // one list, so "D01" and "Sales" give "D01##Sales". Other formats fill
                        // separate number and name lists.
                        for (DynamicObject dy : dynamicObjects) {
                            if ("number_name".equalsIgnoreCase(baseinfoformat)) {
                                number_names.add(dy.getString(numberField) + "##" + dy.getString(nameField));
                            } else {
                                if (StringUtils.isNotEmpty(numberField)) {
                                    numbers.add(dy.getString(numberField));
                                }

                                if (StringUtils.isNotEmpty(nameField)) {
                                    names.add(dy.getString(nameField));
                                }
                            }
                        }

                        dynamicObjects = null;
                        if ("number_name".equalsIgnoreCase(baseinfoformat)) {
                            ret.put("number_name", number_names);
                        } else if ("number".equalsIgnoreCase(baseinfoformat)) {
                            if (StringUtils.isNotEmpty(numberField)) {
                                ret.put(numberField, numbers);
                            }

                            if (StringUtils.isNotEmpty(nameField)) {
                                ret.put(nameField, names);
                            }
                        } else if ("name".equalsIgnoreCase(baseinfoformat)) {
                            ret.put(nameField, names);
                        }

                        // The "number" format uses two adjacent columns when both fields exist,
                        // numbers at seq and names at seq + 1. "name" uses one column, and any
                        // other format creates no dropdown. createDropDownSheet removes each value
                        // it writes, so the lists stored in ret are empty when returned.
                        int index = kv.seq;
                        if ("number_name".equalsIgnoreCase(baseinfoformat)) {
                            this.createDropDownSheet(number_names, index);
                        } else if ("number".equalsIgnoreCase(baseinfoformat)) {
                            if (StringUtils.isNotEmpty(numberField)) {
                                this.createDropDownSheet(numbers, index);
                                ++index;
                            }

                            if (StringUtils.isNotEmpty(nameField)) {
                                this.createDropDownSheet(names, index);
                            }
                        } else if ("name".equalsIgnoreCase(baseinfoformat)) {
                            this.createDropDownSheet(names, index);
                        }

                        return ret;
                    }
                }
            }
        }
    }

    /**
     * Writes the values down column offSet of the hidden sheet from row 0, emptying the caller's
     * list as it goes. It then adds a list validation on the main sheet for that column, from
     * rowNum to row 10000. A null or empty list does nothing.
     */
    private void createDropDownSheet(List<String> inputValuesList, int offSet) {
        if (!CollectionUtils.isEmpty(inputValuesList)) {
            Iterator<String> iterator = inputValuesList.iterator();
            int size = inputValuesList.size();

            // write the values into the hidden sheet column, consuming the list
            for(int index = 0; iterator.hasNext(); ++index) {
                String next = iterator.next();
                ExcelUtil.getRow(this.dropdownSheet, index).createCell(offSet).setCellValue(next);
                iterator.remove();
            }

            // size is read before the loop empties the list, and the formula covers rows 1 to size
            // in absolute form. For example, 3 values give rows $1 to $3, matching indexes 0 to 2
            // written above.
            String formatString = this.dropdownSheet.getSheetName() + "!$%s$%d:$%s$%d";
            String currColLabel = GenImportTplHeaderWriter.getColumnLabel(offSet + 1);
            DataValidationHelper helper = this.sheet.getDataValidationHelper();
            int firstRow = this.rowNum;
            CellRangeAddressList addressList = new CellRangeAddressList(firstRow, 10000, offSet, offSet);
            String strFormula = String.format(formatString, currColLabel, 1, currColLabel, size);
            DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
            DataValidation dataValidation = helper.createValidation(constraint, addressList);
            // Only XSSF validations get the error box, shown when a typed value is not in the
            // list.
            if (dataValidation instanceof XSSFDataValidation) {
                dataValidation.setSuppressDropDownArrow(true);
                dataValidation.setShowErrorBox(true);
            } else {
                dataValidation.setSuppressDropDownArrow(false);
            }

            this.sheet.addValidationData(dataValidation);
        }
    }

    /**
     * Combo columns list the localized item names. Multi-select combos (MulComboProp) collect the
     * names but get no dropdown.
     */
    private void setCombo(IDataEntityProperty field, KeyValue kv) {
        ComboProp comboProp = (ComboProp)field;
        List<ValueMapItem> vales = comboProp.getComboItems();
        List<String> inputValuesList = Lists.newArrayListWithExpectedSize(vales.size());

        for (ValueMapItem vale : vales) {
            inputValuesList.add(vale.getName().getLocaleValue());
        }

        if (!(field instanceof MulComboProp)) {
            this.createDropDownSheet(inputValuesList, kv.seq);
        }

    }

    /**
     * Reads this.entryKey, which is set by setEntryKey and not by the entryKey argument of the
     * generate methods, so setEntryKey must be called first.
     */
    private void initFields() {
        this.fields = ExportEntryDataHelper.getEntryAllField(this.parentView, this.entryKey);
    }

    /**
     * Non-blank values flagged isNumber "Y" are stored as numbers through BigDecimal, so "12.50"
     * becomes 12.5. A value that fails to parse is logged and written as text, as is every other
     * value.
     */
    private void writeDataCell(SXSSFRow row, Map<String, Object> rowMap) {
        String val = (String)rowMap.get("val");
        SXSSFCell cell = EntryExcelGenerateHelper.createCell(row, (Integer)rowMap.get("seq"), (CellStyle)rowMap.get("style"));
        if (StringUtils.isNotBlank(val) && "Y".equals(rowMap.get("isNumber"))) {
            try {
                cell.setCellValue(new BigDecimal(val).doubleValue());
                return;
            } catch (Exception ex) {
                LOGGER.warn("tran BigDecimal fail", ex);
            }
        }

        cell.setCellValue(val);
    }

    /**
     * Recurses through groups of any depth and writes each leaf's key on the given row at the
     * leaf's seq column; group captions put nothing on this row.
     */
    private void createFieldNamesRow(List<KeyValue> captionList, int rowIndex) {
        for(int i = 0; i < captionList.size(); ++i) {
            KeyValue colInfo = captionList.get(i);
            if (colInfo.value instanceof KeyValue) {
                this.createFieldNamesRow((List)((KeyValue)colInfo.value).value, rowIndex);
            } else {
                String key = colInfo.key;
                ExportEntryDataHelper.creatHeaderCell(key, rowIndex, this.exportSheetStyle.getTextStyle(), this.sheet, colInfo.seq);
            }
        }

    }

    /**
     * Writes one level of titles and recurses one row down for each group. It returns {depth, leaf
     * count}, where a group's depth is one more than its deepest child. For example, a group at
     * seq 2 with leaves at seq 2, 3 and 4 gets its title on row 4, puts the leaves on row 5,
     * merges row 4 columns 2 to 4, and returns {2, 3}.
     */
    private int[] createFieldTitleRow(List<KeyValue> captions, int rowIndex, Map<Integer, Integer> titleRowMergedRegionInfo) {
        // [0] = depth of title rows, [1] = number of leaf columns
        int[] tempColInfo = new int[]{1, 0};

        for(int i = 0; i < captions.size(); ++i) {
            KeyValue colInfo = captions.get(i);
            FieldHeaderWriterFormat format = (FieldHeaderWriterFormat)colInfo.extend[0];
            if (!(colInfo.value instanceof KeyValue)) {
                // Records the row of each leaf title so genHeader can later stretch it down to the
                // deepest title row.
                titleRowMergedRegionInfo.put(colInfo.seq, rowIndex);
                // Required fields get the must-input style only when the title row uses the
                // default style; otherwise every title shares the global head style. Every
                // caption's extend[0] must be a FieldHeaderWriterFormat.
                SXSSFCell cell = ExportEntryDataHelper.creatHeaderCell((String)colInfo.value, rowIndex, format.isMustInput() && this.exportSheetStyle.isTitleRowDefaultStyle() ? this.exportSheetStyle.getTitleMustInputStyle() : this.exportSheetStyle.getGlobalHeadCellStyle(), this.sheet, colInfo.seq);
                bindCellTip(this.sheet, cell, colInfo.seq, rowIndex, format.getComment());
                tempColInfo[1]++;
            } else {
                ExportEntryDataHelper.creatHeaderCell(((KeyValue)colInfo.value).key, rowIndex, format.isMustInput() && this.exportSheetStyle.isTitleRowDefaultStyle() ? this.exportSheetStyle.getTitleMustInputStyle() : this.exportSheetStyle.getGlobalHeadCellStyle(), this.sheet, colInfo.seq);
                int col = colInfo.seq;
                int[] subTempColInfo = this.createFieldTitleRow((List)((KeyValue)colInfo.value).value, rowIndex + 1, titleRowMergedRegionInfo);
                if (tempColInfo[0] < subTempColInfo[0] + 1) {
                    tempColInfo[0] = subTempColInfo[0] + 1;
                }

                tempColInfo[1] += subTempColInfo[1];
                if (subTempColInfo[1] > 1) {
                    this.addMergedRegion(rowIndex, rowIndex, col, col + Math.max(0, subTempColInfo[1] - 1));
                }
            }
        }

        // Keeps the deepest rowIndex reached by any recursive call; genHeader reads it after the
        // whole tree is written.
        if (this.rowCount < rowIndex) {
            this.rowCount = rowIndex;
        }

        return tempColInfo;
    }

    /**
     * Merges the range and centres the top-left cell's style, which, as a shared style object,
     * also centres other cells using it. It then copies that cell's text and style into a new cell
     * at lastRow in the first column, so the top-left cell must already exist and hold a string.
     * For example, merging rows 4 to 5 of column 0 titled "Name" also writes "Name" at row 5.
     */
    private void addMergedRegion(int firstRow, int lastRow, int firstCol, int lastCol) {
        CellRangeAddress cellRange = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        this.sheet.addMergedRegion(cellRange);
        Cell cell = this.sheet.getRow(firstRow).getCell(firstCol);
        CellStyle cellstyle = cell.getCellStyle();
        cellstyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellstyle.setAlignment(HorizontalAlignment.CENTER);
        int colStart = cellRange.getFirstColumn();
        Row titleRow = CellUtil.getRow(firstRow, this.sheet);
        Cell cellUp = titleRow.getCell(colStart);
        String val = cellUp.getStringCellValue();
        CellStyle cellStyle = cellUp.getCellStyle();
        titleRow = CellUtil.getRow(lastRow, this.sheet);
        cell = titleRow.createCell(firstCol);
        cell.setCellValue(val);
        cell.setCellStyle(cellStyle);
    }
}
