/*
 * Builds a project ledger report: it sets the default org filter, passes the app and form ids into
 * the query, and after each query copies the report rows into the on-page grid "entryentity". Rows
 * are enriched in processRowData, which runs only while the page-cache flag processData is
 * "false". afterQuery sets that flag to "false" before it pulls rows in batches and to "true"
 * before it copies them into the grid. Enrichment collects project and approval ids, runs twelve
 * lookups in parallel on a shared pool, folds them into per-project maps and writes totals,
 * warning level, stage and leader back into each row. A grid hyperlink reloads the documents
 * behind a figure and opens them as a filtered list through hyperlinkSearch.
 */
package kd.pmgt.pmbs.report.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.helper.ProjectHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.thread.PmgtThreadPools;
import kd.pmgt.pmbs.report.AbstractPmbsReportFormPlugin;

import org.jetbrains.annotations.NotNull;

/**
 * @Desc 项目总账页面插件
 */
public class ProjectBookReportFormTplPlugin extends AbstractPmbsReportFormPlugin implements HyperLinkClickListener, RowClickEventListener {

    /**
     * Logger for the per-lookup timing lines and for failures raised while waiting on the parallel
     * lookups in processRowData.
     */
    private static final Log logger = LogFactory.getLog(ProjectBookReportFormTplPlugin.class);

    /**
     * Page-cache key of the flag that gates processRowData. A missing value or "true" skips
     * enrichment and "false" lets it run. afterQuery writes both values around its batched row
     * fetch.
     */
    public static final String PROCESS_DATA = "processData";
    /**
     * Baseline warning level as a numeric string. It is the level given to a project with no
     * enabled warning, and it is also the starting maximum when several warning levels are
     * compared.
     */
    public static final String COLOR_GREEN = "0";


    /**
     * Routes grid hyperlink clicks to hyperLinkClick and replaces the default detail popup of the
     * ebillname base-data field.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryentity = this.getControl("entryentity");
        entryentity.addHyperClickListener(this);

        BasedataEdit proApp = this.getControl("ebillname");
        // The standard F7 detail view is cancelled through setCancel(true). In its place, the
        // project detail form that ProjectHelper builds from the clicked primary key is opened.
        proApp.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
            beforeF7ViewDetailEvent.setCancel(true);
            this.getView().showForm(ProjectHelper.getProjectDetailShowParameter(beforeF7ViewDetailEvent.getPkId()));
        });
    }

    /**
     * Walks the common filter columns and gives only the one bound to "org" a default. The other
     * columns keep whatever the parent class set.
     */
    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if (StringUtils.equals("org", fieldName)) {
                // The org id of the current request context becomes the default, converted to a
                // string because setDefaultValue takes the value in string form.
                long orgId = RequestContext.get().getOrgId();
                commonFilterColumn.setDefaultValue(String.valueOf(orgId));
            }
        }
    }

    /**
     * Hands the data side of the report two extra values, the app id from the show parameter and
     * the form id of the report view, in a fresh two-entry map set as the custom parameter.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        final Map<String, Object> customParam = new HashMap<>(2);
        customParam.put("appid", this.getView().getFormShowParameter().getAppId());
        // getFormId is read through ReportView, so the view must be that type or the cast throws
        // ClassCastException.
        customParam.put("formid", ((ReportView) this.getView()).getFormId());
        queryParam.setCustomParam(customParam);
    }

    /**
     * Enriches a batch of report rows in place. It first gathers project and approval ids and
     * loads the approvals synchronously. It then starts twelve lookups on PROJECT_REPORT_POOL,
     * waits for all of them, and splits contracts and settlements by pay direction. Finally it
     * walks the rows and sets computed fields. Rows with a project receive all figures; rows
     * without one receive only the stage and the approval-based budgets.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        // Only the string values are compared. Any value other than null or "true" counts as
        // enabled, and afterQuery writes "false" for that.
        final String processData = this.getPageCache().get(PROCESS_DATA);
        // 仅在 afterQuery 取数期间（缓存值为 "false"）补充计算行数据
        if (processData == null || StringUtils.equals(processData, "true")) {
            return;
        }

        // Project ids come only from rows whose rpro is set. Every lookup keyed by project uses
        // this set, so rows without a project cannot match any of them.
        Set<Object> proIdSet = rowData.stream()
                .filter(dyn -> (dyn.getDynamicObject("rpro") != null))
                .map(dyn -> dyn.getDynamicObject("rpro").getPkValue())
                .collect(Collectors.toSet());

        // Approval ids are taken from every row. Collecting them into a set removes duplicates, so
        // an approval shared by several rows is loaded and queried once.
        Set<Object> proAppIdSet = rowData.stream()
                .map(dyn -> dyn.get("rbillname_id"))
                .collect(Collectors.toSet());

        // With no rows nothing is loaded and no row is touched. An empty project set with
        // non-empty rows is still possible, and of the lookups only the budget lookup checks for
        // that before querying.
        if (!rowData.isEmpty()) {

            String selectFields = String.join(",",
                    "probudgetctrl", "outamount", "inamount",
                    "proproposal", "proproposal.proinvestbudappamt",
                    "bugproname", "pro");
            long startTime = System.currentTimeMillis();
            // Approvals are loaded before any future starts. Both maps derived from them are read
            // in the row loop, for project rows and non-project rows alike.
            DynamicObject[] proAppObjs = BusinessDataServiceHelper.load("pmas_pro_approval",
                    selectFields,
                    new QFilter[]{new QFilter("id", "in", proAppIdSet)});
            logger.info("----search projectApproval DynamicObject time {}---", System.currentTimeMillis() - startTime);
            // proAppIdToProposalMap {proAppId, proposalamount}
            Map<Object, BigDecimal> proAppIdToProposalMap = Arrays.stream(proAppObjs)
                    .filter(obj -> obj.getDynamicObject("proproposal") != null)
                    .collect(Collectors.toMap(obj -> obj.get("id"),
                            obj -> obj.getBigDecimal("proproposal.proinvestbudappamt")));
            // proAppIdToAppObjMap {proAppId, proAppObj}
            Map<Object, List<DynamicObject>> proAppIdToAppObjMap = Arrays.stream(proAppObjs)
                    .collect(Collectors.groupingBy(obj -> obj.get("id")));

            // The budget lookup returns at most two keys. "IN" holds budgets whose sourcetype
            // equals the IN value, and "OUT" holds every other budget, each map keyed by project
            // id. A key is left out when its side is empty, and the caller defaults both to empty
            // maps.
            CompletableFuture<Map<String, Map<Object, List<DynamicObject>>>> proToBudgetFuture = CompletableFuture.supplyAsync(() -> {
                Map<String, Map<Object, List<DynamicObject>>> proToBudgetMap = new HashMap<>();
                // No projects means no budget query at all, and the caller then falls back to the
                // approval amounts.
                if (proIdSet.size() == 0) {
                    return proToBudgetMap;
                }
                QFilter filter = null;
                // The budget query is scoped by the org chosen in the report filter, not by
                // project. The project restriction is applied in memory afterwards.
                FilterInfo filterInfo = queryParam.getFilter();
                List<FilterItemInfo> filterItemInfoList = filterInfo.getFilterItems();

                for (final FilterItemInfo item : filterItemInfoList) {
                    String propName = item.getPropName();
                    Object value = item.getValue();
                    // A single org arrives as a Long and a multi-select arrives as a List. If
                    // several "org.id" items match, the last one wins. With no match the filter
                    // stays null and no budgets are returned.
                    if ("org.id".equals(propName) && value instanceof Long) {
                        filter = new QFilter("org", "=", value);
                    } else if ("org.id".equals(propName) && value instanceof List) {
                        filter = new QFilter("org", "in", value);
                    }
                }
                if (filter == null) {
                    return proToBudgetMap;
                }
                long beforeTime = System.currentTimeMillis();
                String selectBudgetFields = String.join(",",
                        "totalamount", "sourcetype", "project", "isvalid");
                // Ordered by audit date, newest first, so each per-project list starts with the
                // latest audited budget. The sums below do not depend on that order.
                DynamicObjectCollection budgets = QueryServiceHelper.query(this.getClass().getName(),
                        "pmas_budget", selectBudgetFields, filter.toArray(), "auditdate desc");
                logger.info("----search budget DynamicObject time {}---", System.currentTimeMillis() - beforeTime);

                beforeTime = System.currentTimeMillis();
                // Keeps only budgets of projects in this batch that have isvalid set. Budgets of
                // the same org that belong to other projects are dropped here.
                List<DynamicObject> budgetLists = budgets.stream()
                        .filter(o -> proIdSet.contains(o.get("project"))
                                && o.getBoolean("isvalid")
                        ).collect(Collectors.toList());
                logger.info("----for budget DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                Map<Object, List<DynamicObject>> proToOutBudgetMap = new HashMap<>();
                Map<Object, List<DynamicObject>> proToInBudgetMap = new HashMap<>();

                for (final DynamicObject budget : budgetLists) {
                    Object project = budget.get("project");
                    String sourceType = budget.getString("sourcetype");
                    // Only an exact match with the IN value goes to the income side. OUT and TOTAL
                    // budgets both land in the out map, and the row loop later picks one of the
                    // two by the approval's control type.
                    if (StringUtils.equals(BudgetSourceTypeEnum.IN.getValue(), sourceType)) {

                        // Each list is created on the first budget of a project. The later put
                        // stores the same list object again, so lists are never replaced.
                        List<DynamicObject> inBudgetList = proToInBudgetMap.get(project);
                        if (inBudgetList == null) {
                            inBudgetList = new ArrayList<>();
                        }
                        inBudgetList.add(budget);
                        proToInBudgetMap.put(project, inBudgetList);

                    } else {

                        List<DynamicObject> outBudgetList = proToOutBudgetMap.get(project);
                        if (outBudgetList == null) {
                            outBudgetList = new ArrayList<>();
                        }
                        outBudgetList.add(budget);
                        proToOutBudgetMap.put(project, outBudgetList);

                    }
                }
                if (!proToOutBudgetMap.isEmpty()) {
                    proToBudgetMap.put("OUT", proToOutBudgetMap);
                }
                if (!proToInBudgetMap.isEmpty()) {
                    proToBudgetMap.put("IN", proToInBudgetMap);
                }
                return proToBudgetMap;
            }, PmgtThreadPools.PROJECT_REPORT_POOL::execute);

            // For each project in the batch, takes the highest numeric warnlevel among its enabled
            // warnings. For example, levels "1" and "3" give "3", and a project with none gets
            // "0".
            CompletableFuture<Map<Object, String>> proIdToWarnLevelFuture = CompletableFuture.supplyAsync(() -> {
                QFilter projectFilter = new QFilter("project", "in", proIdSet);
                QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
                long beforeTime = System.currentTimeMillis();
                DynamicObject[] warnMessageObjs = BusinessDataServiceHelper.load("pmbs_warnmessage", "project,warnlevel"
                        , new QFilter[]{projectFilter, enableFilter});
                logger.info("----search WarnMessage DynamicObject time {}---", System.currentTimeMillis() - beforeTime);

                Map<Object, List<DynamicObject>> projectToWarnMap = Arrays.stream(warnMessageObjs).collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue()));
                //项目id，所有预警中最大的预警等级
                Map<Object, String> projectToWarnLevelMap = new HashMap<>(projectToWarnMap.size());
                // Iterates proIdSet rather than the warning map, so every project of the batch
                // receives a level, including projects that have no warning at all.
                for (Object proId : proIdSet) {
                    List<DynamicObject> warnValueList = projectToWarnMap.get(proId);
                    if (warnValueList == null || warnValueList.isEmpty()) {
                        projectToWarnLevelMap.put(proId, COLOR_GREEN);
                        continue;
                    }
                    int maxLevel = Integer.parseInt(COLOR_GREEN);
                    for (DynamicObject warnObj : warnValueList) {
                        String warnlevel = warnObj.getString("warnlevel");
                        // warnlevel is parsed as an int. A non-numeric value throws
                        // NumberFormatException, which fails this future and reaches the caller as
                        // an ExecutionException at get().
                        int curLevel = Integer.parseInt(warnlevel);
                        if (curLevel > maxLevel) {
                            maxLevel = curLevel;
                        }
                    }
                    projectToWarnLevelMap.put(proId, String.valueOf(maxLevel));
                }
                return projectToWarnLevelMap;
            }, PmgtThreadPools.PROJECT_REPORT_POOL::execute);

            // Loads the current-team entries of the batch's projects whose role equals one
            // perm_role record, and groups them by project. The row loop then takes the first
            // entry's member and telno.
            CompletableFuture<Map<Object, List<DynamicObject>>> proIdToNowTeamFuture = CompletableFuture.supplyAsync(() -> {
                long beforeTime = System.currentTimeMillis();
                // The role record is fetched from the cache by a fixed id, and its primary key
                // becomes the role filter.
                DynamicObject proLeaderRoleObj = BusinessDataServiceHelper.loadSingleFromCache("117VXH+9X6P2",
                        "perm_role");
                QFilter proFilter = new QFilter("project", "in", proIdSet);
                QFilter roleFilter = new QFilter("role", "=", proLeaderRoleObj.getPkValue());
                DynamicObject[] nowTeamObjs = BusinessDataServiceHelper.load("pmas_nowteam", "member,telno,project"
                        , new QFilter[]{proFilter, roleFilter});
                logger.info("----search NowTeam DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                return Arrays.stream(nowTeamObjs)
                        .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue()));
            }, PmgtThreadPools.PROJECT_REPORT_POOL::execute);

            // Keyed by approval, not by project, so rows without a project still get a stage. Only
            // statuses with statuspercent above zero are kept. Sorting by stage serial, highest
            // first, puts the most advanced started stage at index 0, which the row loop takes.
            CompletableFuture<Map<Object, List<DynamicObject>>> stageStatusFuture = CompletableFuture.supplyAsync(() -> {
                long beforeTime = System.currentTimeMillis();
                QFilter proAppFilter = new QFilter("proapproval", "in", proAppIdSet);
                QFilter statusPercentFilter = new QFilter("statuspercent", ">", 0);
                DynamicObject[] stageStatusObjs = BusinessDataServiceHelper.load("pmas_prostatus", "projectstage,project,proapproval"
                        , new QFilter[]{proAppFilter, statusPercentFilter}, "projectstage.serial desc");
                logger.info("----search ProStatus DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                return Arrays.stream(stageStatusObjs)
                        .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("proapproval").getPkValue()));
            }, PmgtThreadPools.PROJECT_REPORT_POOL::execute);

            // Status numbers to exclude, taken from three ContractStatusEnum values. The contract
            // lookup keeps only contracts whose status number is not in this set, and
            // getContStatusIdSet applies the same rule by id.
            Set<String> contStatusNumSet = new HashSet<>(3);
            contStatusNumSet.add(ContractStatusEnum.INDRAFT.getValue());
            contStatusNumSet.add(ContractStatusEnum.INAUDIT.getValue());
            contStatusNumSet.add(ContractStatusEnum.APPROVED.getValue());

            // Contracts of the batch's projects whose bill status is CHECKED and whose status
            // number is outside the excluded set, grouped by project. They are split by
            // paydirection after the wait.
            CompletableFuture<Map<Object, List<DynamicObject>>> contractFuture = CompletableFuture.supplyAsync(() -> {
                long beforeTime = System.currentTimeMillis();
                QFilter contractQFilter = new QFilter("project", "in", proIdSet);
                contractQFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
                contractQFilter.and("contractstatus.number", "not in", contStatusNumSet);
                DynamicObject[] contracts = BusinessDataServiceHelper.load(
                        "pmct_contracttpl",
                        "paydirection,totaloftaxamount,stdcurrency,project,totalrealoftaxamount",
                        new QFilter[]{contractQFilter});
                logger.info("----search Contract DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                return Arrays.stream(contracts)
                        .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue()));
            }, PmgtThreadPools.PROJECT_REPORT_POOL::execute);

            // Returns entry rows, not bills. Entries with no contpro are dropped, and the rest are
            // grouped by their own contpro, so a bill spread over two projects counts toward each.
            // Entries of projects outside the batch create keys that the row loop never reads.
            CompletableFuture<Map<Object, List<DynamicObject>>> incomeApplyFuture = CompletableFuture.supplyAsync(() -> {
                long beforeTime = System.currentTimeMillis();
                QFilter entryProFilter = new QFilter("entryentity.contpro", "in", proIdSet);
                QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                DynamicObject[] incomeApplys = BusinessDataServiceHelper.load("pmct_incomeapply"
                        , "entryentity,applyoftaxamount,contpro,entryentity.entrycontract,entryentity.entryrecamount"
                        , new QFilter[]{billStatusFilter, entryProFilter});
                logger.info("----search IncomeApply DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                return Arrays.stream(incomeApplys)
                        .map(it -> it.getDynamicObjectCollection("entryentity"))
                        .flatMap(Collection::stream)
                        .filter(entry -> entry.getDynamicObject("contpro") != null)
                        .collect(Collectors.groupingBy(entry -> entry.getDynamicObject("contpro").getPkValue()));
            }, PmgtThreadPools.PROJECT_REPORT_POOL::execute);

            // Checked settlements of the batch's projects. contract.paydirection is loaded with
            // them so they can be split into income and cost settlements after the wait.
            CompletableFuture<Map<Object, List<DynamicObject>>> contractSettleFuture = CompletableFuture.supplyAsync(() -> {
                long beforeTime = System.currentTimeMillis();
                QFilter proFilter = new QFilter("project", "in", proIdSet);
                QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                DynamicObject[] settleConts = BusinessDataServiceHelper.load(
                        "pmct_contract_settle_tpl",
                        "settleoftaxamount,project,contract,contract.paydirection",
                        new QFilter[]{billStatusFilter, proFilter});
                logger.info("----search ContractSettle DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                return Arrays.stream(settleConts)
                        .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue()));
            }, PmgtThreadPools.PROJECT_REPORT_POOL::execute);

            // Same flattening as the income lookup: checked payment applications are reduced to
            // entries grouped by contpro. Each entry carries thispayableamount for payapplyamt and
            // entrypaidamount for payregistamt.
            CompletableFuture<Map<Object, List<DynamicObject>>> payApplyFuture = CompletableFuture.supplyAsync(() -> {
                long beforeTime = System.currentTimeMillis();
                QFilter entryProFilter = new QFilter("entryentity.contpro", "in", proIdSet);
                QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                DynamicObject[] payApplies = BusinessDataServiceHelper.load(
                        "pmct_paymentapply",
                        "entryentity,entrycontract,contpro,entryentity.thispayableamount,entryentity.entrypaidamount",
                        new QFilter[]{billStatusFilter, entryProFilter});
                logger.info("----search PaymentApply DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                return Arrays.stream(payApplies)
                        .map(it -> it.getDynamicObjectCollection("entryentity"))
                        .flatMap(Collection::stream)
                        .filter(entry -> entry.getDynamicObject("contpro") != null)
                        .collect(Collectors.groupingBy(entry -> entry.getDynamicObject("contpro").getPkValue()));
            }, PmgtThreadPools.PROJECT_REPORT_POOL::execute);

            // Header-level single payment applications grouped by project. Their curpaytotal is
            // added on top of the entry-level payable amounts when payapplyamt is computed.
            CompletableFuture<Map<Object, List<DynamicObject>>> singlePayApplyFuture = CompletableFuture.supplyAsync(() -> {
                long beforeTime = System.currentTimeMillis();
                QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                QFilter proFilter = new QFilter("project", "in", proIdSet);
                DynamicObject[] singlePayApplys = BusinessDataServiceHelper.load(
                        "pmct_applymentpay",
                        "curpaytotal,project",
                        new QFilter[]{billStatusFilter, proFilter});
                logger.info("----search ApplymentPay DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                return Arrays.stream(singlePayApplys)
                        .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue()));
            }, PmgtThreadPools.PROJECT_REPORT_POOL::execute);

            // Cost splits with enablemultipro equal to NO. The whole totalcostamt of such a bill
            // belongs to its header project.
            CompletableFuture<Map<Object, List<DynamicObject>>> proCostSplitFuture = CompletableFuture.supplyAsync(() -> {
                long beforeTime = System.currentTimeMillis();
                QFilter proFilter = new QFilter("project", "in", proIdSet);
                QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                QFilter enableMultiProFilter = new QFilter("enablemultipro", "=", DefaultEnum.NO.getValue());
                DynamicObject[] proCostSplits = BusinessDataServiceHelper.load(
                        "pmco_procostsplit",
                        "totalcostamt,project",
                        new QFilter[]{billStatusFilter, proFilter, enableMultiProFilter}
                );
                logger.info("----search ProCostSplitNoMultiPro DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                return Arrays.stream(proCostSplits)
                        .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue()));
            }, PmgtThreadPools.PROJECT_REPORT_POOL::execute);

            // Cost splits with enablemultipro equal to YES contribute per entry: costamt is
            // grouped by entryproject. The two enablemultipro filters exclude each other, so no
            // bill is counted in both lookups.
            CompletableFuture<Map<Object, List<DynamicObject>>> proCostSplitEntryFuture = CompletableFuture.supplyAsync(() -> {
                long beforeTime = System.currentTimeMillis();
                QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                QFilter enableMultiProFilter = new QFilter("enablemultipro", "=", DefaultEnum.YES.getValue());
                QFilter proCostQFilter = new QFilter("procostsplitentry.entryproject", "in", proIdSet);
                DynamicObject[] proCostSplitEntrys = BusinessDataServiceHelper.load(
                        "pmco_procostsplit",
                        "procostsplitentry, procostsplitentry.entryproject, procostsplitentry.costamt",
                        new QFilter[]{billStatusFilter, proCostQFilter, enableMultiProFilter});
                logger.info("----search ProCostSplitMultiPro DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                return Arrays.stream(proCostSplitEntrys)
                        .map(it -> it.getDynamicObjectCollection("procostsplitentry"))
                        .flatMap(Collection::stream)
                        .filter(entry -> entry.getDynamicObject("entryproject") != null)
                        .collect(Collectors.groupingBy(entry -> entry.getDynamicObject("entryproject").getPkValue()));
            }, PmgtThreadPools.PROJECT_REPORT_POOL::execute);

            // Top-level project budgets only (parent equal to 0) with the OUT source type. Their
            // remainamt is summed per project into outbudgetremain.
            CompletableFuture<Map<Object, List<DynamicObject>>> outBudgetRemainAmtFuture = CompletableFuture.supplyAsync(() -> {
                long beforeTime = System.currentTimeMillis();
                QFilter sourceFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                QFilter parentFilter = new QFilter("parent", "=", 0L);
                QFilter proFilter = new QFilter("project", "in", proIdSet);
                DynamicObject[] projectBudgets = BusinessDataServiceHelper.load(
                        "pmas_projectbudget",
                        String.join(",", "project", "remainamt"),
                        new QFilter[]{sourceFilter, parentFilter, proFilter});
                logger.info("----search ProjectBudget DynamicObject time {}---", System.currentTimeMillis() - beforeTime);
                return Arrays.stream(projectBudgets)
                        .collect(Collectors.groupingBy(obj -> obj.getDynamicObject("project").getPkValue()));
            }, PmgtThreadPools.PROJECT_REPORT_POOL::execute);


            // The maps are declared outside the try so the finally block can replace any map that
            // was never assigned with an empty one.
            Map<Object, String> proIdToWarnLevelMap = null;
            Map<Object, List<DynamicObject>> proIdToNowTeamMap = null;
            Map<Object, List<DynamicObject>> proAppIdToStageMap = null;
            Map<Object, List<DynamicObject>> contractMap = null;
            Map<Object, List<DynamicObject>> proToIncomeApplyMap = null;
            Map<Object, List<DynamicObject>> proToContractSettleMap = null;
            Map<Object, List<DynamicObject>> proToPayApplyMap = null;
            Map<Object, List<DynamicObject>> proToSinglePayApplyMap = null;
            Map<Object, List<DynamicObject>> proToCostSplitMap = null;
            Map<Object, List<DynamicObject>> proToCostSplitEntryMap = null;
            Map<Object, List<DynamicObject>> proBudgetMap = null;
            Map<String, Map<Object, List<DynamicObject>>> proToBudgetMap = null;
            try {
                // The futures are awaited in this order. If one fails, maps already read keep
                // their data, while this one and every later map stay null and become empty. The
                // rows are then filled from whatever was obtained.
                proIdToNowTeamMap = proIdToNowTeamFuture.get();
                proAppIdToStageMap = stageStatusFuture.get();
                contractMap = contractFuture.get();
                proToIncomeApplyMap = incomeApplyFuture.get();
                proToContractSettleMap = contractSettleFuture.get();
                proToPayApplyMap = payApplyFuture.get();
                proToSinglePayApplyMap = singlePayApplyFuture.get();
                proToCostSplitMap = proCostSplitFuture.get();
                proToCostSplitEntryMap = proCostSplitEntryFuture.get();

                proIdToWarnLevelMap = proIdToWarnLevelFuture.get();
                proBudgetMap = outBudgetRemainAmtFuture.get();
                proToBudgetMap = proToBudgetFuture.get();
            } catch (InterruptedException e) {
                // After an interruption the error is logged and a message is shown, but processing
                // continues with the data gathered so far.
                logger.error("ProjectBookReportFormTplPlugin.InterruptedException", e);
                this.getView().showMessage(ResManager.loadKDStringExt(
                        "查询数据时中断，请联系管理员查看日志报错信息。",
                        "ProjectBookReportFormTplPlugin_4", "pmgt-pmbs-report"));

            } catch (ExecutionException e) {
                // The failure of any single lookup ends up here. The user sees one generic
                // message, and the full cause is only in the log.
                logger.error("ProjectBookReportFormTplPlugin.getMapError-ExecutionException", e);
                this.getView().showMessage(ResManager.loadKDStringExt(
                        "获取数据时报异常，请联系管理员查看日志报错信息。",
                        "ProjectBookReportFormTplPlugin_5", "pmgt-pmbs-report"));

            } finally {
                // From here on every map is non-null, so the code below needs no null checks on
                // the maps themselves, only on their per-key values.
                proIdToWarnLevelMap = proIdToWarnLevelMap == null ? new HashMap<>(0) : proIdToWarnLevelMap;
                proIdToNowTeamMap = proIdToNowTeamMap == null ? new HashMap<>(0) : proIdToNowTeamMap;
                proAppIdToStageMap = proAppIdToStageMap == null ? new HashMap<>(0) : proAppIdToStageMap;
                contractMap = contractMap == null ? new HashMap<>(0) : contractMap;
                proToIncomeApplyMap = proToIncomeApplyMap == null ? new HashMap<>(0) : proToIncomeApplyMap;
                proToContractSettleMap = proToContractSettleMap == null ? new HashMap<>(0) : proToContractSettleMap;
                proToPayApplyMap = proToPayApplyMap == null ? new HashMap<>(0) : proToPayApplyMap;
                proToSinglePayApplyMap = proToSinglePayApplyMap == null ? new HashMap<>(0) : proToSinglePayApplyMap;
                proToCostSplitMap = proToCostSplitMap == null ? new HashMap<>(0) : proToCostSplitMap;
                proToCostSplitEntryMap = proToCostSplitEntryMap == null ? new HashMap<>(0) : proToCostSplitEntryMap;
                proBudgetMap = proBudgetMap == null ? new HashMap<>(0) : proBudgetMap;
                proToBudgetMap = proToBudgetMap == null ? new HashMap<>(0) : proToBudgetMap;
            }

            // 项目的预算 {proId, List<budgetObj>}
            Map<Object, List<DynamicObject>> proToOutBudgetMap = new HashMap<>();
            Map<Object, List<DynamicObject>> proToInBudgetMap = new HashMap<>();
            // When the budget lookup was skipped or failed, both sides stay empty and every row
            // falls back to the approval's outamount and inamount.
            if (proToBudgetMap.get("OUT") != null) {
                proToOutBudgetMap = proToBudgetMap.get("OUT");
            }
            if (proToBudgetMap.get("IN") != null) {
                proToInBudgetMap = proToBudgetMap.get("IN");
            }

            // 项目的结算合同 {proId, List<contractObj>}
            Map<Object, List<DynamicObject>> proToOutSettleMap = new HashMap<>();
            Map<Object, List<DynamicObject>> proToInSettleMap = new HashMap<>();
            // Splits each project's settlements by the pay direction of the settled contract. A
            // settlement whose direction is neither OUT nor IN ends up in neither map.
            if (!proToContractSettleMap.isEmpty()) {
                Set<Map.Entry<Object, List<DynamicObject>>> contractSettleMapEntrySet
                        = proToContractSettleMap.entrySet();
                for (final Map.Entry<Object, List<DynamicObject>> contractSettleMapEntry
                        : contractSettleMapEntrySet) {
                    Object projectId = contractSettleMapEntry.getKey();
                    List<DynamicObject> settles = contractSettleMapEntry.getValue();
                    List<DynamicObject> outSettles = settles.stream()
                            .filter(o -> StringUtils.equals(o.getString(
                                    "contract.paydirection"), PayDirectionEnum.OUT.getValue()))
                            .collect(Collectors.toList());
                    // Lists are created only when a direction has matches, so a project missing
                    // from a map simply has no settlement on that side.
                    if (outSettles.size() > 0) {
                        List<DynamicObject> outSettleList = proToOutSettleMap.get(projectId);
                        if (outSettleList == null) {
                            outSettleList = new ArrayList<>();
                        }
                        outSettleList.addAll(outSettles);
                        proToOutSettleMap.put(projectId, outSettleList);
                    }
                    List<DynamicObject> inSettles = settles.stream()
                            .filter(o -> StringUtils.equals(o.getString(
                                    "contract.paydirection"), PayDirectionEnum.IN.getValue()))
                            .collect(Collectors.toList());
                    if (inSettles.size() > 0) {
                        List<DynamicObject> inSettleList = proToInSettleMap.get(projectId);
                        if (inSettleList == null) {
                            inSettleList = new ArrayList<>();
                        }
                        inSettleList.addAll(inSettles);
                        proToInSettleMap.put(projectId, inSettleList);
                    }
                }
            }
            // 项目的合同 {proId, List<contractObj>}
            Map<Object, List<DynamicObject>> proToOutContMap = new HashMap<>();
            Map<Object, List<DynamicObject>> proToInContMap = new HashMap<>();
            // Same split for contracts, but using the contract's own paydirection header field
            // instead of a path through a settled contract.
            if (!contractMap.isEmpty()) {
                Set<Map.Entry<Object, List<DynamicObject>>> contractMapEntrySet
                        = contractMap.entrySet();
                for (final Map.Entry<Object, List<DynamicObject>> contractMapEntry
                        : contractMapEntrySet) {
                    Object projectId = contractMapEntry.getKey();
                    List<DynamicObject> contracts = contractMapEntry.getValue();
                    List<DynamicObject> outContracts = contracts.stream()
                            .filter(o -> StringUtils.equals(o.getString(
                                    "paydirection"), PayDirectionEnum.OUT.getValue()))
                            .collect(Collectors.toList());
                    if (outContracts.size() > 0) {
                        List<DynamicObject> outContractList = proToOutContMap.get(projectId);
                        if (outContractList == null) {
                            outContractList = new ArrayList<>();
                        }
                        outContractList.addAll(outContracts);
                        proToOutContMap.put(projectId, outContractList);
                    }
                    List<DynamicObject> inContracts = contracts.stream()
                            .filter(o -> StringUtils.equals(o.getString("paydirection"),
                                    PayDirectionEnum.IN.getValue()))
                            .collect(Collectors.toList());
                    if (inContracts.size() > 0) {
                        List<DynamicObject> inContractList = proToInContMap.get(projectId);
                        if (inContractList == null) {
                            inContractList = new ArrayList<>();
                        }
                        inContractList.addAll(inContracts);
                        proToInContMap.put(projectId, inContractList);
                    }
                }
            }
            startTime = System.currentTimeMillis();
            // Each row object is updated in place. Values keyed by approval are looked up with
            // proAppPkValue, and values keyed by project with proPkValue.
            for (final DynamicObject dyn : rowData) {

                DynamicObject proApp = dyn.getDynamicObject("rbillname");
                Object proAppPkValue = proApp.getPkValue();
                DynamicObject pro = dyn.getDynamicObject("rpro");

                if (pro != null) {
                    Object proPkValue = pro.getPkValue();
                    // Every project of the batch has an entry in the warning map. The row gets
                    // null only when the warning lookup failed and the map was replaced with an
                    // empty one.
                    dyn.set("warnlevel", proIdToWarnLevelMap.get(proPkValue));
                    // 项目阶段
                    List<DynamicObject> curStageStatusList = proAppIdToStageMap.get(proAppPkValue);
                    if (curStageStatusList != null && !curStageStatusList.isEmpty()) {
                        // Index 0 is the status with the highest stage serial, because the stage
                        // query sorted by serial in descending order.
                        dyn.set("projectstage", curStageStatusList.get(0).get("projectstage"));
                    }
                    // 投资立项金额
                    dyn.set("proposalamount", proAppIdToProposalMap.get(proAppPkValue));

                    // 支出预算
                    List<DynamicObject> proAppObjList = proAppIdToAppObjMap.get(proAppPkValue);
                    if (proAppObjList != null && !proAppObjList.isEmpty()) {
                        DynamicObject proAppObj = proAppObjList.get(0);
                        // 优先取新总账中的预算
                        List<DynamicObject> outBudgets = proToOutBudgetMap.get(proPkValue);
                        BigDecimal outBudgetAmt;
                        // Ledger budgets win over approval amounts. For example, with OUT budgets
                        // of 100 and 40 and a TOTAL budget of 300, a SUMYEARBUDGET control gives
                        // 140 and any other control gives 300. With no non-income budgets,
                        // outamount of the approval is used.
                        if (outBudgets != null && !outBudgets.isEmpty()) {
                            String proBudgetCtrl = proAppObj.getString("probudgetctrl");
                            // 只有SUMYEARBUDGET 是分年度预算
                            String sourceType = StringUtils.equals(proBudgetCtrl, ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue())
                                    ? BudgetSourceTypeEnum.OUT.getValue() : BudgetSourceTypeEnum.TOTAL.getValue();
                            outBudgetAmt = outBudgets.stream()
                                    .filter(it -> StringUtils.equals(it.get("sourcetype").toString(), sourceType))
                                    .map(it -> it.getBigDecimal("totalamount"))
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                        } else {
                            outBudgetAmt = proAppObj.getBigDecimal("outamount");
                        }

                        dyn.set("outbudgetamount", outBudgetAmt);
                        // 收入预算
                        List<DynamicObject> inBudgets = proToInBudgetMap.get(proPkValue);
                        // All income budgets are summed regardless of sourcetype detail, for
                        // example 80 + 70 = 150. Only when there are none is the approval's
                        // inamount used.
                        BigDecimal inBudgetAmt = BigDecimal.ZERO;
                        if (inBudgets != null && !inBudgets.isEmpty()) {
                            for (final DynamicObject inBudget : inBudgets) {
                                inBudgetAmt = inBudgetAmt.add(inBudget.getBigDecimal("totalamount"));
                            }
                        } else {
                            // 收入预算
                            inBudgetAmt = proAppObj.getBigDecimal("inamount");
                        }
                        dyn.set("inbudgetamount", inBudgetAmt);
                        // 预期收益
                        BigDecimal expIncomeAmount = inBudgetAmt.subtract(outBudgetAmt);
                        dyn.set("expincomeamount", expIncomeAmount);
                        // 盈利率
                        if (outBudgetAmt != null && outBudgetAmt.compareTo(BigDecimal.ZERO) != 0) {
                            dyn.set("profitrate", expIncomeAmount.divide(outBudgetAmt, 10, BigDecimal.ROUND_HALF_UP)
                                    .multiply(BigDecimal.valueOf(100)));
                        }
                    }
                    // 成本合同
                    List<DynamicObject> outContractList = proToOutContMap.get(proPkValue);
                    // Sums the tax-inclusive totals of the cost contracts. When the project has
                    // none, outcontamount is not written, unlike payapplyamt and costamount.
                    if (outContractList != null && !outContractList.isEmpty()) {
                        BigDecimal outContAmount = outContractList.stream()
                                .map(it -> it.getBigDecimal("totaloftaxamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("outcontamount", outContAmount);
                    }
                    // 收入合同
                    List<DynamicObject> inContractList = proToInContMap.get(proPkValue);

                    if (inContractList != null && !inContractList.isEmpty()) {
                        BigDecimal totalOfTaxAmount = inContractList.stream()
                                .map(it -> it.getBigDecimal("totaloftaxamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("incontamount", totalOfTaxAmount);
                    }
                    // 收入合同结算金额
                    List<DynamicObject> inSettleList = proToInSettleMap.get(proPkValue);
                    // Sums settleoftaxamount over the settlements of income contracts only. Cost
                    // settlements are summed separately further down.
                    if (inSettleList != null && !inSettleList.isEmpty()) {
                        BigDecimal settleOfTaxAmount = inSettleList.stream()
                                .map(it -> it.getBigDecimal("settleoftaxamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("incontsettleamt", settleOfTaxAmount);
                    }

                    // 收入确认金额
                    List<DynamicObject> incomeApplyList = proToIncomeApplyMap.get(proPkValue);
                    // Both income figures come from the same application entries: applyoftaxamount
                    // gives the confirmed amount and entryrecamount gives the registered amount.
                    // For example, entries with 30/20 and 50/40 give 80 and 60.
                    if (incomeApplyList != null && !incomeApplyList.isEmpty()) {
                        BigDecimal applyOfTaxAmount = incomeApplyList.stream()
                                .map(it -> it.getBigDecimal("applyoftaxamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("incomeapplyamt", applyOfTaxAmount);
                    }
                    // 收入登记金额
                    if (incomeApplyList != null && !incomeApplyList.isEmpty()) {
                        BigDecimal incomeApplyPayAmount = incomeApplyList.stream()
                                .map(it -> it.getBigDecimal("entryrecamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("incomeregistamt", incomeApplyPayAmount);
                    }

                    // 成本合同结算金额
                    List<DynamicObject> outSettleList = proToOutSettleMap.get(proPkValue);
                    // Sums settleoftaxamount over the settlements of cost contracts, mirroring the
                    // income side above.
                    if (outSettleList != null && !outSettleList.isEmpty()) {
                        BigDecimal settleOfTaxAmount = outSettleList.stream()
                                .map(it -> it.getBigDecimal("settleoftaxamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("outcontsettleamt", settleOfTaxAmount);
                    }
                    // 成本付款申请金额
                    BigDecimal applyoftaxamount = BigDecimal.ZERO;
                    List<DynamicObject> payApplyList = proToPayApplyMap.get(proPkValue);
                    if (payApplyList != null && !payApplyList.isEmpty()) {
                        applyoftaxamount = applyoftaxamount.add(payApplyList.stream()
                                .map(it -> it.getBigDecimal("thispayableamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add));
                    }
                    // 加上单次付款申请
                    List<DynamicObject> singlePayApplyList = proToSinglePayApplyMap.get(proPkValue);
                    // Single payment applications are added on top. For example, 200 payable from
                    // application entries plus 50 in curpaytotal gives 250.
                    if (singlePayApplyList != null && !singlePayApplyList.isEmpty()) {
                        applyoftaxamount = applyoftaxamount.add(singlePayApplyList.stream()
                                .map(it -> it.getBigDecimal("curpaytotal"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add));
                    }
                    dyn.set("payapplyamt", applyoftaxamount);

                    // 成本付款登记金额
                    if (payApplyList != null && !payApplyList.isEmpty()) {
                        BigDecimal paymentOfTaxAmount = payApplyList.stream()
                                .map(it -> it.getBigDecimal("entrypaidamount"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("payregistamt", paymentOfTaxAmount);
                    }

                    // 成本归集金额
                    BigDecimal totalCostAmt = BigDecimal.ZERO;
                    List<DynamicObject> proCostSplitList = proToCostSplitMap.get(proPkValue);
                    if (proCostSplitList != null && !proCostSplitList.isEmpty()) {
                        totalCostAmt = totalCostAmt.add(proCostSplitList.stream()
                                .map(it -> it.getBigDecimal("totalcostamt"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add));
                    }
                    List<DynamicObject> proCostSplitEntryList = proToCostSplitEntryMap.get(proPkValue);
                    if (proCostSplitEntryList != null && !proCostSplitEntryList.isEmpty()) {
                        totalCostAmt = totalCostAmt.add(proCostSplitEntryList.stream()
                                .map(it -> it.getBigDecimal("costamt"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add));
                    }
                    dyn.set("costamount", totalCostAmt);

                    // 成本预算余额
                    List<DynamicObject> proBudgetList = proBudgetMap.get(proPkValue);
                    // Sums remainamt over the project's top-level OUT budgets. When there are
                    // none, outbudgetremain is left unset.
                    if (proBudgetList != null && !proBudgetList.isEmpty()) {
                        BigDecimal outBudgetRemainAmt = proBudgetList.stream()
                                .map(it -> it.getBigDecimal("remainamt"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                        dyn.set("outbudgetremain", outBudgetRemainAmt);
                    }
                    // 项目经理及联系方式
                    List<DynamicObject> nowTeamList = proIdToNowTeamMap.get(proPkValue);

                    // The team query has no sort order, so when several members match, the one
                    // shown follows the order in which the records were loaded.
                    if (nowTeamList != null && !nowTeamList.isEmpty()) {
                        DynamicObject nowTeamObj = nowTeamList.get(0);
                        dyn.set("proleader", nowTeamObj.getDynamicObject("member"));
                        dyn.set("leaderconttype", nowTeamObj.getString("telno"));
                    }
                } else {
                    // 项目阶段
                    List<DynamicObject> curStageStatusList = proAppIdToStageMap.get(proAppPkValue);
                    if (curStageStatusList != null && !curStageStatusList.isEmpty()) {
                        dyn.set("projectstage", curStageStatusList.get(0).get("projectstage"));
                    }

                    // 支出预算
                    List<DynamicObject> proAppObjList = proAppIdToAppObjMap.get(proAppPkValue);

                    if (proAppObjList != null && !proAppObjList.isEmpty()) {
                        DynamicObject proAppObj = proAppObjList.get(0);
                        BigDecimal outBudgetAmt = proAppObj.getBigDecimal("outamount");
                        dyn.set("outbudgetamount", outBudgetAmt);
                        // 收入预算
                        BigDecimal inBudgetAmt = proAppObj.getBigDecimal("inamount");
                        dyn.set("inbudgetamount", inBudgetAmt);
                        // 预期收益
                        BigDecimal expIncomeAmount = inBudgetAmt.subtract(outBudgetAmt);
                        dyn.set("expincomeamount", expIncomeAmount);
                        // 盈利率
                        if (outBudgetAmt != null && outBudgetAmt.compareTo(BigDecimal.ZERO) != 0) {
                            dyn.set("profitrate", expIncomeAmount.divide(outBudgetAmt, 10, BigDecimal.ROUND_HALF_UP)
                                    .multiply(BigDecimal.valueOf(100)));
                        }
                    }
                }
            }
            // Logs the time spent in the row loop alone, separate from the lookup timings logged
            // inside each future.
            logger.info("----handle data time {}---", System.currentTimeMillis() - startTime);
        }
    }


    /**
     * Loads the clicked row's approval first, because the project-name link and two budget
     * fallbacks use it. The ebillnametxt column opens that approval's form. Every other linked
     * column needs a project on the row; it reloads the documents behind the clicked figure and
     * passes them to hyperlinkSearch.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObject entryProApp = entryRowEntity.getDynamicObject("ebillname");
        Object proAppPkValue = entryProApp.getPkValue();
        String selectProFields = String.join(",",
                "probudgetctrl", "outamount",
                "inamount", "proproposal",
                "bugproname");
        // This query runs on every click, including for columns that never read the approval.
        DynamicObject proAppObj = BusinessDataServiceHelper.loadSingle(
                "pmas_pro_approval", selectProFields,
                new QFilter[]{new QFilter("id", "=", proAppPkValue)});
        // 项目
        if (fieldName.equals("ebillnametxt")) {
            final Map<String, Object> map = new HashMap<>();
            map.put("formId", "pmas_pro_approval");
            map.put("pkId", proAppObj.getPkValue().toString());
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
            return;
        }
        DynamicObject entryPro = entryRowEntity.getDynamicObject("epro");
        // All the remaining columns are project figures, so a click on a row without a project
        // does nothing.
        if (entryPro == null) {
            return;
        }
        Object proPkValue = entryPro.getPkValue();
        switch (fieldName) {
            case "ewarnlevel":
                QFilter projectFilter = new QFilter("project", "=", proPkValue);
                QFilter enableFilter = new QFilter("enable", "=", DefaultEnum.YES.getValue());
                // An empty field list is enough here, because hyperlinkSearch needs only the
                // primary keys.
                DynamicObject[] warnMessageObjs = BusinessDataServiceHelper.load("pmbs_warnmessage", ""
                        , new QFilter[]{projectFilter, enableFilter});
                hyperlinkSearch("pmbs_warnmessage", warnMessageObjs);
                break;
            // 投资立项金额
            case "eproposalamount":
                // The proposal reference is reloaded in full from pmim_projectproposal by its key
                // and shown. A row whose approval has no proposal opens nothing.
                DynamicObject proproposal = proAppObj.getDynamicObject("proproposal");
                if (proproposal != null) {
                    proproposal = BusinessDataServiceHelper.loadSingle(proproposal.getPkValue(), "pmim_projectproposal");
                    hyperlinkSearch("pmim_projectproposal", new DynamicObject[]{proproposal});
                }
                break;
            // 收入预算
            case "einbudgetamount":
                // Lists the project's valid income budgets. When there are none, the approval is
                // listed instead, matching the row loop's fallback to inamount.
                QFilter qFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
                qFilter.and("sourcetype", "=", BudgetSourceTypeEnum.IN.getValue());
                qFilter.and("project", "=", proPkValue);
                DynamicObject[] inBudgets = BusinessDataServiceHelper.load("pmas_inbudget", "totalamount"
                        , new QFilter[]{qFilter});
                if (inBudgets != null && inBudgets.length > 0) {
                    hyperlinkSearch("pmas_inbudget", inBudgets);
                    return;
                }
                hyperlinkSearch("pmas_pro_approval", new DynamicObject[]{proAppObj});
                break;
            // 支出预算
            case "eoutbudgetamount":
                // Chooses between OUT and TOTAL by the same control-type rule as the row loop, and
                // maps the choice to the pmas_outbudget or pmas_totalbudget list.
                String proBudgetCtrl = proAppObj.getString("probudgetctrl");
                // 只有SUMYEARBUDGET 是分年度预算
                String sourceType = StringUtils.equals(proBudgetCtrl, ProBudgetCtrlEnums.CTRL_SUMYEARBUDGET.getValue())
                        ? BudgetSourceTypeEnum.OUT.getValue() : BudgetSourceTypeEnum.TOTAL.getValue();
                String formBillId = StringUtils.equals(sourceType, BudgetSourceTypeEnum.OUT.getValue()) ?
                        "pmas_outbudget" : "pmas_totalbudget";
                qFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
                qFilter.and("sourcetype", "=", sourceType);
                qFilter.and("project", "=", proPkValue);
                DynamicObject[] outBudgets = BusinessDataServiceHelper.load(formBillId,
                        "totalamount", new QFilter[]{qFilter});
                // Falls back to the approval when no valid budget of the chosen type exists, as
                // the row loop falls back to outamount.
                if (outBudgets != null && outBudgets.length > 0) {
                    hyperlinkSearch(formBillId, outBudgets);
                    return;
                }
                hyperlinkSearch("pmas_pro_approval", new DynamicObject[]{proAppObj});
                break;
            //收入合同金额
            case "eincontamount":
                // Income contracts are filtered by status id here, using the ids from
                // getContStatusIdSet. That set excludes the same three statuses the contract
                // lookup excludes by number.
                Set<Object> contStatusIdSet = getContStatusIdSet();
                qFilter = new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue());
                qFilter.and("project", "=", proPkValue);
                qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
                qFilter.and("contractstatus", "in", contStatusIdSet);
                DynamicObject[] inContracts = BusinessDataServiceHelper.load("pmct_incontract"
                        , "totaloftaxamount,stdcurrency", new QFilter[]{qFilter});
                hyperlinkSearch("pmct_incontract", inContracts);
                // 成本合同金额
                break;
            case "eoutcontamount":
                qFilter = new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue());
                qFilter.and("project", "=", proPkValue);
                qFilter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
                // The status ids are queried again for this column, since each call to
                // getContStatusIdSet runs a new load.
                contStatusIdSet = getContStatusIdSet();
                qFilter.and("contractstatus", "in", contStatusIdSet);
                DynamicObject[] outContracts = BusinessDataServiceHelper.load("pmct_outcontract"
                        , "totaloftaxamount,stdcurrency", new QFilter[]{qFilter});
                hyperlinkSearch("pmct_outcontract", outContracts);
                break;
            // Checked income-contract settlements of the project, which corresponds to the
            // incontsettleamt figure.
            case "eincontsettleamt":
                QFilter inFilter = new QFilter("paydirection", "=", PayDirectionEnum.IN.getValue());
                QFilter proFilter = new QFilter("project", "=", proPkValue);
                QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                DynamicObject[] inSettleConts = BusinessDataServiceHelper.load(
                        "pmct_incontract_settle", "settleoftaxamount",
                        new QFilter[]{inFilter, proFilter, billStatusFilter});
                hyperlinkSearch("pmct_incontract_settle", inSettleConts);
                break;
            // 收入确认金额
            case "eincomeapplyamt":
                // Opens whole income application bills that have at least one entry for the
                // project, whereas the figure sums only the matching entries.
                billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                qFilter = new QFilter("entryentity.contpro", "=", proPkValue);
                DynamicObject[] incomeApplys = BusinessDataServiceHelper.load(
                        "pmct_incomeapply",
                        "entrycontract, applyoftaxamount",
                        new QFilter[]{billStatusFilter, qFilter});
                hyperlinkSearch("pmct_incomeapply", incomeApplys);
                break;
            // 收入收款登记
            case "eincomeregistamt":
                // Receipt registrations are queried from pmct_incomeregister, a different document
                // from the income applications that feed the registered figure.
                billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                qFilter = new QFilter("entryentity.contpro", "=", proPkValue);
                DynamicObject[] incomeRegists = BusinessDataServiceHelper.load(
                        "pmct_incomeregister",
                        "entrycontract,entryentity.receiptoftaxamount",
                        new QFilter[]{billStatusFilter, qFilter});
                hyperlinkSearch("pmct_incomeregister", incomeRegists);
                break;

            case "eoutcontsettleamt":
                QFilter outFilter = new QFilter("paydirection", "=", PayDirectionEnum.OUT.getValue());
                proFilter = new QFilter("project", "=", proPkValue);
                billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                DynamicObject[] outSettleConts = BusinessDataServiceHelper.load(
                        "pmct_outcontract_settle", "settleoftaxamount",
                        new QFilter[]{outFilter, billStatusFilter, proFilter});
                hyperlinkSearch("pmct_outcontract_settle", outSettleConts);
                break;
            // 成本付款申请金额
            case "epayapplyamt":
                // The figure has two parts, so up to two list tabs open: payment applications with
                // entries for the project, and single payment applications whose header project
                // matches. An empty part opens nothing.
                billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                qFilter = new QFilter("entryentity.contpro", "=", proPkValue);
                DynamicObject[] payApplys = BusinessDataServiceHelper.load(
                        "pmct_paymentapply",
                        "entrycontract, entryentity.applyoftaxamount",
                        new QFilter[]{billStatusFilter, qFilter});
                hyperlinkSearch("pmct_paymentapply", payApplys);

                proFilter = new QFilter("project", "=", proPkValue);

                DynamicObject[] singlePayApplys = BusinessDataServiceHelper.load(
                        "pmct_applymentpay", "curpaytotal", new QFilter[]{billStatusFilter, proFilter});
                hyperlinkSearch("pmct_applymentpay", singlePayApplys);

                break;
            // 成本付款登记金额
            case "epayregistamt":
                // Payment registrations come from pmct_paymentregister, selected by entry project
                // and checked status.
                billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                qFilter = new QFilter("entryentity.contpro", "=", proPkValue);
                DynamicObject[] payRegists = BusinessDataServiceHelper.load(
                        "pmct_paymentregister",
                        "entrycontract, entryentity.thispaymentoftaxamount",
                        new QFilter[]{billStatusFilter, qFilter});
                hyperlinkSearch("pmct_paymentregister", payRegists);
                break;
            // 成本归集金额
            case "ecostamount":
                // The OR matches splits whose header project is this project as well as splits
                // with an entry for it, covering both parts of costamount.
                billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
                qFilter = new QFilter("procostsplitentry.entryproject", "=", proPkValue);
                proFilter = new QFilter("project", "=", proPkValue);
                DynamicObject[] proCostSplits = BusinessDataServiceHelper.load(
                        "pmco_procostsplit",
                        "totalcostamt,procostsplitentry, procostsplitentry.entryproject",
                        new QFilter[]{billStatusFilter, proFilter.or(qFilter)});
                hyperlinkSearch("pmco_procostsplit", proCostSplits);
                break;

            default:
                break;
        }
    }

    /**
     * Rebuilds the grid after every query. It clears the entry rows, enables enrichment, reads all
     * report rows in batches, disables enrichment, and then copies each row field by field into a
     * new entry row before refreshing the cache and the view.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        ReportList list = this.getControl("reportlistap");
        ReportListModel reportModel = (ReportListModel) list.getReportModel();
        // The row count is read from the report model of the "reportlistap" control and drives
        // both the empty check and the batch loop.
        int rowCount = reportModel.getRowCount();

        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // Clearing first makes each query replace the previous grid contents instead of appending
        // to them.
        entryentity.clear();

        // The flag is set to "false" before any row is fetched, which lets processRowData enrich
        // the rows read in the loop below.
        this.getPageCache().put(PROCESS_DATA, "false");
        // With no rows the cleared entry is still pushed to the cache and the view, so rows from
        // an earlier query disappear.
        if (rowCount == 0) {
            this.getModel().updateEntryCache(entryentity);
            this.getView().updateView("entryentity");
            return;
        }
        String maxsize = System.getProperty("orm.opt.in.maxsize");
        // The batch size comes from the orm.opt.in.maxsize system property. For example, 2500 rows
        // with a size of 1000 start batches at 0, 1000 and 2000. Without the property, all rows
        // are read in one call.
        int length = StringUtils.isEmpty(maxsize) ? rowCount : Integer.parseInt(maxsize);

        DynamicObjectCollection allProcessedData = new DynamicObjectCollection();
        for (int begin = 0; begin < rowCount; begin += length) {

            DynamicObjectCollection rowDataCol = reportModel.getRowData(begin, length);
            allProcessedData.addAll(rowDataCol);
        }
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        Map<String, IDataEntityProperty> fields = dataEntityType.getFields();
        // ecreateorg is set only when the form's entity defines createorg, so set is never called
        // for a property the entity lacks.
        boolean hasCreateOrg = fields.containsKey("createorg");
        // Set to "true" before the copy loop, so rows fetched from now on are not enriched a
        // second time.
        this.getPageCache().put(PROCESS_DATA, "true");
        // Copies each report field into the entry field with the same name plus an "e" prefix. The
        // fields rpro, rbillname and the other "r" fields lose their "r", and billnametxt becomes
        // ebillnametxt.
        for (final DynamicObject rowData : allProcessedData) {
            DynamicObject entryRow = entryentity.addNew();
            entryRow.set("ebusinessorg", rowData.get("businessorg"));
            if (hasCreateOrg) {
                entryRow.set("ecreateorg", rowData.get("createorg"));
            }
            entryRow.set("eprokind", rowData.get("prokind"));
            entryRow.set("epronum", rowData.get("pronum"));
            entryRow.set("epro", rowData.get("rpro"));
            entryRow.set("ebillname", rowData.get("rbillname"));
            entryRow.set("ebillnametxt", rowData.get("billnametxt"));
            entryRow.set("eprojectstage", rowData.get("projectstage"));
            entryRow.set("eprojectstatus", rowData.get("projectstatus"));
            entryRow.set("eproposalamount", rowData.get("proposalamount"));
            entryRow.set("eoutbudgetamount", rowData.get("outbudgetamount"));
            entryRow.set("einbudgetamount", rowData.get("inbudgetamount"));
            entryRow.set("eexpincomeamount", rowData.get("expincomeamount"));
            entryRow.set("eprofitrate", rowData.get("profitrate"));
            entryRow.set("eincontamount", rowData.get("incontamount"));
            entryRow.set("eoutcontamount", rowData.get("outcontamount"));
            entryRow.set("eincontsettleamt", rowData.get("incontsettleamt"));
            entryRow.set("eincomeapplyamt", rowData.get("incomeapplyamt"));
            entryRow.set("eincomeregistamt", rowData.get("incomeregistamt"));
            entryRow.set("eoutcontsettleamt", rowData.get("outcontsettleamt"));
            entryRow.set("epayapplyamt", rowData.get("payapplyamt"));
            entryRow.set("epayregistamt", rowData.get("payregistamt"));
            entryRow.set("ecostamount", rowData.get("costamount"));
            entryRow.set("eoutbudgetremain", rowData.get("outbudgetremain"));
            entryRow.set("eproleader", rowData.get("proleader"));
            entryRow.set("eleaderconttype", rowData.get("leaderconttype"));

            entryRow.set("ebuildnature", rowData.get("buildnature"));
            entryRow.set("eindustrytype", rowData.get("industrytype"));
            entryRow.set("eindustry", rowData.get("industry"));
            entryRow.set("eoverseapro", rowData.get("roverseapro"));
            entryRow.set("eprojectarea", rowData.get("rprojectarea"));
            entryRow.set("einvestdirection", rowData.get("rinvestdirection"));
            entryRow.set("einvestkind", rowData.get("rinvestkind"));
            // 预警级别
            entryRow.set("ewarnlevel", rowData.get("warnlevel"));
        }

        // The cache is updated before the view, so the refreshed grid shows the rows just added.
        this.getModel().updateEntryCache(entryentity);
        this.getView().updateView("entryentity");
    }

    /**
     * Looks up contract status records whose number is not one of three ContractStatusEnum values
     * and returns their primary keys. hyperLinkClick uses them to filter contracts by status id.
     * Every call runs a fresh query.
     */
    @NotNull
    protected Set<Object> getContStatusIdSet() {
        Set<Object> contStatusIdSet = new HashSet<>(3);
        Set<String> contStatusNumSet = new HashSet<>(3);
        contStatusNumSet.add(ContractStatusEnum.INDRAFT.getValue());
        contStatusNumSet.add(ContractStatusEnum.INAUDIT.getValue());
        contStatusNumSet.add(ContractStatusEnum.APPROVED.getValue());
        QFilter contStatusFilter = new QFilter("number", "not in", contStatusNumSet);
        DynamicObject[] contStatusObjs = BusinessDataServiceHelper.load("pmct_contractstatus", "id",
                new QFilter[]{contStatusFilter});
        for (final DynamicObject contStatusObj : contStatusObjs) {
            contStatusIdSet.add(contStatusObj.getPkValue());
        }
        return contStatusIdSet;
    }

    /**
     * 超链接查看
     *
     * @param formId 表单标识
     * @param list   数据集合
     */
    protected void hyperlinkSearch(String formId, DynamicObject[] list) {
        // A null or empty array opens nothing, so clicking a figure with no matching documents has
        // no visible effect.
        if (list == null || list.length <= 0) {
            return;
        }
        // The collected primary keys restrict the list form to exactly these documents.
        LinkQueryPkIdCollection pkIdCollection = new LinkQueryPkIdCollection();
        for (DynamicObject dataObj : list) {
            pkIdCollection.add(new LinkQueryPkId(dataObj.getPkValue()));
        }
        ListShowParameter showListForm = new ListShowParameter();
        showListForm.setBillFormId(formId);
        showListForm.setLinkQueryPkIdCollection(pkIdCollection);
        // Every list opens in a new main tab, so one click can open several tabs, as the payment
        // application column does.
        showListForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showListForm);
    }

}
