/*
 * Lists text resource keys for the entry import and export module as enum constants, each holding
 * a resId string identical to its own constant name, plus a shared COMPONENT_ID string. A caller
 * picks a constant and reads resId() to get the key. Nothing in the enum looks up or translates
 * text, so the value returned is the key itself, never a message.
 */
package kd.hrmp.hies.entry.common;

/**
 * Constants keep declaration order for ordinal() and values(), which holds 164 entries; inserting
 * one in the middle shifts the ordinal of every later constant, so any stored ordinal would then
 * point at a different key.
 */
public enum HiesEntryRes {
    /**
     * Keys are grouped by a prefix, an underscore and a suffix number; the suffix is only part of
     * the text and is not the ordinal, e.g. EntryExcelCfgTplGenerator_3 has ordinal 3 only by its
     * position, while EntryImportStarter_1 further down has ordinal 56.
     */
    EntryExcelCfgTplGenerator_0("EntryExcelCfgTplGenerator_0"),
    EntryExcelCfgTplGenerator_1("EntryExcelCfgTplGenerator_1"),
    EntryExcelCfgTplGenerator_2("EntryExcelCfgTplGenerator_2"),
    EntryExcelCfgTplGenerator_3("EntryExcelCfgTplGenerator_3"),
    EntryExcelCfgTplGenerator_4("EntryExcelCfgTplGenerator_4"),
    EntryExcelCfgTplGenerator_5("EntryExcelCfgTplGenerator_5"),
    EntryExcelCfgTplGenerator_6("EntryExcelCfgTplGenerator_6"),
    EntryExcelCfgTplGenerator_7("EntryExcelCfgTplGenerator_7"),
    EntryExcelCfgTplGenerator_8("EntryExcelCfgTplGenerator_8"),
    EntryExcelCfgTplGenerator_9("EntryExcelCfgTplGenerator_9"),
    EntryExcelCfgTplGenerator_10("EntryExcelCfgTplGenerator_10"),
    EntryExcelCfgTplGenerator_11("EntryExcelCfgTplGenerator_11"),
    EntryExcelCfgTplGenerator_12("EntryExcelCfgTplGenerator_12"),
    EntryExcelCfgTplGenerator_13("EntryExcelCfgTplGenerator_13"),
    EntryExcelCfgTplGenerator_14("EntryExcelCfgTplGenerator_14"),
    EntryExcelCfgTplGenerator_15("EntryExcelCfgTplGenerator_15"),
    EntryExcelCfgTplGenerator_16("EntryExcelCfgTplGenerator_16"),
    EntryExcelCfgTplGenerator_17("EntryExcelCfgTplGenerator_17"),
    EntryExcelCfgTplGenerator_18("EntryExcelCfgTplGenerator_18"),
    EntryExcelCfgTplGenerator_19("EntryExcelCfgTplGenerator_19"),
    EntryExcelCfgTplGenerator_20("EntryExcelCfgTplGenerator_20"),
    /**
     * Ordinal here is 21, because the 21 constants from EntryExcelCfgTplGenerator_0 to
     * EntryExcelCfgTplGenerator_20 come before it.
     */
    EntryExcelCurrentTplGenerator_0("EntryExcelCurrentTplGenerator_0"),
    EntryExcelCurrentTplGenerator_1("EntryExcelCurrentTplGenerator_1"),
    EntryExcelCurrentTplGenerator_2("EntryExcelCurrentTplGenerator_2"),
    EntryExcelCurrentTplGenerator_3("EntryExcelCurrentTplGenerator_3"),
    EntryExcelCurrentTplGenerator_4("EntryExcelCurrentTplGenerator_4"),
    EntryExcelCurrentTplGenerator_5("EntryExcelCurrentTplGenerator_5"),
    EntryExcelGenerateHelper_0("EntryExcelGenerateHelper_0"),
    EntryExcelGenerateHelper_1("EntryExcelGenerateHelper_1"),
    /**
     * A single-key group; resId() returns "ExcelWriter_0" unchanged, and Enum.valueOf with that
     * same text returns this constant, while text naming no constant throws
     * IllegalArgumentException.
     */
    ExcelWriter_0("ExcelWriter_0"),
    ExportEntryDataHelper_0("ExportEntryDataHelper_0"),
    ExportEntryDataHelper_1("ExportEntryDataHelper_1"),
    ExportEntryDataHelper_2("ExportEntryDataHelper_2"),
    ExportEntryDataHelper_3("ExportEntryDataHelper_3"),
    ExportEntryDataHelper_4("ExportEntryDataHelper_4"),
    ExportEntryDataHelper_5("ExportEntryDataHelper_5"),
    ExportEntryDataHelper_6("ExportEntryDataHelper_6"),
    /**
     * Ordinal 37: the 30 constants up to ExcelWriter_0 plus seven ExportEntryDataHelper keys
     * precede it.
     */
    EntityTreeServiceHelper_0("EntityTreeServiceHelper_0"),
    EntityTreeServiceHelper_1("EntityTreeServiceHelper_1"),
    EntityTreeServiceHelper_2("EntityTreeServiceHelper_2"),
    EntityTreeServiceHelper_3("EntityTreeServiceHelper_3"),
    EntityTreeServiceHelper_4("EntityTreeServiceHelper_4"),
    EntityTreeServiceHelper_5("EntityTreeServiceHelper_5"),
    /**
     * TemplateEntityFieldUtil runs from suffix 0 to 10, eleven keys at ordinals 43 to 53.
     */
    TemplateEntityFieldUtil_0("TemplateEntityFieldUtil_0"),
    TemplateEntityFieldUtil_1("TemplateEntityFieldUtil_1"),
    TemplateEntityFieldUtil_2("TemplateEntityFieldUtil_2"),
    TemplateEntityFieldUtil_3("TemplateEntityFieldUtil_3"),
    TemplateEntityFieldUtil_4("TemplateEntityFieldUtil_4"),
    TemplateEntityFieldUtil_5("TemplateEntityFieldUtil_5"),
    TemplateEntityFieldUtil_6("TemplateEntityFieldUtil_6"),
    TemplateEntityFieldUtil_7("TemplateEntityFieldUtil_7"),
    TemplateEntityFieldUtil_8("TemplateEntityFieldUtil_8"),
    TemplateEntityFieldUtil_9("TemplateEntityFieldUtil_9"),
    TemplateEntityFieldUtil_10("TemplateEntityFieldUtil_10"),
    TemplateFormCommonUtil_0("TemplateFormCommonUtil_0"),
    TemplateFormCommonUtil_1("TemplateFormCommonUtil_1"),
    /**
     * Suffix 1 with ordinal 56, a worked case of suffix and position differing; ordinals 54 and 55
     * belong to the two TemplateFormCommonUtil keys.
     */
    EntryImportStarter_1("EntryImportStarter_1"),
    ExcelImportFailedSheetHandler_0("ExcelImportFailedSheetHandler_0"),
    ExcelImportFailedSheetHandler_6("ExcelImportFailedSheetHandler_6"),
    EntryTemplateUtils_0("EntryTemplateUtils_0"),
    EntityTreeListPlugin_0("EntityTreeListPlugin_0"),
    EntityTreeListPlugin_2("EntityTreeListPlugin_2"),
    EntityTreeListPlugin_3("EntityTreeListPlugin_3"),
    EntityTreeListPlugin_5("EntityTreeListPlugin_5"),
    EntityTreeListPlugin_6("EntityTreeListPlugin_6"),
    EntityTreeListPlugin_7("EntityTreeListPlugin_7"),
    EntityTreeListPlugin_8("EntityTreeListPlugin_8"),
    EntityTreeListPlugin_9("EntityTreeListPlugin_9"),
    /**
     * EntryTplExptSelectPlugin_1 sits at ordinal 68, and the two EntryTplSelectPlugin keys follow
     * at 69 and 70.
     */
    EntryTplExptSelectPlugin_1("EntryTplExptSelectPlugin_1"),
    EntryTplSelectPlugin_0("EntryTplSelectPlugin_0"),
    EntryTplSelectPlugin_1("EntryTplSelectPlugin_1"),
    HREntryExportPlugin_1("HREntryExportPlugin_1"),
    HREntryExportPlugin_2("HREntryExportPlugin_2"),
    HREntryExportPlugin_3("HREntryExportPlugin_3"),
    HREntryExportPlugin_4("HREntryExportPlugin_4"),
    HREntryExportPlugin_5("HREntryExportPlugin_5"),
    HREntryExportPlugin_6("HREntryExportPlugin_6"),
    HREntryImportStartPlugin_0("HREntryImportStartPlugin_0"),
    HREntryImportStartPlugin_1("HREntryImportStartPlugin_1"),
    HREntryImportStartPlugin_2("HREntryImportStartPlugin_2"),
    HREntryImportStartPlugin_3("HREntryImportStartPlugin_3"),
    HREntryImportStartPlugin_4("HREntryImportStartPlugin_4"),
    HREntryImportStartPlugin_5("HREntryImportStartPlugin_5"),
    HREntryImportStartPlugin_6("HREntryImportStartPlugin_6"),
    HREntryImportStartPlugin_7("HREntryImportStartPlugin_7"),
    HREntryImportStartPlugin_9("HREntryImportStartPlugin_9"),
    TemplateAddSubEntityPlugin_0("TemplateAddSubEntityPlugin_0"),
    TemplateAddSubEntityPlugin_1("TemplateAddSubEntityPlugin_1"),
    TemplateAddSubEntityPlugin_8("TemplateAddSubEntityPlugin_8"),
    TemplateAddSubEntityPlugin_9("TemplateAddSubEntityPlugin_9"),
    TemplateAddSubEntityPlugin_10("TemplateAddSubEntityPlugin_10"),
    /**
     * TemplateConfPlugin_0 sits at ordinal 91 and TemplateConfPlugin_92 at 126; the suffix text is
     * copied literally into resId, so each key must be written out rather than computed from its
     * place in the group.
     */
    TemplateConfPlugin_0("TemplateConfPlugin_0"),
    TemplateConfPlugin_2("TemplateConfPlugin_2"),
    TemplateConfPlugin_5("TemplateConfPlugin_5"),
    TemplateConfPlugin_6("TemplateConfPlugin_6"),
    TemplateConfPlugin_12("TemplateConfPlugin_12"),
    TemplateConfPlugin_15("TemplateConfPlugin_15"),
    TemplateConfPlugin_21("TemplateConfPlugin_21"),
    TemplateConfPlugin_22("TemplateConfPlugin_22"),
    TemplateConfPlugin_23("TemplateConfPlugin_23"),
    TemplateConfPlugin_24("TemplateConfPlugin_24"),
    TemplateConfPlugin_25("TemplateConfPlugin_25"),
    TemplateConfPlugin_26("TemplateConfPlugin_26"),
    TemplateConfPlugin_27("TemplateConfPlugin_27"),
    TemplateConfPlugin_28("TemplateConfPlugin_28"),
    TemplateConfPlugin_32("TemplateConfPlugin_32"),
    TemplateConfPlugin_33("TemplateConfPlugin_33"),
    TemplateConfPlugin_34("TemplateConfPlugin_34"),
    TemplateConfPlugin_35("TemplateConfPlugin_35"),
    TemplateConfPlugin_45("TemplateConfPlugin_45"),
    TemplateConfPlugin_46("TemplateConfPlugin_46"),
    TemplateConfPlugin_47("TemplateConfPlugin_47"),
    TemplateConfPlugin_48("TemplateConfPlugin_48"),
    TemplateConfPlugin_49("TemplateConfPlugin_49"),
    TemplateConfPlugin_50("TemplateConfPlugin_50"),
    TemplateConfPlugin_62("TemplateConfPlugin_62"),
    TemplateConfPlugin_63("TemplateConfPlugin_63"),
    TemplateConfPlugin_65("TemplateConfPlugin_65"),
    TemplateConfPlugin_66("TemplateConfPlugin_66"),
    TemplateConfPlugin_67("TemplateConfPlugin_67"),
    TemplateConfPlugin_68("TemplateConfPlugin_68"),
    TemplateConfPlugin_69("TemplateConfPlugin_69"),
    TemplateConfPlugin_70("TemplateConfPlugin_70"),
    TemplateConfPlugin_71("TemplateConfPlugin_71"),
    TemplateConfPlugin_90("TemplateConfPlugin_90"),
    TemplateConfPlugin_91("TemplateConfPlugin_91"),
    TemplateConfPlugin_92("TemplateConfPlugin_92"),
    TemplateCusFieldConfPlugin_0("TemplateCusFieldConfPlugin_0"),
    TemplateCusFieldConfPlugin_1("TemplateCusFieldConfPlugin_1"),
    TemplateCusFieldConfPlugin_2("TemplateCusFieldConfPlugin_2"),
    TemplateCusFieldConfPlugin_3("TemplateCusFieldConfPlugin_3"),
    TemplateCusFieldConfPlugin_4("TemplateCusFieldConfPlugin_4"),
    TemplateCusFieldConfPlugin_5("TemplateCusFieldConfPlugin_5"),
    TemplateCusFieldConfPlugin_6("TemplateCusFieldConfPlugin_6"),
    TemplateFieldConfPlugin_0("TemplateFieldConfPlugin_0"),
    TemplateFieldConfPlugin_1("TemplateFieldConfPlugin_1"),
    TemplateFieldConfPlugin_2("TemplateFieldConfPlugin_2"),
    TemplateFieldDefValConfPlugin_0("TemplateFieldDefValConfPlugin_0"),
    TemplateFieldDefValConfPlugin_1("TemplateFieldDefValConfPlugin_1"),
    TemplateFieldDefValConfPlugin_2("TemplateFieldDefValConfPlugin_2"),
    TemplateFieldDefValConfPlugin_3("TemplateFieldDefValConfPlugin_3"),
    TemplateFieldDefValConfPlugin_4("TemplateFieldDefValConfPlugin_4"),
    TemplateFieldDefValConfPlugin_5("TemplateFieldDefValConfPlugin_5"),
    TemplateFieldDefValConfPlugin_6("TemplateFieldDefValConfPlugin_6"),
    TemplateFieldDefValConfPlugin_7("TemplateFieldDefValConfPlugin_7"),
    TemplateFieldDefValConfPlugin_8("TemplateFieldDefValConfPlugin_8"),
    TemplatePopComboEditPlugin_0("TemplatePopComboEditPlugin_0"),
    TemplatePopComboEditPlugin_1("TemplatePopComboEditPlugin_1"),
    TemplateTreeListEdit_0("TemplateTreeListEdit_0"),
    TemplateTreeListEdit_1("TemplateTreeListEdit_1"),
    TemplateTreeListEdit_2("TemplateTreeListEdit_2"),
    TemplateTreeListEdit_3("TemplateTreeListEdit_3"),
    TemplateTreeListEdit_4("TemplateTreeListEdit_4"),
    TemplateTreeListEdit_5("TemplateTreeListEdit_5"),
    TemplateTreeListEdit_6("TemplateTreeListEdit_6"),
    TemplateTreeListEdit_7("TemplateTreeListEdit_7"),
    TemplateTreeListEdit_8("TemplateTreeListEdit_8"),
    TemplateTreeListEdit_11("TemplateTreeListEdit_11"),
    TemplateTreeListEdit_12("TemplateTreeListEdit_12"),
    TemplateTreeListEdit_17("TemplateTreeListEdit_17"),
    /**
     * Since every resId equals its constant name, the strings are as unique as the names the
     * language already forces to be unique; keeping resId() and name() equal for a new constant
     * depends on passing its own name as the argument.
     */
    EntryServiceImpl_0("EntryServiceImpl_0"),
    EntryServiceImpl_1("EntryServiceImpl_1"),
    EntryTemplateService_0("EntryTemplateService_0"),
    /**
     * Last constant, ordinal 163; the semicolon ending the list is required by the language before
     * the field and constructor that follow.
     */
    ServiceFactory_1("ServiceFactory_1");

    /**
     * Set once by the constructor and final, so a constant's key never changes after class
     * initialization; it is held per constant, unlike COMPONENT_ID.
     */
    private final String resId;
    /**
     * Static and shared by all 164 constants; this enum only declares it and does not combine it
     * with resId.
     */
    public static final String COMPONENT_ID = "hrmp-hies-entry";

    /**
     * Runs once per constant during enum initialization and is implicitly private, so no key can
     * be made outside this list; the argument is stored as is.
     */
    HiesEntryRes(String resId) {
        this.resId = resId;
    }

    /**
     * Returns the stored key with no lookup or formatting, e.g. HREntryExportPlugin_4.resId()
     * gives "HREntryExportPlugin_4".
     */
    public String resId() {
        return this.resId;
    }
}
