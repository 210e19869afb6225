/*
 * Decides which projects a user may pick, going by the "projectfiltermode" parameter of app pmbs,
 * which is read on every call and taken as "all" when unset. In "team" mode the project ids come
 * from the pmas_nowteam rows whose member is the current user, and they become an id-in condition;
 * in any other mode no condition is added. setProjectFilterComboItems uses that condition to load
 * bd_project rows into combo items. validateFilterModeChange records in the page cache whether the
 * mode has changed since its last call.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.FilterContainer;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 项目权限帮助类
 */
public class ProjectPermissionHelper {

    /**
     * 项目过滤模式系统参数：all 全部项目，team 当前用户所在团队的项目
     */
    public static final String PROJECT_FILTER_MODE = "projectfiltermode";

    /**
     * Page cache key of the last mode; the same key with "_isChange" appended holds "true" or
     * "false".
     */
    private static final String MODE_CACHE_KEY = "ProjectSysParamPermListPlugin_mode";

    /**
     * 获取用户拥有该权限项的所有组织
     */
    public static List<Long> getAllPermOrgs(long userId, String appId, String formId, String permItemId) {
        return PermissionServiceHelper.getPermOrgs(userId, appId, formId, permItemId);
    }

    /**
     * Adds the bd_project condition of the current filter mode (none for "all", the current user's team
     * projects for "team") and hands the mode on in the custom params.
     */
    public static void buildProjectFilterBySysParameterAndSetCustomParam(List<QFilter> qFilters,
                                                                        Map<String, Object> customParams) {
        String mode = getProjectFilterMode();
        if ("team".equals(mode)) {
            QFilter memberFilter = new QFilter("member", "=", RequestContext.get().getUserId());
            // Collects the project of each pmas_nowteam row whose member is the current user;
            // duplicates are kept.
            List<Object> proIds = QueryServiceHelper.query(ProjectPermissionHelper.class.getName(),
                            "pmas_nowteam", "project", memberFilter.toArray(), null).stream()
                    .map(it -> it.get("project"))
                    .collect(Collectors.toList());
            qFilters.add(new QFilter("id", "in", proIds));
        }
        // The mode is passed on even when it is "all", so the receiving form can tell which mode
        // built its filters.
        customParams.put(PROJECT_FILTER_MODE, mode);
    }

    /**
     * Caches the filter mode and whether it differs from the one cached before; nothing cached yet counts
     * as a change.
     */
    public static void validateFilterModeChange(AbstractFormPlugin plugin) {
        String mode = getProjectFilterMode();
        String cachedMode = plugin.getPageCache().get(MODE_CACHE_KEY);
        // The comparison runs before the new mode is cached. On a first call with nothing cached
        // it gives "true"; cached "all" followed by "team" gives "true"; the same mode twice gives
        // "false".
        plugin.getPageCache().put(MODE_CACHE_KEY + "_isChange", String.valueOf(!mode.equals(cachedMode)));
        plugin.getPageCache().put(MODE_CACHE_KEY, mode);
    }

    /**
     * Gives every project filter column one combo item per project that the filter mode allows.
     */
    public static void setProjectFilterComboItems(AbstractFormPlugin plugin) {
        List<QFilter> qFilters = new ArrayList<>();
        // The custom params are thrown away here; only the mode's condition on id is needed.
        buildProjectFilterBySysParameterAndSetCustomParam(qFilters, new HashMap<>());
        List<ComboItem> comboItems = new ArrayList<>();
        for (DynamicObject project : BusinessDataServiceHelper.load("bd_project", "id,name",
                qFilters.toArray(new QFilter[0]))) {
            // The caption is the project name and the value its primary key as text, so project 11
            // gets the value "11".
            comboItems.add(new ComboItem(project.getString("name"), project.getPkValue().toString()));
        }
        FilterContainer filterContainer = plugin.getControl("filtercontainerap");
        for (FilterColumn column : filterContainer.getCommonFilterColumns()) {
            // Only columns that reference bd_project receive the items, and they all share one
            // list instance.
            if ("bd_project".equals(column.getRefEntityId())) {
                column.setComboItems(comboItems);
            }
        }
    }

    private static String getProjectFilterMode() {
        Object mode = SystemParamServiceHelper.getAppParameter("pmbs", PROJECT_FILTER_MODE);
        // An unset parameter means "all"; only exactly "team" restricts projects, and any other
        // text adds no condition.
        return mode == null ? "all" : mode.toString();
    }
}
