package kd.hrmp.hies.entry.common.plugin.impt;

import kd.sdk.annotation.SdkPlugin;

/**
 * 人事引入插件类
 *
 */
@SdkPlugin(name = "HR分录引入插件接口")
public interface HREntryImportPlugin {

    /**
     * 加载用户插件事件，在该事件中获取加载的用户插件实例集合
     *
     * @param param 事件参数
     */
    default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs param) {}

    /**
     * 在文件上传后事件，用户可借此对上传的文件做校验和后续处理
     *
     * @param param 事件参数
     */
    default void afterUploadFile(AfterUploadFileEventArgs param) {}

    /**
     * 展示引入可用模板之前的事件，用户可以通过该接口对展示的模板做二次筛选。
     *
     * @param param 事件参数
     */
    default void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs param) {}

    /**
     * 创建模板前事件
     *
     * @param param 事件参数
     */
    default void beforeCreateTemplate(BeforeCreateTemplateEventArgs param) {}

    /**
     * 创建表头列之前事件
     *
     * @param param 事件参数
     */
    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs param) {}

    /**
     * 在模板检验前触发，用户可借此校验导入模板的正确性
     *
     * @param param 事件参数
     */
    default void beforeTemplateValidate(BeforeTemplateValidateEventArgs param) {}

    /**
     * 在模板校验后触发
     *
     * @param param 事件参数
     */
    default void afterTemplateValidate(AfterTemplateValidateEventArgs param) {}

    /**
     * 引入上下文初始化后事件
     * @param param 事件参数
     */
    default void afterInitContext(AfterInitContextArgs param) {}
    
    /**
     * 解析文件完成后，事件参数中包含已解析的数据
     *
     * @param param 事件参数
     */
    default void afterParseBillData(AfterParseBillDataEventArgs param) {}

    /**
     * 在数据校验前触发，用户可借此修改待校验数据
     *
     * @param param 事件参数
     */
    default void beforeValidate(BeforeValidateEventArgs param) {}

    /**
     * 在初始化校验器之前触发
     *
     * @param event 事件参数
     */
    default void beforeInitValidator(BeforeInitValidatorEventArgs event) {}


    /**
     * 校验引入数据时，查询引用基础资料前触发，可调整查询字段、过滤条件和排序
     * @param args 事件参数
     */
    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args)
    {
    }

    /**
     * 查询引用基础资料后触发
     * @param args 事件参数
     */
    default void afterQueryRefBd(AfterQueryRefBdEventArgs args){}

    /**
     * 数据校验后事件
     * @param param 事件参数
     */
    default void afterValidate(AfterValidateEventArgs param) {}

    /**
     * 数据导入后台填充前事件，用户可借此修改填充的数据信息
     *
     * @param param 事件参数
     */
    default void beforeBackFillData(BeforeBackFillDataEventArgs param) {}

    /**
     * 数据导入后台填充后事件
     *
     * @param param 事件参数
     */
    default void afterBackFillData(AfterBackFillDataEventArgs param) {}
}
