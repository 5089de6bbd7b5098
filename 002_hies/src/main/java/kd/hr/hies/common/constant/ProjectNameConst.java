/*
 * Entity names and sub-entity keys for the import and export template configuration.
 * HIES_DIAETPLCONF, DIAETPLCONF_TREEENTRYENTITY and DIAETPLCONF_ENTITYRELATION hold the same
 * values as HIESConstant.DIAE_TPL_PAGE, TPL_TREE_ENTRY_ENTITY and ENTITY_RELATION, so a change
 * must be made in both places. The user, role, organization and organization role list keys carry
 * no hies_ prefix.
 */
package kd.hr.hies.common.constant;

public interface ProjectNameConst {

    /**
     * 模板配置实体
     */
    String HIES_DIAETPLCONF = "hies_diaetplconf";
    /**
     * 显示字段
     */
    String HIES_DISPLAYFIELD = "hies_displayfield";
    /**
     * 模板筛选条件
     */
    String HIES_CONDITIONFIELD = "hies_conditionfield";
    /**
     * 下载条件
     */
    String HIES_DOWNCONDITIONS = "hies_downconditions";
    /**
     * 模板字段样式配置
     */
    String HIES_TPLFIELDSTYLECONF = "hies_tplfieldstyleconf";
    /**
     * 模板字段默认值
     */
    String HIES_FIELDDEFAULTVAL = "hies_fielddefaultval";


    /**
     * 模板配置子实体-字段集合
     */
    String DIAETPLCONF_TREEENTRYENTITY = "tpltreeentryentity";

    /**
     * 模板配置实体-关联关系
     */
    String DIAETPLCONF_ENTITYRELATION = "entityrelation";

    /**
     * 用户
     */
    String DIAETPLCONF_USERLIST = "userlist";

    /**
     * 角色
     */
    String DIAETPLCONF_ROLELIST = "rolelist";

    /**
     * 组织
     */
    String DIAETPLCONF_ORGLIST = "orglist";

    /**
     * 组织角色
     */
    String DIAETPLCONF_ORGROLELIST = "orgrolelist";
}
