/*
 * Generates the Excel import template for one entry of an entity, as set up by a template record,
 * and on export fills the same workbook with grid rows. getSXSSFWorkbook loads system parameters,
 * the permission app, managed orgs and plugins. It turns the chosen template rows into column
 * descriptors via buildHeaderInfo and parse, and gathers code-sheet data via buildF7BdInfo. It
 * then writes header rows, dropdown validations backed by a hidden sheet, and code sheets.
 * mapParam is shared state: getSXSSFWorkbook stores headerWriterFormats, styles, dataSheetName and
 * more there, and writeData reads them back, so writeData must run later on the same map.
 * saveAndUploadFile writes the workbook to a temp file and returns a temporary-cache URL.
 */
package kd.hrmp.hies.entry.business.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.microsoft.schemas.vml.CTShape;
import com.microsoft.schemas.vml.CTTextbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.DataTypeHelper;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.business.impt.GenImportTplHeaderWriter;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.enu.TemplateTypeEnum;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.ExcelUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.SensitiveFiledUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.business.template.ExcelTemplateGenerate;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hrmp.hies.entry.business.ExportEntryDataHelper;
import kd.hrmp.hies.entry.common.HiesEntryRes;
import kd.hrmp.hies.entry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.entry.common.plugin.EntryBaseAfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.EntryBaseBeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.AfterQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeQueryRefBdEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.entry.common.plugin.expt.UserEntryExportPluginEngine;
import kd.hrmp.hies.entry.common.plugin.expt.UserEntryExportPluginUtil;
import kd.hrmp.hies.entry.common.plugin.impt.HREntryImpPluginEngine;
import kd.hrmp.hies.entry.common.plugin.impt.UserEntryImportPluginUtil;
import kd.hrmp.hies.entry.common.util.EntryExportUtil;
import kd.hrmp.hies.entry.core.init.EntryExportContext;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Font;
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
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * 分录引入模板生成器
 */
public class EntryExcelCfgTplGenerator extends ExcelWriter {

    private static final Log log = LogFactory.getLog(EntryExcelCfgTplGenerator.class);

    /**
     * Keys of the map that getBaseDataFromDB returns. getTopBaseData and getSheetBaseData read the
     * same keys back, so renaming one means changing all three methods.
     */
    private static final String BASEDATA_KEY_IS_HR_PERSON = "isHRPerson";

    private static final String BASEDATA_KEY_NUMBER_FIELD = "numberField";

    private static final String BASEDATA_KEY_NAME_FIELD = "nameField";

    private static final String BASEDATA_KEY_RESULT_DY_OBJS = "resultDyObjs";

    private static final String BASEDATA_KEY_SELECTFIELDS = "selectFields";

    /**
     * 生成实体模板预览
     *
     * @param templateData 模板数据
     * @param mapParam     模板生成所需的自定义参数
     */
    public static String genPreView(DynamicObject templateData, Map<String, Object> mapParam) throws Exception {
        // saveAndUploadFile disposes and closes the workbook, so nothing may touch it after this
        // call. The method returns only the uploaded file's URL.
        SXSSFWorkbook workbook = getSXSSFWorkbook(templateData, mapParam);
        return saveAndUploadFile(workbook, templateData, mapParam);
    }

    /**
     * Reads and writes mapParam. It expects source, pageId, extParam, appId, sheetTplUrl,
     * fieldstyle and fieldmerge, and exportContext when source is the export operation. It stores
     * useDisableData, maxshownum, entityRightAppPkId, hasPermOrg, userPlugins,
     * headerWriterFormats, styles and dataSheetName for later steps and for writeData. The
     * workbook it returns holds any description sheets, then the data sheet, a hidden dropdown
     * sheet and one code sheet per basedata field marked for a sheet.
     */
    public static SXSSFWorkbook getSXSSFWorkbook(DynamicObject templateData, Map<String, Object> mapParam) throws Exception {
        String sheetTplUrl = (String) mapParam.get("sheetTplUrl");
        XSSFWorkbook descWorkbook = null;
        String localPath = null;
        // A sheetTplUrl is used only when it contains "configKey". Otherwise the first attachment
        // in the template's description panel is downloaded. If neither exists, localPath stays
        // null and the workbook starts empty.
        if (!StringUtils.isEmpty(sheetTplUrl) && sheetTplUrl.contains("configKey")) {
            localPath = ImportFileUtil.downloadTempFile(sheetTplUrl);
        } else {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("hies_entry_tpl", templateData.getPkValue(), "attpanelapdescsheet");
            if (CollectionUtils.isNotEmpty(attachments)) {
                localPath = ImportFileUtil.downloadAttachPanelFileToDisk((String) attachments.get(0).get("url"));
            }
        }

        //系统参数
        QFilter[] qFilters = null;
        // A null filter array loads the single system parameter record. Its fields are read
        // directly below, so that record must exist.
        DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
        boolean useDisableData = sysparam.getBoolean("importdisable");
        mapParam.put("useDisableData", useDisableData);
        mapParam.put("maxshownum", sysparam.getInt("maxshownum"));

        //实体和分录
        String entityId = templateData.getString("entity.id");
        String entrykey = templateData.getString("entrytype");
        String pageId = (String) mapParam.get("pageId");

        //权限标识
        String entityRightAppPkId = DataValidateServiceHelper.getBizAppId(entityId);
        mapParam.put("entityRightAppPkId", entityRightAppPkId);

        String source = (String) mapParam.get("source");
        // The comparison ignores case, so "PREVIEW" also counts as preview; the same source value
        // later picks fieldstyle and the export file name.
        boolean isPreView = "preView".equalsIgnoreCase(source);
        if (!isPreView) {
            String appid = (String) mapParam.get("appId");
            //获取appId的主键ID
            if (StringUtils.isEmpty(appid)) {
                mapParam.put("entityRightAppPkId", entityRightAppPkId);
            } else {
                mapParam.put("entityRightAppPkId", AppMetadataCache.getAppInfo(appid).getId());
            }
        }
        log.info("ExportWriterBuilder_build,enitytName:{},entityRightAppPkId:{}", entityId, entityRightAppPkId);

        //管理组织
        HasPermOrgResult hasPermOrg = ImportServiceHelper.getEntityHasPermOrg(entityId, entityRightAppPkId);
        mapParam.put("hasPermOrg", hasPermOrg);

        //插件
        String extParam = (String) mapParam.get("extParam");
        String entryKey = templateData.getString("entrytype");
        IFormView view = null;
        // Without a pageId there is no form view, and the import plugins receive a null view and a
        // null model.
        if (StringUtils.isNotEmpty(pageId)) {
            view = MethodUtil.initFormView(pageId);
        }
        EntryExportContext exportContext = (EntryExportContext) mapParam.get("exportContext");
        String templatePlugins = templateData.getString("plugin");
        Object hrTemplatePlugin = null;
        // The export branch dereferences exportContext, so an export call without it in mapParam
        // fails here. Every other source gets the import plugin list built from the template's
        // plugin setting and extParam.
        if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            hrTemplatePlugin = UserEntryExportPluginUtil.getHREntryExportPlugin(
                    (String) exportContext.getPageParams().get("exportPlugin"), templatePlugins, exportContext);
        } else {
            hrTemplatePlugin = UserEntryImportPluginUtil.getHREntryImportPlugin(null,
                    templatePlugins, extParam, null, entityId, entryKey, view, view == null ? null : view.getModel(), "current");
        }
        mapParam.put("userPlugins", hrTemplatePlugin);

        // Kept in insertion order: buildHeaderInfo fills it with the selected template rows, and
        // buildF7BdInfo then walks it, so the two calls must stay in this order.
        Map<String, DynamicObject> fieldSet = new LinkedHashMap<>();
        MainEntityType mianEntityType = EntityMetadataCache.getDataEntityType(entityId);
        EntityType entityType = mianEntityType.getAllEntities().get(entrykey);
        // headerWriterFormats is the list of column descriptors. Each KeyValue carries the column
        // key, the header text, a FieldHeaderWriterFormat in extend[0] and the zero-based column
        // index in seq.
        List<KeyValue> headerWriterFormats = buildHeaderInfo(templateData, sysparam, mapParam, fieldSet);
        mapParam.put("headerWriterFormats", headerWriterFormats);
        List<F7BdWriteFormat> f7BdWriteFormats = buildF7BdInfo(entityId, fieldSet, entityType, mapParam);
        // Starts as the list just built. The beforeCreateHeaderColumn event may hand back a
        // different list, and that list is the one written as code sheets.
        List<F7BdWriteFormat> finalF7BdWriteFormats = f7BdWriteFormats;
        if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            BeforeCreateHeaderColumnEventArgs args = new BeforeCreateHeaderColumnEventArgs(exportContext);
            args.setFieldCaptions(headerWriterFormats);
            args.setF7BdWriteFormats(f7BdWriteFormats);
            UserEntryExportPluginEngine.fireUserPluginEvent(exportContext, "beforeCreateHeaderColumn", args);
            finalF7BdWriteFormats = args.getF7BdWriteFormats();
        } else {
            kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs args =
                    new kd.hrmp.hies.entry.common.plugin.impt.BeforeCreateHeaderColumnEventArgs(extParam,
                            entityId, entryKey, view, "config");
            args.setHeaderWriterFormats(headerWriterFormats);
            args.setF7BdWriteFormats(f7BdWriteFormats);
            // The import plugin object is treated as a list here, and again when getBaseDataFromDB
            // fires its query events.
            HREntryImpPluginEngine.fireImptPluginEvent((List) hrTemplatePlugin,
                    "beforeCreateHeaderColumn", args);
            finalF7BdWriteFormats = args.getF7BdWriteFormats();
        }

        // SXSSF keeps only the last 5000 rows per sheet in memory and flushes older ones to temp
        // files, which are compressed here. Flushed rows cannot be read or changed again. When a
        // description workbook was found, its sheets come first. It is opened only here, so a
        // failed step above leaves no workbook open.
        if (StringUtils.isNotEmpty(localPath)) {
            descWorkbook = new XSSFWorkbook(localPath);
        }
        SXSSFWorkbook wb = descWorkbook != null ? new SXSSFWorkbook(descWorkbook, 5000) : new SXSSFWorkbook(5000);
        wb.setCompressTempFiles(true);
        // Preview takes the style setting from mapParam, because the template record may not be
        // saved yet. Otherwise the setting comes from the template record.
        String fieldstyle = "";
        if (isPreView) {
            fieldstyle = (String) mapParam.get("fieldstyle");
        } else if (ObjectUtils.isNotEmpty(templateData)) {
            fieldstyle = templateData.getString("fieldstyle");
        }
        ExportSheetStyle styles = ExcelStyleUtil.getPreViewExportSheetStyle(templateData, wb, fieldstyle, (String) mapParam.get("fieldmerge"));
        mapParam.put("styles", styles);

        // The sheet name starts from the entry's display name, is made legal for a sheet name, and
        // is then made unique against sheets already present, such as copied description sheets.
        // writeData finds the sheet again under this name.
        String name = mianEntityType.getAllEntities().get(entryKey).getDisplayName().getLocaleValue();
        name = HIESUtil.getLegalSheetName(name, TemplateTypeEnum.IMPT.getCode());
        name = MethodUtil.checkSheetRepeatName(name, name, 0, wb);
        SXSSFSheet sheet = wb.createSheet(name);
        mapParam.put("dataSheetName", name);

        //隐藏的下拉值页
        String dropName = name.replace("-", "");
        // Hyphens are removed, the name is made unique, "DDM" is appended and the result is
        // legalised. This sheet holds the source values that fillDropDownLisst's list formulas
        // point to, and the formulas use its name without quotes.
        dropName = MethodUtil.checkSheetRepeatName(dropName, dropName, 0, wb) + "DDM";
        dropName = HIESUtil.getLegalSheetName(dropName, TemplateTypeEnum.IMPT.getCode());
        SXSSFSheet dropdownSheet = wb.createSheet(dropName);
        wb.setSheetHidden(wb.getSheetIndex(dropdownSheet), true);

        boolean existMergeCol = false;
        // Steps run in this order: default column styles, header rows, dropdown validations, then
        // code sheets. The code sheets are created last, so they come after the data sheet and the
        // hidden sheet in the workbook.
        EntryExcelGenerateHelper.setDefaultColumnStyle(sheet, headerWriterFormats, entityId, styles);
        writeHeader(wb, sheet, styles, headerWriterFormats, templateData, existMergeCol);
        writeDropdownSheet(headerWriterFormats, sheet, dropdownSheet);
        writeF7BdSheet(wb, finalF7BdWriteFormats, styles);
        return wb;
    }

    /**
     * Returns the column descriptors from parse and, as a side effect, fills fieldSet with the
     * selected template rows keyed by field number.
     */
    private static List<KeyValue> buildHeaderInfo(DynamicObject templateData, DynamicObject sysparam, Map<String, Object> mapParam, Map<String, DynamicObject> fieldSet) {
        String enitytName = templateData.getString("entity.id");
        String entrykey = templateData.getString("entrytype");
        MainEntityType mianEntityType = EntityMetadataCache.getDataEntityType(enitytName);
        DynamicObjectCollection templateEntry = templateData.getDynamicObjectCollection("tpltreeentryentity");
        List<DynamicObject> cusFields = new LinkedList<>();
        for (DynamicObject row : templateEntry) {
            String attr = row.getString("fieldnumber");
            long pid = row.getLong("pid");
            //分录本身的字段和未勾选引入的字段排查
            if (pid != 0L && !attr.equals(entrykey) && row.getBoolean("isimport")) {
                if (row.getBoolean("iscusfield")) {
                    cusFields.add(row);
                }
                fieldSet.put(attr, row);
            }
        }
        // 有效字段
        HasPermOrgResult hasPermOrg = (HasPermOrgResult) mapParam.get("hasPermOrg");
        // An empty selection stops the build with a business exception, before any workbook
        // exists.
        if (ObjectUtils.isEmpty(fieldSet)) {
            throw new KDBizException(ResManager.loadKDString("至少配置一个引入字段。", HiesEntryRes.EntryExcelCfgTplGenerator_3.resId(), "hrmp-hies-entry"));
        }

        // hasPermOrg must already be in mapParam, which getSXSSFWorkbook does before calling here.
        return parse(enitytName, sysparam, mianEntityType.getAllEntities().get(entrykey), fieldSet, mapParam, hasPermOrg, cusFields);
    }

    /**
     * Lays out the fixed rows. Row 0 holds the template name and number, then the import type. Row
     * 1 holds the entry caption, row 2 the instructions, row 3 the column keys and row 4 the
     * column titles. The data rows then start at index 5, which writeData and fillDropDownLisst
     * also assume.
     */
    private static void writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, List<KeyValue> captions, DynamicObject templateData, boolean existMergeCol) {
        String enitytId = templateData.getString("entity.id");
        String entryId = templateData.getString("entrytype");
        MainEntityType mianEntityType = EntityMetadataCache.getDataEntityType(enitytId);
        EntityType entrytype = mianEntityType.getAllEntities().get(entryId);
        int rowIndex = 0;
        int header2offset = 0;
        int column = 0;
        // Each getRow call advances rowIndex, so after these three calls it is 3. That value goes
        // to the key row, and 4 goes to the title row.
        SXSSFRow r0 = ExcelUtil.getRow(sheet, rowIndex++);
        SXSSFRow r1 = ExcelUtil.getRow(sheet, rowIndex++);
        SXSSFRow r2 = ExcelUtil.getRow(sheet, rowIndex++);
        String instruction = templateData.getString("instruction");
        String tplName = templateData.getString("name");
        String tplNumber = templateData.getString("number");
        ExcelUtil.createCell(wb, r0, column, styles.getTplCodeRowTextStyle()).setCellValue(tplName +
                " # " + tplNumber);
        DynamicObjectType type = templateData.getDynamicObjectType();
        DynamicProperty importtype = type.getProperty("importtype");
        ComboProp importTypeProp = (ComboProp) importtype;
        // Turns the stored importtype value into the text that the template's combo property
        // returns for it, and writes that text beside the template name.
        String name = importTypeProp.getItemByName(templateData.getString("importtype"));
        ExcelUtil.createCell(wb, r0, 1, styles.getTplCodeRowTextStyle()).setCellValue(name);
        SXSSFCell commentCell = null;
        // With no instructions, row 2 is hidden and still keeps a fixed do-not-delete notice.
        // Otherwise the instructions are written and the row is made tall enough for all lines.
        if (StringUtils.isEmpty(instruction)) {
            r2.setHidden(true);
            ExcelUtil.createCell(wb, r2, column, styles.getTextHighLightStyle()).setCellValue(ResManager.loadKDString("模板填写说明行，请勿删除。", HiesEntryRes.EntryExcelCfgTplGenerator_0.resId(), "hrmp-hies-entry"));
        } else {
            List<String> maxLineStr = new ArrayList<>(1);
            commentCell = writeComment(wb, r2, instruction, styles, maxLineStr);
        }
        // The text after "#" is the entity type's string form; the import side may read this
        // caption row.
        String entryRowText = entrytype.getDisplayName() + " # " + entrytype;
        SXSSFCell entryRowCell = ExcelUtil.createCell(wb, r1, column, styles.getTextStyle());
        entryRowCell.setCellValue(entryRowText);
        // Row 3 holds machine keys such as "name.zh_CN" or "entryentity_id", one per leaf column
        // at its seq.
        createFieldNamesRow(captions, rowIndex++, wb, sheet, styles);
        // createFieldTitleRow fills these two: the title row of each leaf column, and the deepest
        // title row reached.
        Map<Integer, Integer> titleRowMergedRegionInfo = Maps.newHashMapWithExpectedSize(captions.size());
        AtomicInteger rowCount = new AtomicInteger(0);
        createFieldTitleRow(captions, rowIndex++, titleRowMergedRegionInfo, wb, sheet, styles, enitytId, rowCount);
        // With a single column, nothing is merged. From two columns on, the entry caption spans
        // columns 0–1, and the instruction cell, if written, spans columns 0–2.
        if (captions.size() >= 2) {
            CellRangeAddress cellAddresses = new CellRangeAddress(r1.getRowNum(), r1.getRowNum(), entryRowCell.getColumnIndex(), entryRowCell.getColumnIndex() + 1);
            sheet.addMergedRegion(cellAddresses);
            if (commentCell != null) {
                CellRangeAddress cellAddresses2 = new CellRangeAddress(r2.getRowNum(), r2.getRowNum(), commentCell.getColumnIndex(), commentCell.getColumnIndex() + 2);
                sheet.addMergedRegion(cellAddresses2);
            }
        }
    }

    /**
     * Adds list validations for each column that has a fixed value set. Keys containing "_id" are
     * skipped: parse renames the ".id" and ".pid" keys that way. A caption whose value is itself a
     * KeyValue is a group, and each of its children is handled instead.
     */
    private static void writeDropdownSheet(List<KeyValue> fieldCaptions, SXSSFSheet sheet, SXSSFSheet dropdownSheet) {
        for (KeyValue kv : fieldCaptions) {
            if (kv.key.contains("_id")) {
                continue;
            }
            if (kv.value instanceof KeyValue) {
                List<KeyValue> values = (List<KeyValue>) ((KeyValue) kv.value).value;
                for (KeyValue kvk : values) {
                    setDropDownList(kvk, sheet, dropdownSheet);
                }
            } else {
                setDropDownList(kv, sheet, dropdownSheet);
            }
        }
    }

    /**
     * Builds one code-sheet descriptor per field whose template row has issheet "1". An item-class
     * field gets one per base entity of its type field. Each descriptor is filled with rows by
     * getSheetBaseData before it is added, and seq keeps the template row's sequence.
     */
    private static List<F7BdWriteFormat> buildF7BdInfo(String entityName, Map<String, DynamicObject> fieldSet,
                                                       EntityType entityType, Map<String, Object> mapParam) {
        List<F7BdWriteFormat> list = new LinkedList<>();
        HasPermOrgResult hasPermOrg = (HasPermOrgResult) mapParam.get("hasPermOrg");
        boolean useDisableData = (boolean) mapParam.get("useDisableData");
        Set<String> f7BDSheetNameSet = new HashSet<>();
        DataEntityPropertyCollection properties = entityType.getProperties();
        Iterator<Map.Entry<String, DynamicObject>> fieldIterator = fieldSet.entrySet().iterator();
        while (fieldIterator.hasNext()) {
            Map.Entry<String, DynamicObject> fieldEntry = fieldIterator.next();
            DynamicObject fieldInfo = fieldEntry.getValue();
            IDataEntityProperty prop = properties.get(fieldEntry.getKey());
            String isSheet = fieldInfo.getString("issheet");
            // issheet is compared as the string "1". Any other value, null included, means no code
            // sheet for that field.
            if ("1".equals(isSheet)) {
                IBasedataField baseProp = (IBasedataField) prop;
                if (prop instanceof ItemClassProp) {
                    // The type field named by the item-class property is looked up among all
                    // fields of the main entity, not just the entry's, and must be an
                    // ItemClassTypeProp.
                    String typePropFieldNubmer = ((ItemClassProp) prop).getTypePropName();
                    MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
                    IDataEntityProperty typeProperty = mainType.getAllFields().get(typePropFieldNubmer);
                    List<String> baseEntityIds = ((ItemClassTypeProp) typeProperty).getBaseEntityIds();
                    for (String baseEntityId : baseEntityIds) {
                        MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                        F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
                        // The sheet name joins the field's display name, "_" and the base entity's
                        // display name, so each base type of one item-class field gets its own
                        // sheet.
                        String sheetName = baseProp.getDisplayName().getLocaleValue().concat("_").concat(baseEntityType.getDisplayName().getLocaleValue());
                        sheetName = getF7bdSheetName(sheetName, baseProp.getName(), f7BDSheetNameSet);
                        f7BdWriteFormat.setSheetName(sheetName);
                        f7BdWriteFormat.setNumber(baseProp.getName());
                        f7BdWriteFormat.setBaseEntityId(baseEntityId);
                        f7BdWriteFormat.setSeq(fieldInfo.getInt("seq"));
                        Map<String, String> bdNumberNameText = MethodUtil.getBdNumberNameText(baseEntityType);
                        f7BdWriteFormat.setHeadNameText(bdNumberNameText.get("name"));
                        f7BdWriteFormat.setHeadNumberText(bdNumberNameText.get("number"));
                        // For the number_name import format, the combined header is number text +
                        // "##" + name text, matching the value format getSheetBaseData builds.
                        if ("number_name".equalsIgnoreCase(fieldInfo.getString("imptattr"))) {
                            f7BdWriteFormat.setHeadNumberAndNameText(f7BdWriteFormat.getHeadNumberText()
                                    .concat("##").concat(f7BdWriteFormat.getHeadNameText()));
                        }
                        String sheetBDFields = fieldInfo.getString("sheetbdfields");
                        if (StringUtils.isNotBlank(sheetBDFields)) {
                            try {
                                // sheetbdfields may be a JSON object keyed by base entity id, for
                                // example {"bd_a":"number,name,phone"}, which yields
                                // "number,name,phone" for bd_a. A valid JSON without that key
                                // yields null, and the default name/number columns are used.
                                Map<String, String> selectFieldMap = JSON.parseObject(sheetBDFields, new TypeReference<LinkedHashMap<String, String>>() {
                                });
                                sheetBDFields = selectFieldMap.get(baseEntityId);
                            } catch (Exception e) {
                                // 非JSON格式时按逗号分隔的字段串原样使用
                            }
                        }
                        // getSheetBaseData fills the descriptor's number, name and extra-column
                        // lists in place. Its return value is not needed here.
                        getSheetBaseData(entityName, f7BdWriteFormat, prop, mapParam, hasPermOrg, useDisableData, sheetBDFields);
                        list.add(f7BdWriteFormat);
                    }
                } else {
                    F7BdWriteFormat f7BdWriteFormat = new F7BdWriteFormat();
                    String sheetName = getF7bdSheetName(baseProp.getDisplayName().getLocaleValue(), baseProp.getName(), f7BDSheetNameSet);
                    f7BdWriteFormat.setSheetName(sheetName);
                    f7BdWriteFormat.setNumber(baseProp.getName());
                    f7BdWriteFormat.setBaseEntityId(baseProp.getBaseEntityId());
                    f7BdWriteFormat.setSeq(fieldInfo.getInt("seq"));
                    Map<String, String> bdNumberNameText = MethodUtil.getBdNumberNameText(prop);
                    f7BdWriteFormat.setHeadNameText(bdNumberNameText.get("name"));
                    f7BdWriteFormat.setHeadNumberText(bdNumberNameText.get("number"));
                    if ("number_name".equalsIgnoreCase(fieldInfo.getString("imptattr"))) {
                        f7BdWriteFormat.setHeadNumberAndNameText(f7BdWriteFormat.getHeadNumberText()
                                .concat("##").concat(f7BdWriteFormat.getHeadNameText()));
                    }
                    String sheetBDFields = fieldInfo.getString("sheetbdfields");
                    // For ordinary basedata, sheetbdfields is passed as it stands and read as a
                    // comma-separated field list.
                    getSheetBaseData(entityName, f7BdWriteFormat, prop, mapParam, hasPermOrg, useDisableData, sheetBDFields);
                    list.add(f7BdWriteFormat);
                }
            }
        }
        return list;
    }

    /**
     * Writes one code sheet per descriptor and removes each from the list as it goes. The list
     * passed in ends up empty, and null or empty input writes nothing.
     */
    @ExcludeFromJacocoGeneratedReport
    private static void writeF7BdSheet(SXSSFWorkbook wb, List<F7BdWriteFormat> f7BaseDatas, ExportSheetStyle styles) {
        if (f7BaseDatas == null || f7BaseDatas.isEmpty()) {
            return;
        }
        Iterator<F7BdWriteFormat> iterator = f7BaseDatas.iterator();
        while (iterator.hasNext()) {
            writeHeaderForBaseDataF7(wb, iterator.next(), styles);
            iterator.remove();
        }
    }

    /**
     * Export step that runs after getSXSSFWorkbook on the same mapParam, and adds "total" to it.
     * Rows come from the grid selection, or from the whole entry. Each row is converted into
     * per-column cell maps; the beforeWriteData plugin event may change the rows, and they are
     * then written from sheet row 5 on. Progress and a stop flag go through the app cache under
     * the task id.
     */
    public static void writeData(SXSSFWorkbook wb, Map<String, Object> mapParam) throws ParseException {
        EntryExportContext exportContext = (EntryExportContext) mapParam.get("exportContext");
        List<KeyValue> headerWriterFormats = (List<KeyValue>) mapParam.get("headerWriterFormats");
        ExportSheetStyle styles = (ExportSheetStyle) mapParam.get("styles");
        String entityId = exportContext.getEntityId();
        FieldControlRules fieldControlRules = SensitiveFiledUtil.getFieldControlRulesByForm(exportContext.getFormView().getFormShowParameter().getAppId(), entityId);
        SensitiveArgs sensitiveArgs = new SensitiveArgs("");
        String dataSheetName = (String) mapParam.get("dataSheetName");
        SXSSFSheet sheet = wb.getSheet(dataSheetName);

        IFormView view = exportContext.getFormView();
        String entryKey = exportContext.getEntryKey();
        //查询数据

        //根据选中条目数，判断循环方式
        int startIndex = 0;
        // The entry row count in the form model. It bounds both the selection check and the full
        // read below.
        int total = view.getModel().getEntryRowCount(entryKey);

        IHRAppCache cache = HRAppCache.get("hies");

        int row = 0;
        EntryGrid grid = view.getControl(entryKey);
        // row is the number of selected grid rows, not a row index.
        if (grid.getEntryState().getSelectedRows().length > 0) {
            row = grid.getEntryState().getSelectedRows().length;
        }
        DynamicObject[] entryEntity = null;
        // A selection is used only when it is non-empty and no larger than the model's row count.
        // Otherwise all rows are read from index 0, and a read failure is logged and ends the
        // export without data rows.
        if (row > 0 && row <= total) {
            DynamicObject[] data = grid.getEntryData().getDataEntitys();
            int[] sel = grid.getEntryState().getSelectedRows();
            List<DynamicObject> lst = Lists.newArrayListWithExpectedSize(sel.length);
            // The selected indexes are positions in the grid's own data array, so the rows come
            // out in selection order.
            for (int idx : sel) {
                lst.add(data[idx]);
            }
            entryEntity = lst.toArray(new DynamicObject[0]);
        } else {
            try {
                entryEntity = view.getModel().getEntryEntity(entryKey, startIndex, total);
            } catch (Exception ex) {
                log.error(ex);
                return;
            }

        }

        Map<String, Object> statusMap = new HashMap<>(2);
        List<Map<String, Object>> rows = new ArrayList<>(entryEntity.length);
        int totalCount = entryEntity.length;
        // Index 5 is the first row after the five header rows that writeHeader lays out.
        int rowNum = 5;
        for (int idx = 0; idx < entryEntity.length; idx++) {

            DynamicObject obj = entryEntity[idx];
            Map<String, Object> rowMap = Maps.newHashMapWithExpectedSize(6);
            rowMap.put("obj", obj);
            rowMap.put("rowNum", rowNum);
            // The stop flag is checked before each row. A "stop" value breaks the loop, and the
            // rows gathered so far are still written below.
            String statusCachePath = MethodUtil.getTaskCachePath(exportContext.getTaskId(), ImportCacheKeyType.EXPORT, "status");
            String status = cache.get(statusCachePath, String.class);
            if (HRStringUtils.equals("stop", status)) {
                break;
            }
            // Progress is published every 20 rows as a whole percentage, for example idx 40 of 200
            // gives 40 * 100 / 200 = 20. The first row always reports 0.
            if (idx % 20 == 0) {
                int progress = idx * 100 / totalCount;
                statusMap.put("progress", progress);
                String taskCachePath = MethodUtil.getTaskCachePath(exportContext.getTaskId(), ImportCacheKeyType.EXPORT, "processing");
                cache.put(taskCachePath, statusMap);
            }
            // convertData returns a map per column with at least val, seq, style and isNumber,
            // which writeDataCell reads. Grouped captions contribute one map per child column.
            DataEntityPropertyCollection properties = obj.getDynamicObjectType().getProperties();
            Map<String, Object> cellsMap = Maps.newHashMapWithExpectedSize(6);
            for (KeyValue colInfo : headerWriterFormats) {
                if (colInfo.value instanceof KeyValue) {
                    List<KeyValue> merge = (List<KeyValue>) ((KeyValue) colInfo.value).value;
                    for (KeyValue kv : merge) {
                        Map<String, Object> convertData = EntryExcelGenerateHelper.convertData(obj, kv.key, kv.seq, properties,
                                styles, fieldControlRules, sensitiveArgs, entityId, exportContext);
                        cellsMap.put(kv.key, convertData);
                    }
                } else {
                    Map<String, Object> convertData = EntryExcelGenerateHelper.convertData(obj, colInfo.key,
                            colInfo.seq, properties, styles, fieldControlRules, sensitiveArgs, entityId, exportContext);
                    cellsMap.put(colInfo.key, convertData);
                }
            }

            rowMap.put("cells", cellsMap);

            rows.add(rowMap);
            rowNum++;
        }

        // total is the number of entry rows selected for export, even when a stop request ended
        // the loop early.
        mapParam.put("total", totalCount);
        BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs(exportContext);
        args.setRows(rows);
        UserEntryExportPluginEngine.fireUserPluginEvent(exportContext, "beforeWriteData", args);
        // Rows are written only after the plugin event, so changes a plugin makes to rowNum or
        // cells take effect.
        rows.forEach(rowInfo -> {
            Integer erowNum = (Integer) rowInfo.get("rowNum");
            SXSSFRow erow = getRow(sheet, erowNum);
            Map<String, Object> cellsMap = (Map<String, Object>) rowInfo.get("cells");
            cellsMap.values().forEach(cells -> writeDataCell(wb, erow, (Map<String, Object>) cells));
        });
        // The sheet's dimension is set to A1 through the last header column and the number of
        // physical rows, on the underlying XSSF worksheet of the streaming sheet.
        CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
        ctSheet.getDimension().setRef("A1:" + ExcelTemplateGenerate.getColumnLabel(EntryExcelGenerateHelper.statisticsColumnCount(headerWriterFormats)) + sheet.getPhysicalNumberOfRows());
    }

    /**
     * A cell marked isNumber "Y" with a non-blank value is written as a number, for example
     * "12.50" becomes 12.5. A value BigDecimal cannot parse is logged and written as text instead,
     * and so is every other value.
     */
    private static void writeDataCell(SXSSFWorkbook wb, SXSSFRow row, Map<String, Object> rowMap) {

        String val = (String) rowMap.get("val");
        SXSSFCell cell = EntryExcelGenerateHelper.createCell(row, (Integer) rowMap.get("seq"), (CellStyle) rowMap.get("style"));
        if (StringUtils.isNotBlank(val) && "Y".equals(rowMap.get("isNumber"))) {
            try {
                cell.setCellValue(new BigDecimal(val).doubleValue());
                return;
            } catch (Exception ex) {
                log.warn("tran_BigDecimal_fail", ex);
            }
        }
        cell.setCellValue(val);
    }

    /**
     * Merges the range and centers the first cell's style. The style object is changed in place,
     * so every cell that shares it is centered too.
     */
    private static void addMergedRegion(int firstRow, int lastRow, int firstCol, int lastCol, SXSSFSheet sheet) {
        CellRangeAddress cellRange = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        sheet.addMergedRegion(cellRange);
        // The first row and its first cell must already exist, since their style is read without a
        // null check.
        Cell cell = sheet.getRow(firstRow).getCell(firstCol);
        CellStyle cellstyle = cell.getCellStyle();
        cellstyle.setVerticalAlignment(VerticalAlignment.CENTER);
        cellstyle.setAlignment(HorizontalAlignment.CENTER);
        // 将首行单元格的值和样式复制到末行
        int colStart = cellRange.getFirstColumn();
        Row titleRow = CellUtil.getRow(firstRow, sheet);
        Cell cellUp = titleRow.getCell(colStart);
        String val = cellUp.getStringCellValue();
        CellStyle cellStyle = cellUp.getCellStyle();
        // The first cell's text and style are rewritten into the last row. The calls in this class
        // merge within one row, so there the same cell is recreated with its own value.
        Row row = CellUtil.getRow(lastRow, sheet);
        cell = row.createCell(firstCol);
        cell.setCellValue(val);
        cell.setCellStyle(cellStyle);
    }

    /**
     * Writes each leaf column's key into the given row at the column's seq. Group children are
     * written into the same row, not a lower one.
     */
    private static void createFieldNamesRow(List<KeyValue> captionList, int rowIndex, SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles) {
        for (int i = 0; i < captionList.size(); ++i) {
            KeyValue colInfo = captionList.get(i);
            if (colInfo.value instanceof KeyValue) {
                createFieldNamesRow((List<KeyValue>) ((KeyValue) colInfo.value).value, rowIndex, wb, sheet, styles);
            } else {
                String key = colInfo.key;
                // Every key gets the plain text style; these cells are not titles and carry no
                // must-input mark.
                ExportEntryDataHelper.creatHeaderCell(key, rowIndex, styles.getTextStyle(), sheet, colInfo.seq);
            }
        }
    }

    /**
     * Writes titles starting at rowIndex and returns {depth, leafCount}. A leaf counts 1. A group
     * writes its own title, places its children one row lower, and merges its title across its
     * leaf columns. For example, a group at seq 4 with three leaves merges columns 4–6 and returns
     * {2, 3}.
     */
    private static int[] createFieldTitleRow(List<KeyValue> captions, int rowIndex, Map<Integer,
            Integer> titleRowMergedRegionInfo, SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, String enitytId, AtomicInteger rowCount) {
        int[] tempColInfo = {1, 0};
        for (int i = 0; i < captions.size(); ++i) {
            KeyValue colInfo = captions.get(i);
            // Every caption must carry a FieldHeaderWriterFormat in extend[0]; parse always
            // creates one.
            FieldHeaderWriterFormat format = (FieldHeaderWriterFormat) colInfo.extend[0];
            if (!(colInfo.value instanceof KeyValue)) {
                // Stores the title row of each leaf column under its seq.
                titleRowMergedRegionInfo.put(colInfo.seq, rowIndex);
                String fieldName = colInfo.key;
                // A key such as "name.zh_CN" is cut to "name" before the header style is looked up.
                int index = fieldName.indexOf('.');
                if (index > 0) {
                    fieldName = fieldName.substring(0, index);
                }
                // The must-input title style is used only when the field is must-input and the
                // styles object reports the default title style. Otherwise the header style is
                // looked up per entity and field key.
                SXSSFCell cell = ExportEntryDataHelper.creatHeaderCell((String) colInfo.value,
                        rowIndex,
                        (format.isMustInput() && styles.isTitleRowDefaultStyle()) ? styles.getTitleMustInputStyle() : styles.getHeadTextStyle(enitytId,
                                fieldName),
                        sheet, colInfo.seq);
                // The format's comment becomes a cell comment, for example the date mask example
                // or the internal-ID help text.
                bindCellTip(sheet, cell, colInfo.seq, rowIndex, format.getComment());
                tempColInfo[1]++;
            } else {
                ExportEntryDataHelper.creatHeaderCell(((KeyValue) colInfo.value).key,
                        rowIndex,
                        format.isMustInput() && styles.isTitleRowDefaultStyle() ? styles.getTitleMustInputStyle() : styles.getHeadTextStyle(enitytId,
                                ((KeyValue) colInfo.value).key),
                        sheet, colInfo.seq);
                int col = colInfo.seq;
                // Children go one row below the group title and share the same maps and the same
                // rowCount.
                int[] subTempColInfo = createFieldTitleRow((List<KeyValue>) ((KeyValue) colInfo.value).value, rowIndex + 1,
                        titleRowMergedRegionInfo, wb, sheet, styles, enitytId, rowCount);
                // The group's depth is one more than its deepest child's. The leaf count below
                // adds up every child's leaves.
                if (tempColInfo[0] < subTempColInfo[0] + 1) {
                    tempColInfo[0] = subTempColInfo[0] + 1;
                }
                tempColInfo[1] += subTempColInfo[1];
                // A group with a single leaf column is left unmerged.
                if (subTempColInfo[1] > 1) {
                    addMergedRegion(rowIndex, rowIndex, col, col + Math.max(0, subTempColInfo[1] - 1), sheet);
                }
            }
        }
        // rowCount keeps the largest rowIndex any call reached, that is, the bottom title row.
        if (rowCount.get() < rowIndex) {
            rowCount.set(rowIndex);
        }
        return tempColInfo;
    }

    /**
     * Attaches the text as a cell comment anchored to that one cell. Blank text adds nothing.
     */
    private static void bindCellTip(SXSSFSheet sheet, SXSSFCell cell, int colSeq, int rowSeq, String tip) {
        if (StringUtils.isBlank(tip)) {
            return;
        }
        SXSSFDrawing drawing = sheet.createDrawingPatriarch();
        Comment comment = drawing.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, colSeq, rowSeq, colSeq, rowSeq));
        comment.setString(new XSSFRichTextString(tip));
        cell.setCellComment(comment);
        // getVMLDrawing(false) does not create a drawing. The comment just created supplies the
        // shape that findCommentShape looks up by row and column.
        XSSFVMLDrawing vmlDrawing = sheet.getVMLDrawing(false);
        CTShape commentShape = vmlDrawing.findCommentShape(rowSeq, colSeq);
        CTTextbox textBox = commentShape.getTextboxArray(0);
        // Appends the VML style flag that makes the comment box fit its text, keeping any style
        // already present.
        textBox.setStyle(textBox.getStyle() + ";mso-fit-shape-to-text:t");
    }

    /**
     * Writes the workbook to a local temp file, uploads that file to the temporary file cache and
     * returns the full URL. The workbook and the temp file are released afterwards, on both
     * success and failure.
     */
    public static String saveAndUploadFile(SXSSFWorkbook book, DynamicObject templateData,
                                           Map<String, Object> mapParam) throws IOException {
        File temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        log.info("saveAndUploadFile_temp.path=" + temp.getPath());
        try {
            // The input stream is opened on the same temp file, so after the write it reads the
            // complete workbook for the upload.
            try (OutputStream fos = new FileOutputStream(temp); FileInputStream fis = new FileInputStream(temp)) {

                book.write(fos);
                // Disposing removes the temporary files that the streaming workbook used for
                // flushed rows.
                book.dispose();
                book.close();
                String source = (String) mapParam.get("source");
                boolean isTpldown = "preView".equalsIgnoreCase(source);
                String name = templateData.getString("name");
                // The "preView" source changes how the export file name is formed. The result
                // always ends in ".xlsx".
                String fileName = EntryExportUtil.getExptFileName("config", null, null, name, null, isTpldown);
                fileName = fileName.concat(".xlsx");
                log.info("saveAndUploadFile_fileName=" + fileName);
                TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
                // The upload passes 60 as the timeout argument. The returned URL is the method's
                // result.
                String url = tfc.saveAsFullUrl(fileName, fis, 60);
                log.info("saveAndUploadFile_url=" + url);
                return url;
            }
        } finally {
            // Runs after success or failure: the workbook is disposed and closed again, and the
            // temp file is deleted. An IOException here is only logged.
            try {
                if (book != null) {
                    book.dispose();
                    book.close();
                }
                if (temp != null) {
                    ImportFileUtil.deleteLocalTempFile(temp.getPath());
                }
            } catch (IOException e) {
                log.error(e);
            }

        }
    }

    /**
     * Turns each selected field into one or more column descriptors, in fieldSet order.
     * columnIndex starts at -1 and is incremented before use, so the first column's seq is 0 and
     * seq equals the column index. Fields without a property, link-entry fields and types with no
     * branch below get no column. Basedata, large text and multilingual fields take several
     * columns.
     */
    private static List<KeyValue> parse(String entityName, DynamicObject sysparam, EntityType entityType, Map<String, DynamicObject> fieldSet, Map<String, Object> mapParam,
                                        HasPermOrgResult hasPermOrg, List<DynamicObject> cusFields) {
        List<KeyValue> captions = Lists.newArrayListWithExpectedSize(16);
        Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(entityName);
        //是否引入禁用数据
        boolean useDisableData = sysparam.getBoolean("importdisable");
        IInteService service = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> enabledLangs = service.getMultiLangEnabledLang();
        String currLang = RequestContext.getOrCreate().getLang().name();
        // A shared counter lets prepareLargeTextProps add columns that continue the same
        // numbering.
        AtomicInteger columnIndex = new AtomicInteger(-1);
        DataEntityPropertyCollection properties = entityType.getProperties();
        String fatherEntityNumber = entityType.getName();
        //复制属性集合后再追加自定义字段
        properties = new DataEntityPropertyCollection(properties, entityType, false);
        addCustomFieldProperties(properties, cusFields);
        Iterator<Map.Entry<String, DynamicObject>> fieldIterator = fieldSet.entrySet().iterator();
        while (fieldIterator.hasNext()) {
            Map.Entry<String, DynamicObject> fieldEntry = fieldIterator.next();
            String fieldKey = fieldEntry.getKey();
            // isID and isPID test the template key before any fallback. A ".pid" key counts only
            // when the entry is a tree entry.
            boolean isID = fieldKey.endsWith(".id");
            boolean isPID = entityType instanceof TreeEntryType && fieldKey.endsWith(".pid");
            IDataEntityProperty prop = properties.get(fieldKey);
            // A key such as "entryentity.id" that matches no property falls back to the plain "id"
            // property, and ".pid" falls back to "pid".
            if (prop == null && fieldKey.endsWith(".id")) {
                fieldKey = "id";
                prop = properties.get(fieldKey);
            } else if (prop == null && fieldKey.endsWith(".pid")) {
                fieldKey = "pid";
                prop = properties.get(fieldKey);
            }
            // A template field that is no longer in the metadata is logged and skipped rather than
            // failing the build.
            if (prop == null) {
                log.warn("prop_is_null:{}", fieldKey);
                continue;
            }
            FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();
            format.setProp(prop);
            LocaleString displayName = prop.getDisplayName();
            DynamicObject fieldInfo = fieldEntry.getValue();
            boolean mustInput = fieldInfo.getBoolean("ismustinput");
            format.setMustInput(mustInput);
            String fieldImportDesc = fieldInfo.getString("fieldimportdesc");
            String propName = prop.getName();
            // Link-entry fields are skipped even when selected, although a format object was
            // already made.
            if (prop instanceof LinkEntryProp) {
                continue;
            }
            // The field must be a field handle and one of these: the id or pid column, importable,
            // exportable, or a custom field. Custom fields pass through the last test.
            if (prop instanceof IFieldHandle &&
                    (isID || isPID
                            || ((IFieldHandle) prop).isImportable() || ((IFieldHandle) prop).isExportable() ||
                            (fieldInfo != null && fieldInfo.getBoolean("iscusfield")))) {

                boolean isBasedata = prop instanceof IBasedataField;
                boolean isMultiLang = prop instanceof MuliLangTextProp;
                boolean isLargeText = prop instanceof LargeTextProp;

                // The id column gets a three-line help comment and the localized internal-ID
                // title, in place of the property's own name.
                if (isID) {
                    format.setInputType("id");
                    StringBuilder builder = new StringBuilder(ResManager.loadKDString("1. 内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性；", HiesEntryRes.EntryExcelCfgTplGenerator_4.resId(), "hrmp-hies-entry"));
                    builder.append('\n');
                    builder.append(ResManager.loadKDString("2. 若需要更新分录信息，则需要填写内码，新增分录，则不需填写；", HiesEntryRes.EntryExcelCfgTplGenerator_5.resId(), "hrmp-hies-entry"));
                    builder.append('\n');
                    builder.append(ResManager.loadKDString("3. 获取内码方式：使用“按引入模板引出”，则可引出分录的内码。", HiesEntryRes.EntryExcelCfgTplGenerator_6.resId(), "hrmp-hies-entry"));
                    format.setComment(builder.toString());
                    //单据体内码
                    displayName = new LocaleString(ResManager.loadKDString("内码", HiesEntryRes.EntryExcelCfgTplGenerator_16.resId(), "hrmp-hies-entry"));
                } else if (isPID) {
                    format.setInputType("pid");
                    displayName = new LocaleString(ResManager.loadKDString("上级内码", HiesEntryRes.EntryExcelCfgTplGenerator_7.resId(), "hrmp-hies-entry"));
                } else if (!(prop instanceof LargeTextProp) && !(prop instanceof MuliLangTextProp)
                        && (prop instanceof TextProp || prop instanceof VarcharProp)) {
                    format.setInputType("varchar");
                } else if (prop instanceof AdminDivisionProp) {
                    format.setInputType("varchar");
                } else if (prop instanceof DecimalProp) {
                    format.setInputType("decimal");
                    Map<String, Object> decimalformat = new HashMap<>();
                    decimalformat.put("precision", ((DecimalProp) prop).getScale());
                    format.setDecimalFormat(decimalformat);
                } else if (prop instanceof TimeProp) {
                    // The example in the comment is the mask taken from the field's form control,
                    // looked up through fieldApMap.
                    String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                    format.setInputType("time");
                    format.setComment(String.format(ResManager.loadKDString("时间，示例：%s", HiesEntryRes.EntryExcelCfgTplGenerator_8.resId(), "hrmp-hies-entry"), mask));
                } else if (prop instanceof DateProp) {
                    String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                    format.setInputType("date");
                    format.setComment(String.format(ResManager.loadKDString("日期，示例：%s", HiesEntryRes.EntryExcelCfgTplGenerator_9.resId(), "hrmp-hies-entry"), mask));
                } else if (prop instanceof DateTimeProp) {
                    String mask = ExcelStyleUtil.getMask(fieldApMap, prop);
                    format.setInputType("datetime");
                    format.setComment(String.format(ResManager.loadKDString("日期时间，示例：%s", HiesEntryRes.EntryExcelCfgTplGenerator_10.resId(), "hrmp-hies-entry"), mask));
                } else if (prop instanceof BooleanProp) {
                    // Booleans get a fixed localized yes/no value list; setBoolean writes the same
                    // two values as the dropdown.
                    format.setInputType("boolean");
                    //获取是否内容
                    List<String> predata = new ArrayList<>(2);
                    predata.add(ResManager.loadKDString("是", HiesEntryRes.EntryExcelCfgTplGenerator_17.resId(), "hrmp-hies-entry"));
                    predata.add(ResManager.loadKDString("否", HiesEntryRes.EntryExcelCfgTplGenerator_18.resId(), "hrmp-hies-entry"));
                    format.setDropdownValues(predata);
                } else if (prop instanceof ComboProp) {//下拉框
                    try {
                        // The item list is copied before removal, so hiding items here leaves the
                        // property's own list untouched. Only visible items become dropdown
                        // values.
                        List<ValueMapItem> itemList = new ArrayList<>(((ComboProp) prop).getComboItems());
                        Iterator<ValueMapItem> iterator = itemList.iterator();
                        while (iterator.hasNext()) {
                            ValueMapItem next = iterator.next();
                            if (!next.isItemVisible()) {
                                iterator.remove();
                            }
                        }
                        List<String> items = new ArrayList<>(itemList.size());
                        String[] itemDesc = new String[itemList.size()];
                        for (int index = 0; index < itemList.size(); index++) {
                            String name = itemList.get(index).getName().toString();
                            items.add(name);
                            itemDesc[index] = name;
                        }
                        format.setInputType("dropdownList");
                        format.setDropdownValues(items);
                        // Multi-select combos get a comment listing the options and saying that
                        // several options are separated by commas. setCombo adds no validation
                        // list for them.
                        if (prop instanceof MulComboProp) {
                            format.setPropType("MulComboProp");
                            format.setComment(ResManager.loadKDString("可选项：", HiesEntryRes.EntryExcelCfgTplGenerator_11.resId(), "hrmp-hies-entry").concat(String.join("、", itemDesc)).concat(ResManager.loadKDString("多个选项以‘,’分隔", HiesEntryRes.EntryExcelCfgTplGenerator_12.resId(), "hrmp-hies-entry")));
                        }

                    } catch (Throwable e) {
                        // Any failure while reading the items, Errors included, is logged and
                        // turned into a business exception that names the field.
                        log.error(e);
                        throw new KDBizException("get_combo_item_list ".concat(prop.getDisplayName().getLocaleValue()).concat("'s failed'：key=").concat(prop.getName()));
                    }
                } else if (isBasedata) {
                    // basedata columns come from prepareImptBasedataProps, one per entry. The
                    // branch ends with continue, so none of the single-column handling after the
                    // branches applies.
                    String baseinfoformat = fieldInfo.getString("imptattr");
                    int maxshownum = sysparam.getInt("maxshownum");
                    FieldHeaderWriterFormat columnFormat = null;
                    String bdEntityName = null;
                    Map<String, List<String>> predata = null;
                    // Dropdown values are fetched only for single basedata fields that are not
                    // item-class fields. Multi basedata fields record only their base entity id,
                    // and get no values.
                    if (prop instanceof BasedataProp && !(prop instanceof ItemClassProp)) {
                        bdEntityName = ((BasedataProp) prop).getComplexType().getName();
                        predata = getTopBaseData(entityName, bdEntityName, prop, baseinfoformat, useDisableData, maxshownum, mapParam, hasPermOrg);
                    } else if (prop instanceof MulBasedataProp) {
                        bdEntityName = ((MulBasedataProp) prop).getBaseEntityId();
                    }
                    // The import format and the field type decide the columns. An unrecognised
                    // imptattr produces an empty map, so the field gets no column at all.
                    LinkedHashMap<String, Map<String, String>> basedataProps = prepareImptBasedataProps(fieldInfo, prop, currLang);
                    int index = 0;
                    for (Map<String, String> item : basedataProps.values()) {
                        String display = item.get("text");
                        columnFormat = new FieldHeaderWriterFormat();
                        String itemKey = item.get("key");
                        // predata is keyed by the number or name field, or by "number"/"name" for
                        // HR person fields. Each column's "key" picks its list, and a null predata
                        // leaves the column without values.
                        if (predata != null && StringUtils.isNotEmpty(itemKey)) {
                            columnFormat.setDropdownValues(predata.get(itemKey));
                        }
                        columnFormat.setProp(prop);
                        columnFormat.setInputType((prop instanceof FlexProp) ? "flex" : "basedata");
                        columnFormat.setPropType((prop instanceof MulBasedataProp) ? "MulBasedataProp" : "basedata");
                        columnFormat.setBdEntityName(bdEntityName);
                        columnFormat.setImptattr(fieldInfo.getString("imptattr"));
                        // Only the first column of a must-input basedata field is marked required
                        // and gets the "*" prefix.
                        columnFormat.setMustInput(mustInput && 0 == index);
                        if (columnFormat.isMustInput()) {
                            display = "*" + display;
                        }
                        // For example, with imptattr "number" on field "dept", the columns are
                        // "dept.number" and then "dept.name" at consecutive seq values.
                        KeyValue keyValue = new KeyValue(item.get("name"), display, new Object[]{columnFormat}, columnIndex.incrementAndGet());
                        captions.add(keyValue);
                        index++;
                    }
                    continue;
                } else if (isLargeText) {
                    // Large text takes two columns, the text and its "_tag" companion, numbered
                    // from the shared counter.
                    captions.addAll(prepareLargeTextProps(prop, propName, mustInput, columnIndex));
                    continue;
                } else if (isMultiLang) {
                    List<KeyValue> list = new ArrayList<>(enabledLangs.size());
                    // The current language's column reserves the next seq before the loop and is
                    // placed first. For example, with columnIndex at 2 and enabled languages en_US
                    // then zh_CN while zh_CN is current, name.zh_CN gets seq 3 and name.en_US gets
                    // seq 4.
                    int firstSeq = columnIndex.incrementAndGet();
                    for (EnabledLang lang : enabledLangs) {
                        FieldHeaderWriterFormat langFormat = new FieldHeaderWriterFormat();
                        langFormat.setProp(prop);
                        langFormat.setInputType("multilang");
                        String displayTxt = getDisplayName(prop) + "(" + lang.name + ")";
                        String langKey = propName + '.' + lang.number;
                        KeyValue langKeyValue;
                        // Only the current language's column carries must-input and "*". Its
                        // comment is the import description in the current locale; the other
                        // columns take the description in their own language.
                        if (lang.number.equals(currLang)) {
                            if (mustInput) {
                                displayTxt = "*" + displayTxt;
                            }
                            langFormat.setMustInput(mustInput);
                            langKeyValue = new KeyValue(langKey, displayTxt, new Object[]{langFormat}, firstSeq);
                            langKeyValue.value = displayTxt;
                            langFormat.setComment(fieldInfo.getLocaleString("fieldimportdesc").getLocaleValue());
                            list.add(0, langKeyValue);
                        } else {
                            langFormat.setComment(fieldInfo.getLocaleString("fieldimportdesc").get(lang.getNumber()));
                            langKeyValue = new KeyValue(langKey, displayTxt, new Object[]{langFormat}, columnIndex.incrementAndGet());
                            list.add(langKeyValue);
                        }
                    }
                    captions.addAll(list);
                    continue;
                } else {
                    continue;
                }
                // From here on only single-column types remain: id, pid, text, admin division,
                // decimal, date and time, boolean and combo.
                format.setDisplayName(displayName.getLocaleValue());
                if (StringUtils.isNotEmpty(fieldImportDesc)) {
                    format.setComment(fieldImportDesc);
                }
                // entitydescription is a JSON map from property name to a serialized LocaleString.
                // A match replaces the header text; a missing entry is only logged.
                String entityDescription = fieldInfo.getString("entitydescription");
                if (StringUtils.isNotEmpty(entityDescription)) {
                    Map<String, String> map = SerializationUtils.fromJsonString(entityDescription, Map.class);
                    String mapKey = prop.getName();
                    if (prop.getName().equals("id")) {
                        mapKey = "id";

                    } else if (prop.getName().equals("pid")) {
                        mapKey = "pid";

                    }
                    if (map.containsKey(mapKey)) {
                        LocaleString lang = SerializationUtils.fromJsonString(map.get(mapKey), LocaleString.class);
                        format.setEntityDescription(lang.getLocaleValue());
                    } else {
                        log.error("parse_entityDescription_exception.prop:{}", prop.getName());
                    }
                }

                // Keys ending ".id" or ".pid" have their dots replaced, for example
                // "entryentity.id" becomes "entryentity_id". writeDropdownSheet skips these keys
                // through the "_id" check.
                String fieldDisplayKey = fieldEntry.getKey();
                if (fieldDisplayKey.endsWith(".id") || fieldDisplayKey.endsWith(".pid")) {
                    fieldDisplayKey = fieldDisplayKey.replace('.', '_');
                }
                // The entity description takes priority over the display name, and must-input adds
                // a leading "*".
                String finalDisplayName = StringUtils.isEmpty(format.getEntityDescription()) ? format.getDisplayName() : format.getEntityDescription();
                if (format.isMustInput()) {
                    finalDisplayName = "*" + finalDisplayName;
                }
                KeyValue keyValue = new KeyValue(fieldDisplayKey, finalDisplayName, new Object[]{format}, columnIndex.incrementAndGet());
                captions.add(keyValue);
            }
        }
        return captions;
    }

    @ExcludeFromJacocoGeneratedReport
    private static void addCustomFieldProperties(DataEntityPropertyCollection properties, List<DynamicObject> cusFields) {
        if (CollectionUtils.isEmpty(cusFields)) {
            return;
        }
        for (DynamicObject field : cusFields) {
            TextProp tp = new TextProp();
            tp.setName(field.getString("fieldnumber"));
            LocaleString displyName = new LocaleString();
            displyName.setLocaleValue(field.getLocaleString("fieldname").getLocaleValue());
            tp.setDisplayName(displyName);
            tp.setMustInput(field.getBoolean("ismustinput"));
            properties.add(tp);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private static LinkedHashMap<String, Map<String, String>> prepareImptBasedataProps(DynamicObject templateRow, IDataEntityProperty prop, String currLang) {
        LinkedHashMap<String, Map<String, String>> ret = Maps.newLinkedHashMapWithExpectedSize(2);
        String imptPropName = "";
        String imptPropNumber = "";
        String imptPropId = "";
        String imptProp = "";
        boolean isHrQueryBd = false;
        boolean isItemClassBd = false;
        String baseinfoformat = templateRow.getString("imptattr");
        BasedataEntityType refPropType = (BasedataEntityType) ((IBasedataField) prop).getComplexType();
        DataEntityPropertyCollection properties = refPropType.getProperties();
        String nameField;
        String numberField;
        // HR query and item-class fields use the fixed field names "name" and "number". Other
        // basedata fields use the name and number properties declared by the referenced type.
        if (prop instanceof IQueryProp || prop instanceof ItemClassProp) {
            if (prop instanceof IQueryProp) {
                isHrQueryBd = true;
            } else if (prop instanceof ItemClassProp) {
                isItemClassBd = true;
            }
            nameField = "name";
            numberField = "number";
        } else {
            nameField = refPropType.getNameProperty();
            numberField = refPropType.getNumberProperty();
        }
        switch (baseinfoformat) {
            case "number":
                imptPropNumber = numberField;
                // The number format adds a name column only when the name field differs from the
                // number field.
                if (!numberField.equalsIgnoreCase(nameField)) {
                    imptPropName = nameField;
                }
                break;
            case "name":
                imptPropName = nameField;
                break;
            case "number_name":
                // number_name makes a single column keyed by the bare field name, whose values are
                // written as number##name.
                imptProp = "number_name";
                break;
            case "id":
                imptPropId = "id";
                break;
            default:
                break;
        }

        if (StringUtils.isNotEmpty(imptPropNumber)) {
            IDataEntityProperty refprop = properties.get(imptPropNumber);
            Map<String, String> attr = ret.computeIfAbsent("number", val -> new HashMap<>(6));
            attr.put("name", prop.getName() + '.' + imptPropNumber);
            String text = getDisplayName(refprop);
            // HR person fields get a fixed employee-number title and item-class fields a fixed
            // code title. Other fields join the field's display name with the referenced
            // property's, or fall back to the property key when the referenced property is
            // missing.
            if (isHrQueryBd) {
                text = ResManager.loadKDString("工号", HiesEntryRes.EntryExcelCfgTplGenerator_13.resId(), "hrmp-hies-entry");
            } else if (isItemClassBd) {
                text = ResManager.loadKDString("编码", HiesEntryRes.EntryExcelCfgTplGenerator_14.resId(), "hrmp-hies-entry");
            } else {
                // For example, a "Department" field whose number property displays "Code" gets the
                // header "DepartmentCode".
                text = refprop != null ? getDisplayName(prop) + getDisplayName(refprop) : imptPropNumber;
            }
            attr.put("text", text);
            attr.put("key", numberField);
        }
        if (StringUtils.isNotEmpty(imptPropName)) {
            IDataEntityProperty refprop = properties.get(imptPropName);
            Map<String, String> attr = ret.computeIfAbsent("name", val -> new HashMap<>(6));
            attr.put("name", prop.getName() + '.' + imptPropName);
            String text = getDisplayName(refprop);
            if (isHrQueryBd) {
                text = ResManager.loadKDString("姓名", HiesEntryRes.EntryExcelCfgTplGenerator_19.resId(), "hrmp-hies-entry");
            } else if (isItemClassBd) {
                text = ResManager.loadKDString("名称", HiesEntryRes.EntryExcelCfgTplGenerator_15.resId(), "hrmp-hies-entry");
            } else {
                text = refprop != null ? getDisplayName(prop) + getDisplayName(refprop) : imptPropName;
            }
            attr.put("text", text);
            attr.put("key", nameField);
        }
        if (StringUtils.isNotEmpty(imptPropId)) {
            IDataEntityProperty refprop = properties.get("id");
            Map<String, String> attr = ret.computeIfAbsent("id", val -> new HashMap<>(6));
            attr.put("name", prop.getName() + '.' + imptPropId);
            attr.put("text",
                    refprop != null ? getDisplayName(prop) + getDisplayName(refprop) : imptPropId);
            attr.put("key", "id");
        }
        if (StringUtils.isNotEmpty(imptProp)) {
            Map<String, String> attr = Maps.newHashMapWithExpectedSize(2);
            attr.put("name", prop.getName());
            attr.put("text", prop.getDisplayName().getLocaleValue());
            attr.put("key", numberField);
            ret.put("number_name", attr);
        }
        // An unknown format returns an empty map, so no column is created for the field.
        return ret;
    }

    /**
     * A null property gives "", the "id" property gives the localized internal-ID label, and a
     * blank display name falls back to the property key.
     */
    private static String getDisplayName(IDataEntityProperty prop) {
        if (prop == null) {
            return "";
        }
        if ("id".equals(prop.getName())) {
            return ResManager.loadKDString("内码", HiesEntryRes.EntryExcelCfgTplGenerator_16.resId(), "hrmp-hies-entry");
        }
        LocaleString displayName = prop.getDisplayName();
        if (StringUtils.isBlank(displayName.getLocaleValue())) {
            return prop.getName();
        }
        return displayName.getLocaleValue();
    }

    /**
     * Keeps code-sheet names distinct within one build. The first occurrence is used as given; a
     * repeat gets the field key appended. For example, two fields shown as "Department" with keys
     * dept1 and dept2 become "Department" and "Departmentdept2". Legal naming and workbook-level
     * uniqueness are handled later in writeHeaderForBaseDataF7.
     */
    @ExcludeFromJacocoGeneratedReport
    private static String getF7bdSheetName(String sheetName, String sheetNumber, Set<String> f7BDSheetNameSet) {
        if (f7BDSheetNameSet.isEmpty()) {
            f7BDSheetNameSet.add(sheetName);
            return sheetName;
        }
        if (f7BDSheetNameSet.contains(sheetName)) {
            f7BDSheetNameSet.add(sheetName + sheetNumber);
            return sheetName + sheetNumber;
        } else {
            f7BDSheetNameSet.add(sheetName);
            return sheetName;
        }
    }

    /**
     * Queries the referenced basedata for a field. It builds the select list and the filters, lets
     * the plugins adjust filters, fields and order before the query, counts the matches, queries
     * the rows and returns them with the name and number field names. When checkCount is set and
     * the count exceeds maxshownum, it returns null.
     */
    private static Map<String, Object> getBaseDataFromDB(String entityName, String bdEntityName,
                                                         IDataEntityProperty prop, boolean useDisableData, int maxshownum,
                                                         Map<String, Object> mapParam, HasPermOrgResult hasPermOrg, boolean checkCount, String sheetBDFields) {
        Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(bdEntityName);
        String tmpltype = (String) mapParam.get("tmpltype");
        String extParam = (String) mapParam.get("extParam");
        String source = (String) mapParam.get("source");
        List userPlugins = (List) mapParam.get("userPlugins");
        String entryKey = (String) mapParam.get("entryKey");
        IFormView view = (IFormView) mapParam.get("view");
        String nameField = null;
        boolean isHrPersonField = false;
        String numberField;
        // HR person fields take their name and number fields from the HR person metadata. Other
        // fields take them from the basedata's main properties.
        if (prop instanceof IQueryProp) {
            isHrPersonField = true;
            Map<String, Object> hrPersonMainProp = MethodUtil.getHRPersonMainProp(bdEntityName);
            nameField = (String) hrPersonMainProp.get("name");
            numberField = (String) hrPersonMainProp.get("number");
        } else {
            nameField = (String) bdMainProp.get("name");
            numberField = (String) bdMainProp.get("number");
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(bdEntityName);
        Set<String> fields;
        // A configured comma list, such as "number,name,phone", sets the selected fields in its
        // own order. Otherwise only the name and number fields are selected, and an empty one is
        // left out.
        if (StringUtils.isNotBlank(sheetBDFields)) {
            fields = Arrays.stream(sheetBDFields.split(",")).collect(Collectors.toCollection(LinkedHashSet::new));
        } else {
            fields = new LinkedHashSet<>(16);
            if (StringUtils.isNotEmpty(nameField)) {
                fields.add(nameField);
            }
            if (StringUtils.isNotEmpty(numberField)) {
                fields.add(numberField);
            }
        }
        List<QFilter> qFilterList = new ArrayList<>(3);
        // This always-true condition keeps the filter array non-empty even when no permission or
        // condition filter applies.
        qFilterList.add(new QFilter("1", "=", 1));
        // Permission filter built from the permission app stored in mapParam, the managed orgs and
        // the disabled-data setting.
        QFilter f7BdAuthQFilter = DataValidateServiceHelper.getF7BdQFilter(
                entityName, (String) mapParam.get("entityRightAppPkId"), prop, hasPermOrg, bdMainProp,
                useDisableData);
        if (!ObjectUtils.isEmpty(f7BdAuthQFilter)) {
            qFilterList.add(f7BdAuthQFilter);
        }
        QFilter f7BdCondQFilter = MethodUtil.getF7BdCondQFilter(entityName, prop);
        if (!ObjectUtils.isEmpty(f7BdCondQFilter)) {
            qFilterList.add(f7BdCondQFilter);
        }

        QFilter[] qFilters = qFilterList.toArray(new QFilter[0]);
        EntryBaseBeforeQueryRefBdEventArgs args;
        if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            args = new BeforeQueryRefBdEventArgs(extParam, entityName, entryKey, view, "config");
            args.setBaseDataName(bdEntityName);
            args.setFieldId(prop.getName());
            args.setFilters(qFilters);
            args.setSelectFields(fields);
            // The configured F7 sort fields go after any order already on the args. The plugin
            // event fires after this step, so a plugin can still replace the filters, fields and
            // order.
            String orderbys = args.getOrderbys();
            List<String> sortF7OrderBys = MethodUtil.getSortF7OrderBys(bdEntityName);
            if (StringUtils.isNotBlank(orderbys)) {
                if (CollectionUtils.isNotEmpty(sortF7OrderBys)) {
                    orderbys = orderbys.concat(",").concat(String.join(",", sortF7OrderBys));
                    args.setOrderbys(orderbys);
                }
            } else {
                if (CollectionUtils.isNotEmpty(sortF7OrderBys)) {
                    orderbys = String.join(",", sortF7OrderBys);
                    args.setOrderbys(orderbys);
                }
            }
            // The export branch fires the export plugins and the other branch the import plugins;
            // both build the args the same way.
            UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "beforeQueryRefBd", args);
        } else {
            args = new kd.hrmp.hies.entry.common.plugin.impt.BeforeQueryRefBdEventArgs(extParam, entityName, entryKey, view, "config");
            args.setBaseDataName(bdEntityName);
            args.setFieldId(prop.getName());
            args.setFilters(qFilters);
            args.setSelectFields(fields);
            String orderbys = args.getOrderbys();
            List<String> sortF7OrderBys = MethodUtil.getSortF7OrderBys(bdEntityName);
            if (StringUtils.isNotBlank(orderbys)) {
                if (CollectionUtils.isNotEmpty(sortF7OrderBys)) {
                    orderbys = orderbys.concat(",").concat(String.join(",", sortF7OrderBys));
                    args.setOrderbys(orderbys);
                }
            } else {
                if (CollectionUtils.isNotEmpty(sortF7OrderBys)) {
                    orderbys = String.join(",", sortF7OrderBys);
                    args.setOrderbys(orderbys);
                }
            }
            HREntryImpPluginEngine.fireImptPluginEvent(userPlugins, "beforeQueryRefBd", args);
        }
        qFilters = args.getFilters();
        MethodUtil.printQfilters(qFilters, "getBaseDataFromDB_" + bdEntityName + "_filter");

        // The count uses the filters as the plugins left them. It decides both the maxshownum
        // cut-off and the query path below.
        int count = helper.count(bdEntityName, qFilters);
        if (checkCount) {
            log.info("getBaseDataFromDB.count=" + count + ",bdEntityName=" + bdEntityName);
            // For dropdowns, an oversized result returns null, which getTopBaseData treats as no
            // values, so that column gets no list.
            if (count > maxshownum) {
                return null;
            }
        }
        // The select list is read back from the args, so fields a plugin added are queried and
        // reported in the result.
        String selectFields  = String.join(",", args.getSelectFields());
        log.info("getBaseDataFromDB.selectFields=" + selectFields + ",bdEntityName=" + bdEntityName);
        DynamicObject[] dynamicObjects;
        if (StringUtils.isNotEmpty(selectFields)) {
            String orderBys = args.getOrderbys();
            // Above 10000 matches, order items containing "." are dropped and the query is capped
            // at 100000 rows. For example, "number,org.number" becomes "number".
            if (count > 10000) {
                if (StringUtils.isNotBlank(orderBys) && orderBys.contains(".")) {
                    Set<String> clearMultLevelOrderBys = Arrays.stream(orderBys.split(",")).filter(item -> !item.contains(".")).collect(Collectors.toCollection(LinkedHashSet::new));
                    orderBys = String.join(",", clearMultLevelOrderBys);
                    args.setOrderbys(orderBys);
                }
                DynamicObjectCollection collection = QueryServiceHelper.query(helper.getEntityName(), selectFields, qFilters, orderBys, 100000);
                dynamicObjects = collection.toArray(new DynamicObject[0]);
            } else {
                // Up to 10000 matches, an order through a related field ("." in an item) goes
                // through the helper's query, and any other order through queryOriginalCollection.
                if (StringUtils.isNotBlank(orderBys) && orderBys.contains(".")) {
                    dynamicObjects = helper.query(selectFields, qFilters, orderBys);
                } else {
                    DynamicObjectCollection collection = helper.queryOriginalCollection(selectFields, qFilters, orderBys);
                    dynamicObjects = collection.toArray(new DynamicObject[0]);
                }
            }
        } else {
            // With no fields to select, no query runs and the result holds an empty array.
            dynamicObjects = new DynamicObjectCollection().toArray(new DynamicObject[0]);
        }
        log.info("getBaseDataFromDB.bdEntityName:{} count:{}", bdEntityName, dynamicObjects.length);

        EntryBaseAfterQueryRefBdEventArgs afterArgs = null;
        // Only the export branch fires an after-query event. On import the args are built but not
        // fired, so the queried rows pass through unchanged.
        if (OprType.EXPORT.getValue().equalsIgnoreCase(source)) {
            afterArgs = new AfterQueryRefBdEventArgs(extParam, entityName, entryKey, view, "config");
            afterArgs.setBaseDataName(bdEntityName);
            afterArgs.setDatas(dynamicObjects);
            UserEntryExportPluginEngine.fireUserPluginEvent(userPlugins, "AfterQueryRefBd", afterArgs);
        } else {
            afterArgs = new kd.hrmp.hies.entry.common.plugin.impt.AfterQueryRefBdEventArgs(extParam, entityName, entryKey, view, "config");
            afterArgs.setBaseDataName(bdEntityName);
            afterArgs.setDatas(dynamicObjects);
        }
        // selectFields is returned as the joined string, and getSheetBaseData splits it again to
        // find the extra columns.
        Map<String, Object> result = new HashMap<>(4);
        result.put(BASEDATA_KEY_NAME_FIELD, nameField);
        result.put(BASEDATA_KEY_NUMBER_FIELD, numberField);
        result.put(BASEDATA_KEY_IS_HR_PERSON, isHrPersonField);
        result.put(BASEDATA_KEY_RESULT_DY_OBJS, afterArgs != null ? afterArgs.getDatas() : null);
        result.put(BASEDATA_KEY_SELECTFIELDS, selectFields);
        return result;
    }

    /**
     * Builds the two columns of a large text field: the text itself, keyed by the field name, and
     * its "_tag" companion. Both take the next indexes from the shared counter and carry the
     * must-input flag.
     */
    private static List<KeyValue> prepareLargeTextProps(IDataEntityProperty prop, String propName,
                                                        boolean mustInput, AtomicInteger columnIndex) {
        List<KeyValue> list = new ArrayList<>(2);
        FieldHeaderWriterFormat format1 = new FieldHeaderWriterFormat();
        format1.setProp(prop);
        format1.setMustInput(mustInput);
        format1.setInputType("largetext");
        {
            String displayTxt = getDisplayName(prop);
            if (mustInput) {
                displayTxt = "*" + displayTxt;
            }
            KeyValue keyValue = new KeyValue(propName, displayTxt,
                    new Object[]{format1}, columnIndex.incrementAndGet());
            list.add(keyValue);
        }
        {
            FieldHeaderWriterFormat format2 = new FieldHeaderWriterFormat();
            format2.setProp(prop);
            format2.setMustInput(mustInput);
            format2.setInputType("largetext");
            // The companion's header is the display name of the "_tag" property on the same
            // parent. If that property is missing, the header is empty, or just "*" when the field
            // is required.
            String displayTxt = getDisplayName(
                    prop.getParent().getProperties().get(propName + "_tag"));
            if (mustInput) {
                displayTxt = "*" + displayTxt;
            }
            KeyValue keyValue2 = new KeyValue(propName + "_tag", displayTxt,
                    new Object[]{format2}, columnIndex.incrementAndGet());
            list.add(keyValue2);
        }
        return list;
    }

    /**
     * Returns dropdown values for one basedata column. The id format gets an empty map without a
     * query. An oversized or empty query result gives an empty map, and a query with no rows gives
     * null; parse handles both.
     */
    @ExcludeFromJacocoGeneratedReport
    private static Map<String, List<String>> getTopBaseData(String entityName,
                                                            String bdEntityName, IDataEntityProperty prop, String baseinfoformat,
                                                            boolean useDisableData, int maxshownum, Map<String, Object> mapParam,
                                                            HasPermOrgResult hasPermOrg) {
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(2);
        if ("id".equalsIgnoreCase(baseinfoformat)) {
            return map;
        }
        Map<String, Object> result = getBaseDataFromDB(entityName, bdEntityName, prop, useDisableData,
                maxshownum, mapParam, hasPermOrg, true, null);
        if (ObjectUtils.isEmpty(result)) {
            return map;
        }
        String nameField = (String) result.get(BASEDATA_KEY_NAME_FIELD);
        String numberField = (String) result.get(BASEDATA_KEY_NUMBER_FIELD);
        boolean isHrPersonField = (Boolean) result.get(BASEDATA_KEY_IS_HR_PERSON);
        DynamicObject[] dynamicObjects = (DynamicObject[]) result.get(BASEDATA_KEY_RESULT_DY_OBJS);
        // Reached when the query ran but returned no rows. The result is null, and parse then
        // leaves the columns without lists.
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            log.error("tmpltype is null, mapParam:{}", mapParam);
            return null;
        }

        List<String> numbers = new ArrayList<>(dynamicObjects.length);
        List<String> names = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject item : dynamicObjects) {
            // The number format collects numbers and names, the name format collects names, and
            // number_name puts "number##name" strings into the numbers list. For example, "D01"
            // and "Sales" become "D01##Sales".
            switch (baseinfoformat) {
                case "number":
                    if (StringUtils.isNotEmpty(numberField)) {
                        numbers.add(item.getString(numberField));
                    }
                    if (StringUtils.isNotEmpty(nameField)) {
                        names.add(item.getString(nameField));
                    }
                    break;
                case "name":
                    if (StringUtils.isNotEmpty(nameField)) {
                        names.add(item.getString(nameField));
                    }
                    break;
                case "number_name":
                    if (StringUtils.isNotEmpty(numberField) && StringUtils.isNotEmpty(nameField)) {
                        numbers.add(item.getString(numberField).concat("##").concat(item.getString(nameField)));
                    }
                    break;
                default:
                    break;
            }
        }

        // Keys follow prepareImptBasedataProps' "key": "number"/"name" for HR person fields,
        // otherwise the real field names. A number_name column, keyed by the number field,
        // therefore receives the combined strings.
        map.put(isHrPersonField ? "number" : numberField, numbers);
        map.put(isHrPersonField ? "name" : nameField, names);
        return map;
    }


    /**
     * Splits the instructions on "\n", joins them with CRLF and sets the row height to line count
     * × default row height. For example, 3 lines at a default height of 15 points give 45 points.
     * The longest line is added to maxLineStr.
     */
    private static StringBuilder buildTips(String instruction, SXSSFRow commentRow, List<String> maxLineStr) {
        StringBuilder strb = new StringBuilder();
        List<String> tips = new ArrayList<>(8);
        String[] split = instruction.split("\n");
        for (String line : split) {
            tips.add(line);
        }
        int lineCount = addTips(strb, tips);
        // The comparator never returns 0, which is enough to find a longest line. When several
        // lines share that length, which one is chosen is not defined here.
        Optional<String> maxLengthStr = tips.stream().max((o1, o2) -> {
            if (o1.length() > o2.length()) {
                return 1;
            }
            return -1;
        });
        maxLineStr.add(maxLengthStr.orElse(""));
        commentRow.setHeightInPoints(lineCount * commentRow.getSheet().getDefaultRowHeightInPoints());
        return strb;
    }

    /**
     * Appends every tip followed by CRLF and then cuts the last CRLF. This needs at least one tip,
     * which String.split always supplies. Returns the number of lines.
     */
    private static int addTips(StringBuilder strb, List<String> tips) {
        for (String tip : tips) {
            strb.append(tip).append("\r\n");
        }
        strb.delete(strb.length() - "\r\n".length(), strb.length());
        return tips.size();
    }

    /**
     * Writes the joined instructions into column 0 of the given row and returns that cell, so
     * writeHeader can merge it.
     */
    private static SXSSFCell writeComment(SXSSFWorkbook wb, SXSSFRow commentRow, String instruction, ExportSheetStyle styles, List<String> maxLineStr) {
        StringBuilder tips = buildTips(instruction, commentRow, maxLineStr);
        CellStyle textHighLightStyle = styles.getTextHighLightStyle();
        // The highlight style is changed in place to top-aligned and wrapped, so other cells that
        // share it change too.
        textHighLightStyle.setVerticalAlignment(VerticalAlignment.TOP);
        textHighLightStyle.setWrapText(true);
        SXSSFCell cell = ExcelUtil.createCell(wb, commentRow, 0, textHighLightStyle);
        cell.setCellValue(tips.toString());
        return cell;
    }

    /**
     * Writes the values down the hidden sheet in the field's own column, starting at row 0. It
     * then adds a list validation on the data sheet for that column over rows 5–10000. Null or
     * empty values add nothing.
     */
    private static void fillDropDownLisst(List<String> inputValuesList,
                                          int offSet, SXSSFSheet sheet, SXSSFSheet dropdownSheet) {
        if (CollectionUtils.isEmpty(inputValuesList)) {
            return;
        }

        for (int k = 0; k < inputValuesList.size(); k++) {
            //下拉值写入下拉页中与字段相同的列
            ExcelUtil.getRow(dropdownSheet, k).createCell(offSet).setCellValue(inputValuesList.get(k));
        }

        // The pattern produces an absolute range on the unquoted hidden sheet name. Three values
        // give rows $1 to $3 of the column whose label getColumnLabel returns for offSet + 1.
        String formatString = dropdownSheet.getSheetName() + "!$%s$%d:$%s$%d";

        //动态生成数据验证的下拉项范围
        String currColLabel = GenImportTplHeaderWriter.getColumnLabel(offSet + 1);

        DataValidationHelper helper = sheet.getDataValidationHelper();
        //需要设置下拉单元格列坐标

        int firstRow = 5;
        // Row 5 is the first data row below the five header rows. The validation covers up to row
        // 10000.
        CellRangeAddressList addressList = new CellRangeAddressList(firstRow, 10000, offSet, offSet);
        String strFormula = String.format(formatString, currColLabel, 1, currColLabel, inputValuesList.size());

        DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        // POI inverts the suppress flag for XSSF validations, so true here shows the in-cell
        // arrow. The error box rejects values not on the list.
        if (dataValidation instanceof XSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }
        sheet.addValidationData(dataValidation);
    }

    /**
     * Picks the value source per field type. Item-class fields get no list. Single basedata fields
     * use the values parse fetched; combo and boolean fields build theirs here. Other types get no
     * validation.
     */
    private static void setDropDownList(KeyValue kv, SXSSFSheet sheet, SXSSFSheet dropdownSheet) {
        FieldHeaderWriterFormat format = (FieldHeaderWriterFormat) kv.extend[0];
        IDataEntityProperty field = format.getProp();
        if (field instanceof ItemClassProp) {
            return;
        }
        if (field instanceof BasedataProp) {
            fillDropDownLisst(format.getDropdownValues(), kv.seq, sheet, dropdownSheet);
        } else if (field instanceof ComboProp) {
            setCombo(field, kv, sheet, dropdownSheet);
        } else if (field instanceof BooleanProp) {
            setBoolean(kv, sheet, dropdownSheet);
        }
    }

    private static void setCombo(IDataEntityProperty field, KeyValue kv, SXSSFSheet sheet, SXSSFSheet dropdownSheet) {
        ComboProp comboProp = (ComboProp) field;
        List<ValueMapItem> vales = comboProp.getComboItems();
        List<String> inputValuesList = Lists.newArrayListWithExpectedSize(vales.size());
        // Takes every combo item in the current locale, without the visibility filter that parse
        // applies to its comment and dropdown values.
        for (ValueMapItem vale : vales) {
            inputValuesList.add(vale.getName().getLocaleValue());
        }
        //多选下拉框 先不加
        if (!(field instanceof MulComboProp)) {
            fillDropDownLisst(inputValuesList, kv.seq, sheet, dropdownSheet);
        }

    }

    /**
     * Uses the same localized yes/no pair as parse's boolean branch.
     */
    private static void setBoolean(KeyValue kv, SXSSFSheet sheet, SXSSFSheet dropdownSheet) {
        List<String> inputValuesList = Lists.newArrayListWithExpectedSize(2);
        inputValuesList.add(ResManager.loadKDString("是", HiesEntryRes.EntryExcelCfgTplGenerator_17.resId(), "hrmp-hies-entry"));
        inputValuesList.add(ResManager.loadKDString("否", HiesEntryRes.EntryExcelCfgTplGenerator_18.resId(), "hrmp-hies-entry"));
        fillDropDownLisst(inputValuesList, kv.seq, sheet, dropdownSheet);
    }

    /**
     * Fills f7BdWriteFormat in place with the queried rows as parallel lists: numbers, names,
     * number##name texts and one list per extra field. There is no count limit. The returned map
     * is always empty.
     */
    @ExcludeFromJacocoGeneratedReport
    private static Map<String, List<String>> getSheetBaseData(String entityName,
                                                              F7BdWriteFormat f7BdWriteFormat, IDataEntityProperty prop,
                                                              Map<String, Object> mapParam, HasPermOrgResult hasPermOrg, boolean useDisableData, String sheetBDFields) {
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(2);
        String baseEntityId = f7BdWriteFormat.getBaseEntityId();
        Map<String, Object> result = getBaseDataFromDB(entityName, baseEntityId, prop, useDisableData,
                0, mapParam, hasPermOrg, false, sheetBDFields);
        if (ObjectUtils.isEmpty(result)) {
            return new HashMap<>();
        }
        String nameField = (String) result.get(BASEDATA_KEY_NAME_FIELD);
        String numberField = (String) result.get(BASEDATA_KEY_NUMBER_FIELD);
        String selectFields = (String) result.get(BASEDATA_KEY_SELECTFIELDS);
        String[] selectFieldArray = selectFields.split(",");
        // Extra columns are the selected fields other than the name and number fields. For
        // example, "number,name,phone" leaves ["phone"].
        List<String> extSelectFields = Arrays.stream(selectFieldArray).filter(item -> !item.equals(nameField) && !item.equals(numberField)).collect(Collectors.toList());
        boolean isExistExtCol = false;
        Map<String, IDataEntityProperty> allFields = new HashMap<>(0);
        HashMap<String, String> marksMap = new HashMap<>(0);
        Map<String, String> sortF7fields = new HashMap<>(0);
        // Field metadata and the F7 sort configuration are loaded only when extra columns exist.
        // Otherwise the empty maps stay in place.
        if (!CollectionUtils.isEmpty(extSelectFields)) {
            isExistExtCol = true;
            allFields = EntityMetadataCache.getDataEntityType(baseEntityId).getAllFields();
            sortF7fields = MethodUtil.getSortF7fields(baseEntityId);
        }
        // The combined values are built only when buildF7BdInfo set the number##name header.
        boolean isShowNumberAndName = StringUtils.isNotEmpty(f7BdWriteFormat.getHeadNumberAndNameText());
        DynamicObject[] dynamicObjects = (DynamicObject[]) result.get(BASEDATA_KEY_RESULT_DY_OBJS);
        boolean noDatas = kd.bos.dataentity.utils.ObjectUtils.isEmpty(dynamicObjects);
        int dynSize = noDatas ? 0 : dynamicObjects.length;

        List<String> numbers = new ArrayList<>(dynSize);
        List<String> names = new ArrayList<>(dynSize);
        List<String> numberAndNames = new ArrayList<>(dynSize);
        Map<String, String> fieldMappingName = new HashMap<>(extSelectFields.size());
        Map<String, IDataEntityProperty> fieldMappingProperty = new HashMap<>(extSelectFields.size());
        LinkedHashMap<String, List<Object>> extColMap = new LinkedHashMap<>(extSelectFields.size());
        // The lists are attached before any rows are read. Even with no data, the format carries
        // empty lists and the extra-column headers, so the code sheet still gets its header row.
        f7BdWriteFormat.setNameValList(names);
        f7BdWriteFormat.setNumberValList(numbers);
        f7BdWriteFormat.setNumberAndNameValList(numberAndNames);
        f7BdWriteFormat.setExtColMap(extColMap);
        for (String extSelectField : extSelectFields) {
            IDataEntityProperty property = allFields.get(extSelectField);
            // The extra column's header comes from the sort configuration, or else from the
            // field's display name. Two fields with the same header share one list.
            String fieldName = sortF7fields.get(extSelectField);
            if (StringUtils.isBlank(fieldName)) {
                fieldName = property.getDisplayName().getLocaleValue();
            }
            extColMap.put(fieldName, new ArrayList<>(dynSize));
            fieldMappingName.put(extSelectField, fieldName);
            fieldMappingProperty.put(extSelectField, property);
        }
        if (noDatas) {
            return new HashMap<>(0);
        }
        DataTypeHelper dataTypeHelper = new DataTypeHelper();
        if (isShowNumberAndName) {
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
                // The name and number lists may hold nulls, while the combined text uses "" in
                // their place, for example "D01##" when the name is missing.
                numberValue = numberValue == null ? "" : numberValue;
                nameValue = nameValue == null ? "" : nameValue;
                numberAndNames.add(numberValue.concat("##").concat(nameValue));
                // Extra values go through DataTypeHelper.formatValidate, so index i of every extra
                // list refers to the same row i.
                if (isExistExtCol) {
                    for (String extSelectField : extSelectFields) {
                        extColMap.get(fieldMappingName.get(extSelectField))
                                .add(dataTypeHelper.formatValidate(extSelectField, item.getString(extSelectField), fieldMappingProperty.get(extSelectField), marksMap));
                    }
                }
            }
        } else {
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
                if (isExistExtCol) {
                    for (String extSelectField : extSelectFields) {
                        extColMap.get(fieldMappingName.get(extSelectField))
                                .add(dataTypeHelper.formatValidate(extSelectField, item.getString(extSelectField), fieldMappingProperty.get(extSelectField), marksMap));
                    }
                }
            }
        }
        return map;
    }

    /**
     * Creates one code sheet named "<sheet name> code table" (localized), legal and unique in the
     * workbook. Row 0 holds the headers. With number##name, the columns are combined, number, name
     * and then extras; otherwise number, name and then extras. Data rows follow from row 1, with
     * blank entries left out.
     */
    @ExcludeFromJacocoGeneratedReport
    public static void writeHeaderForBaseDataF7(SXSSFWorkbook wb, F7BdWriteFormat f7Format, ExportSheetStyle styles) {
        String nameBaseData = f7Format.getSheetName();

        nameBaseData = String.format(Locale.ROOT, ResManager.loadKDString("%s码表", HiesEntryRes.EntryExcelCfgTplGenerator_20.resId(), "hrmp-hies-entry"), nameBaseData);
        nameBaseData = HIESUtil.getLegalSheetName(nameBaseData, null);
        nameBaseData = MethodUtil.checkSheetRepeatName(nameBaseData, nameBaseData, 0, wb);
        SXSSFSheet sheetBD = wb.createSheet(nameBaseData);
        // The first two columns get a fixed width of 10000 units, and the combined and extra
        // columns get the same width when present.
        sheetBD.setColumnWidth(0, 10000);
        sheetBD.setColumnWidth(1, 10000);
        SXSSFRow entityRow = ExcelUtil.getRow(sheetBD, 0);
        // A separate bold copy of the export title style, so the shared style stays unchanged.
        CellStyle headStyle = wb.createCellStyle();
        headStyle.cloneStyleFrom(styles.getExportTitleStyle());
        Font font = wb.createFont();
        font.setBold(true);
        headStyle.setFont(font);
        String numberHeadTitle = f7Format.getHeadNumberText();
        if (StringUtils.isEmpty(numberHeadTitle)) {
            numberHeadTitle = ResManager.loadKDString("编码", HiesEntryRes.EntryExcelCfgTplGenerator_14.resId(), "hrmp-hies-entry");
        }
        String nameHeadTitle = f7Format.getHeadNameText();
        if (StringUtils.isEmpty(nameHeadTitle)) {
            nameHeadTitle = ResManager.loadKDString("名称", HiesEntryRes.EntryExcelCfgTplGenerator_15.resId(), "hrmp-hies-entry");
        }
        LinkedHashMap<String, List<Object>> extColMap = f7Format.getExtColMap();
        boolean isExistExtCol = MapUtils.isNotEmpty(extColMap);
        String numberAndNameHeadTitle = f7Format.getHeadNumberAndNameText();
        boolean isShowNumberAndName = StringUtils.isNotEmpty(numberAndNameHeadTitle);
        // The combined header is rebuilt from the possibly defaulted titles, for example
        // "Code##Name" when both came back empty.
        if (isShowNumberAndName) {
            numberAndNameHeadTitle = numberHeadTitle.concat("##").concat(nameHeadTitle);
            ExcelUtil.createCell(wb, entityRow, 0, headStyle).setCellValue(numberAndNameHeadTitle);
            ExcelUtil.createCell(wb, entityRow, 1, headStyle).setCellValue(numberHeadTitle);
            ExcelUtil.createCell(wb, entityRow, 2, headStyle).setCellValue(nameHeadTitle);
            sheetBD.setColumnWidth(2, 10000);

            if (isExistExtCol) {
                int currentCol = 3;
                for (String name : extColMap.keySet()) {
                    int columnNumber = currentCol++;
                    ExcelUtil.createCell(wb, entityRow, columnNumber, headStyle).setCellValue(name);
                    sheetBD.setColumnWidth(columnNumber, 10000);
                }
            }
        } else {
            ExcelUtil.createCell(wb, entityRow, 0, headStyle).setCellValue(numberHeadTitle);
            ExcelUtil.createCell(wb, entityRow, 1, headStyle).setCellValue(nameHeadTitle);

            if (isExistExtCol) {
                int currentCol = 2;
                for (String name : extColMap.keySet()) {
                    int columnNumber = currentCol++;
                    ExcelUtil.createCell(wb, entityRow, columnNumber, headStyle).setCellValue(name);
                    sheetBD.setColumnWidth(columnNumber, 10000);
                }
            }
        }

        // No number list means no data rows at all. getSheetBaseData leaves the list empty when
        // the query returned nothing.
        List<String> numberValList = f7Format.getNumberValList();
        if (ObjectUtils.isEmpty(numberValList)) {
            return;
        }
        List<String> nameValList = f7Format.getNameValList();
        // 新建单元格样式，加四边框
        CellStyle contentStyle = wb.createCellStyle();
        contentStyle.cloneStyleFrom(styles.getTextStyle());
        contentStyle.setBorderTop(BorderStyle.THIN);
        contentStyle.setBorderRight(BorderStyle.THIN);
        contentStyle.setBorderBottom(BorderStyle.THIN);
        contentStyle.setBorderLeft(BorderStyle.THIN);
        // floatMark counts skipped entries so that the written rows stay contiguous. For example,
        // if entry 1 of 0–3 is blank, entries 0, 2 and 3 land on sheet rows 1, 2 and 3.
        int floatMark = 0;
        if (isShowNumberAndName) {
            List<String> numberAndNameValList = f7Format.getNumberAndNameValList();
            for (int i = 0; i < numberAndNameValList.size(); i++) {
                int sheetRowIndex = i - floatMark;
                String numberVal = numberValList.get(i);
                String nameVal = nameValList.get(i);
                // In number##name mode, an entry is skipped only when both number and name are
                // empty; its extra values are not checked.
                if (StringUtils.isEmpty(numberVal) && StringUtils.isEmpty(nameVal)) {
                    floatMark++;
                } else {
                    SXSSFRow dataRow = ExcelUtil.getRow(sheetBD, sheetRowIndex + 1);
                    ExcelUtil.createCell(wb, dataRow, 0, contentStyle).setCellValue(numberAndNameValList.get(i));
                    ExcelUtil.createCell(wb, dataRow, 1, contentStyle).setCellValue(numberVal);
                    ExcelUtil.createCell(wb, dataRow, 2, contentStyle).setCellValue(nameVal);
                    if (isExistExtCol) {
                        int currentCol = 3;
                        // The extra values for the entry come from each list at the same index i,
                        // starting at column 3.
                        for (List<Object> values : extColMap.values()) {
                            ExcelUtil.createCell(wb, dataRow, currentCol++, contentStyle).setCellValue((String) values.get(i));
                        }
                    }
                }
            }
        } else {
            // Without number##name, the sheet row is fetched before the blank check, and columns
            // 0–1 are written only when number or name has text.
            for (int i = 0; i < numberValList.size(); i++) {
                int sheetRowIndex = i - floatMark;
                SXSSFRow dataRow = ExcelUtil.getRow(sheetBD, sheetRowIndex + 1);
                String numberVal = numberValList.get(i);
                String nameVal = nameValList.get(i);
                boolean isBlankRow = true;
                if (StringUtils.isNotBlank(numberVal) || StringUtils.isNotBlank(nameVal)) {
                    isBlankRow = false;
                    ExcelUtil.createCell(wb, dataRow, 0, contentStyle).setCellValue(numberVal);
                    ExcelUtil.createCell(wb, dataRow, 1, contentStyle).setCellValue(nameVal);
                }
                if (isExistExtCol) {
                    // Starts at 1 and is incremented before each write, so the extra columns begin
                    // at column 2.
                    int currentCol = 1;
                    for (List<Object> values : extColMap.values()) {
                        currentCol++;
                        String value = (String) values.get(i);
                        // An extra value is written when it has text or the row already has
                        // content. Once written, the row no longer counts as blank, so later empty
                        // extras on that row are written too.
                        if (StringUtils.isNotBlank(value) || !isBlankRow) {
                            ExcelUtil.createCell(wb, dataRow, currentCol, contentStyle).setCellValue(value);
                            isBlankRow = false;
                        }
                    }
                }
                // A fully blank entry shifts the following entries up by one row.
                if (isBlankRow) {
                    floatMark++;
                }
            }
        }
    }
}
