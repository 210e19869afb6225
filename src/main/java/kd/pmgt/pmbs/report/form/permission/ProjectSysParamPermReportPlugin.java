/*
 * Narrows the project filter of a report's filter panel using the project filter settings held in
 * system parameters. The project drop-down is rebuilt on first entry, when the configured filter
 * mode has changed, and on every search, and project F7 lookups are narrowed before they open.
 */
package kd.pmgt.pmbs.report.form.permission;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.report.AbstractPmbsReportFormPlugin;

public class ProjectSysParamPermReportPlugin extends AbstractPmbsReportFormPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        // A missing key (null) counts as first entry, as does an explicit "true".
        String isFirstInit = getPageCache().get("ProjectSysParamPermListPlugin_isFirstInit");
        //针对系统参数配置的字段过滤模式进行校验，有变更置标志位为true
        ProjectPermissionHelper.validateFilterModeChange(this);
        // This flag must be read after validateFilterModeChange, since that call is what sets it
        // when the mode differs.
        String isModeChange = getPageCache().get("ProjectSysParamPermListPlugin_mode_isChange");
        //配置模式变更或者首次进入，均重新加载项目下拉框
        if (isFirstInit == null || Boolean.parseBoolean(isFirstInit) || Boolean.parseBoolean(isModeChange)) {
            ProjectPermissionHelper.setProjectFilterComboItems(this);
            // Storing "false" makes later inits skip the reload unless the mode-change flag is
            // true.
            getPageCache().put("ProjectSysParamPermListPlugin_isFirstInit", "false");
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Unlike init, the reload here ignores both cached flags and runs on each search.
        ProjectPermissionHelper.setProjectFilterComboItems(this);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String refEntityId = args.getRefEntityId();
        // Only lookups that reference bd_project are narrowed; the helper writes into the event's
        // own filter list and custom params.
        if (StringUtils.equals(refEntityId, "bd_project")) {
            ProjectPermissionHelper.buildProjectFilterBySysParameterAndSetCustomParam(args.getQfilters(), args.getCustomParams());
        }
    }
}
