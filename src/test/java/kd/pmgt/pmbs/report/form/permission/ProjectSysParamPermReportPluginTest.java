/*
 * Checks how the project filter mode shapes the report's filters. In the input's "team" mode the
 * project combo offers only project 11; after switching to "all" it offers every project. Laying
 * out the panel again with the mode unchanged keeps four items even after project 15 is added,
 * while a search reloads the items and lists 15. Only the project F7 carries the mode's filter and
 * custom param; the org F7 gets neither.
 */
package kd.pmgt.pmbs.report.form.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.FilterContainer;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.pmgt.pmbs.report.LedgerFixture;

import org.junit.jupiter.api.Test;

class ProjectSysParamPermReportPluginTest {

    private static List<String> projectComboValues(ReportView view) {
        // Assumes the second common filter column is the project column.
        FilterColumn column = ((FilterContainer) view.getControl("filtercontainerap")).getCommonFilterColumns().get(1);
        return column.getComboItems().stream().map(it -> it.getValue()).collect(Collectors.toList());
    }

    private static ListShowParameter openF7(ReportView view, String fieldName) {
        view.openFilterF7(fieldName);
        // The F7 just opened is the last shown form.
        return (ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    void projectComboFollowsFilterMode() throws Throwable {
        ReportView view = LedgerFixture.open(LedgerFixture.input());
        assertEquals(List.of("11"), projectComboValues(view));

        // Changes the mode in the host, so the next layout of the filter panel lists all four
        // projects.
        SystemParamServiceHelper.setAppParameter("pmbs", "projectfiltermode", "all");
        view.layFilterPanel();
        assertEquals(List.of("11", "12", "13", "14"), projectComboValues(view));

        DynamicObject project = new DynamicObject();
        project.set("id", 15L);
        DataStore.add("bd_project", project);
        view.layFilterPanel();
        assertEquals(4, projectComboValues(view).size());

        view.search();
        assertEquals(List.of("11", "12", "13", "14", "15"), projectComboValues(view));
    }

    @Test
    void onlyProjectF7GetsModeFilter() throws Exception {
        ReportView view = LedgerFixture.open(LedgerFixture.input());

        ListShowParameter projectF7 = openF7(view, "pro");
        List<Object> offered = Arrays.stream(BusinessDataServiceHelper.load("bd_project", "id",
                projectF7.getFilters().toArray(new QFilter[0]))).map(DynamicObject::getPkValue).collect(Collectors.toList());
        // The F7's own filters select only project 11, and its custom params show the input's mode
        // is "team".
        assertEquals(List.of(11L), offered);
        assertEquals(Map.of("projectfiltermode", "team"), projectF7.getCustomParams());

        ListShowParameter orgF7 = openF7(view, "org");
        // The org F7 receives no filters and no custom params.
        assertEquals(List.of(), orgF7.getFilters());
        assertEquals(Map.of(), orgF7.getCustomParams());
    }
}
