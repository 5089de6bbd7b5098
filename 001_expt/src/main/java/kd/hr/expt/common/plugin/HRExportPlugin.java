/*
 * Declares the hooks the export engine calls on user plugins, one per event argument type. Every
 * method is a default with an empty body, so an implementation overrides only the events it needs
 * and ignores the rest.
 */
package kd.hr.expt.common.plugin;

import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "HR引出插件接口")
public interface HRExportPlugin {

    default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs args){

    }

    default void beforeShowConfirmMessage(BeforeShowConfirmMessageEventArgs args){

    }

    default void afterInitContext(AfterInitContextArgs args){

    }

    default void beforeQueryPrimaryKeys(BeforeQueryPrimaryKeysEventArgs args){

    }

    default void afterQueryData(AfterQueryDataEventArgs args){

    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args){

    }

    default void beforeQueryRefBd(BeforeQueryRefBdEventArgs args){

    }

    default void afterQueryRefBd(AfterQueryRefBdEventArgs args){

    }

    default void beforeWriteData(BeforeWriteDataEventArgs args){

    }

}
