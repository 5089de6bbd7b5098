package kd.hrmp.hies.entry.common.plugin.expt;

import kd.sdk.annotation.SdkPlugin;

/**
 * 导出相关插件类
 *
 */
@SdkPlugin(name = "HR分录引出插件接口")
public interface HREntryExportPlugin {

    /**
     * 加载用户插件事件，在该事件中获取加载的用户插件实例集合
     *
     * @param param 事件参数
     */
    default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs param){}

    /**
     * 初始化上下文后事件
     * @param param 事件参数
     */
    default void afterInitContext(AfterInitContextArgs param){}

    /**
     * 创建表头列前事件
     * @param param 事件参数
     */
    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs param){}

    /**
     * 查询引用基础资料前事件，可调整查询字段、过滤条件和排序
     * @param args 事件参数
     */
    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args){}

    /**
     * 查询引用基础资料后事件
     * @param args  查询基础资料参数对象
     */
    default void afterQueryRefBd(AfterQueryRefBdEventArgs args){}

    /**
     * 写入数据前事件
     * @param param 事件参数
     */
    default void beforeWriteData(BeforeWriteDataEventArgs param){}


}
