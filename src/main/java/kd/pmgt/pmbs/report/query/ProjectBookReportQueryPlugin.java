/*
 * Builds the report's data set from checked project approval records in organizations the current
 * user may query. Fast-filter conditions are copied first. Each filter item then becomes a
 * QFilter, and any organization choice is cut down to the permitted orgs. Fixed conditions follow:
 * checked bill status, a non-zero project and a permitted org. Unless the user filtered on project
 * status, approval-failed projects are also excluded. The result has a fixed field list and is
 * sorted by audit date, newest first.
 */
package kd.pmgt.pmbs.report.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.report.form.ProjectBookReportFormTplPlugin;

import org.apache.commons.compress.utils.Lists;

/**
 * 项目档案报表查询逻辑处理插件
 */
public class ProjectBookReportQueryPlugin extends AbstractReportListDataPlugin {

  /**
   * The logger is named after the form template class, so the timing lines below appear under that
   * name.
   */
  private static final Log logger = LogFactory.getLog(ProjectBookReportFormTplPlugin.class);

  @Override
  public DataSet query(ReportQueryParam reportQueryParam, Object param) throws Throwable {
    FilterInfo filterInfo = reportQueryParam.getFilter();
    List<FilterItemInfo> filterItemInfoList = filterInfo.getFilterItems();
    // This stays an empty list when there is no fast filter, so the addAll below then adds
    // nothing.
    List<QFilter> fastQFilters = Lists.newArrayList();
    if (filterInfo.getFastFilter() != null) {
      fastQFilters = filterInfo.getFastFilter().getQFilters();
    }
    List<QFilter> filterList = new ArrayList<>(10);
    filterList.addAll(fastQFilters);
    Map<String, Object> customParam = reportQueryParam.getCustomParam();
    // Both values are cast from the custom param map; a missing key yields null, which is passed
    // on to the permission lookup.
    String appid = (String) customParam.get("appid");
    String formid = (String) customParam.get("formid");

    // 获取当前用户有查询权限的组织
    long startTime = System.currentTimeMillis();
    // The list is used twice: to cut down org selections and as the overall org restriction added
    // later.
    List<Long> permOrgList = ProjectPermissionHelper.getAllPermOrgs(
            RequestContext.get().getUserId(), appid, formid, "reportquery");

    logger.info("----search permOrg time {}---", System.currentTimeMillis() - startTime);
    // 筛选条件拼接
    boolean isContainProstatus = false;
    for (FilterItemInfo item : filterItemInfoList) {
      QFilter filter = null;
      String propName = item.getPropName();
      Object value = item.getValue();
      // If the single chosen org is not permitted, the code writes org = 0 instead of dropping the
      // condition. This keeps the result from widening to every permitted org.
      if ("org.id".equals(propName) && value instanceof Long) {
        List<Long> orgList = new ArrayList<>(1);
        if (permOrgList.contains(value)) {
          orgList.add((Long) value);
        }
        if (orgList.isEmpty()) {
          filter = new QFilter("org", "=", 0L);
        } else {
          // 集合类型参数使用 in
          filter = new QFilter("org", "in", orgList);
        }
      } else if ("org.id".equals(propName) && value instanceof List) {
        // Only permitted ids are kept, for example selected [1,2,3] with permitted [2,3,5] gives
        // org in [2,3], while selected [1] gives org = 0.
        List<Long> selectedIdList = (List) value;
        List<Long> orgList = new ArrayList<>(selectedIdList.size());
        for (Long orgId : selectedIdList) {
          if (permOrgList.contains(orgId)) {
            orgList.add(orgId);
          }
        }
        if (orgList.isEmpty()) {
          filter = new QFilter("org", "=", 0L);
        } else {
          // 集合类型参数使用 in
          filter = new QFilter("org", "in", orgList);
        }
      } else {
        // 非组织条件时
        if ("prostatus.id".equals(propName)) {
          // Noting an explicit status choice turns off the default approval-fail exclusion below.
          isContainProstatus = true;
        }
        // Every other item is passed through with its own property, compare type and value.
        filter = new QFilter(propName, item.getCompareType(), item.getValue());
      }
      filterList.add(filter);
    }

    //查询已审核、对应项目不为空、组织在权限组织范围内的档案
    QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
    QFilter orgFilter = new QFilter("org", "in", permOrgList);
    QFilter profilter = new QFilter("pro", "!=", 0);
    // The return values of and() are unused, so the code relies on statusFilter itself carrying
    // all three conditions when it is added.
    statusFilter.and(profilter).and(orgFilter);
    filterList.add(statusFilter);

    //当条件中未显式选择项目状态时，默认去除审批不通过的项目
    if (!isContainProstatus) {
      // The exclusion compares the project status number, not its id.
      QFilter proStatusfilter = new QFilter("prostatus.number", "!=", ProjectStatusEnum.APPROVAL_FAIL.getValue());
      filterList.add(proStatusfilter);
    }
    //只查询当前用到的字段，减少数据冗余
    String selectField = "currencyfield," +
            "id,org,pro,billno,billname,prostatus,kind,expincomeamount,proleader,leaderconttype," +
            "buildnature,overseapro,projectarea,industrykind,industry,investdirection,investkind," +
            "createorg";
    startTime = System.currentTimeMillis();
    DataSet proDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmas_pro_approval",
            selectField, filterList.toArray(new QFilter[filterList.size()]), "auditdate desc");
    logger.info("----search projectApproval time {}---", System.currentTimeMillis() - startTime);
    return proDataSet;
  }
}
