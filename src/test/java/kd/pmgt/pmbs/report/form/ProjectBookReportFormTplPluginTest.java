/*
 * Runs the ledger report over the example input and checks the searched grid. It covers row order,
 * every computed column, how the org and project-status filters choose rows, budget columns under
 * a changed budget control mode, and lookups split into batches. It also checks that a failing
 * lookup still fills the grid, and what each hyperlink or detail click opens. Each test reloads
 * the host through LedgerFixture, so changes a test makes to its input stay within that test.
 */
package kd.pmgt.pmbs.report.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.report.ReportView;
import kd.pmgt.pmbs.report.LedgerFixture;

import org.junit.jupiter.api.Test;

class ProjectBookReportFormTplPluginTest {

    private static DynamicObjectCollection rows(ReportView view) {
        return view.getModel().getEntryEntity("entryentity");
    }

    private static List<String> billNos(ReportView view) {
        // The epronum value of each grid row, in grid order.
        return rows(view).stream().map(it -> it.getString("epronum")).collect(Collectors.toList());
    }

    private static void assertAmounts(Map<String, Integer> expected, DynamicObject row) {
        // compareTo ignores scale, so 1200 matches 1200.00; the field name serves as the failure
        // message.
        expected.forEach((field, amount) ->
                assertEquals(0, BigDecimal.valueOf(amount).compareTo(row.getBigDecimal(field)), field));
    }

    /**
     * Replaces the column's ids under the input's "filter", so a second call for the same column
     * overrides the first.
     */
    private static void filter(JsonObject input, String column, long... ids) {
        JsonArray value = new JsonArray();
        for (long id : ids) {
            value.add(id);
        }
        input.getAsJsonObject("filter").add(column, value);
    }

    @Test
    void searchFillsEveryComputedColumn() throws Throwable {
        ReportView view = LedgerFixture.search(LedgerFixture.input());

        assertEquals(List.of("PA-002", "PA-001"), billNos(view));
        // The grid lists PA-002 first, so index 1 is the PA-001 row.
        DynamicObject row = rows(view).get(1);
        assertEquals("3", row.getString("ewarnlevel"));
        assertEquals("Construction", row.getString("eprojectstage.name"));
        assertEquals("Wang Fang", row.getString("eproleader.name"));
        assertEquals("138-0000-0002", row.getString("eleaderconttype"));
        assertAmounts(Map.ofEntries(Map.entry("eproposalamount", 1200), Map.entry("eoutbudgetamount", 500),
                Map.entry("einbudgetamount", 1500), Map.entry("eexpincomeamount", 1000), Map.entry("eprofitrate", 200),
                Map.entry("eoutcontamount", 400), Map.entry("eincontamount", 1300), Map.entry("eincontsettleamt", 700),
                Map.entry("eoutcontsettleamt", 150), Map.entry("eincomeapplyamt", 500), Map.entry("eincomeregistamt", 450),
                Map.entry("epayapplyamt", 225), Map.entry("epayregistamt", 120), Map.entry("ecostamount", 160),
                Map.entry("eoutbudgetremain", 350)), row);
        assertTrue(view.getMessages().isEmpty());
    }

    @Test
    void orgFilterDefaultsToCurrentOrgAndQueryPassesOnAppAndForm() throws Throwable {
        JsonObject input = LedgerFixture.input();
        // With the org key removed the column is left unset, and only PA-001 comes back.
        input.getAsJsonObject("filter").remove("org");

        assertEquals(List.of("PA-001"), billNos(LedgerFixture.search(input)));
    }

    @Test
    void orgFilterKeepsOnlyPermittedOrgs() throws Throwable {
        JsonObject input = LedgerFixture.input();
        // Orgs 200 and 300 together give PA-002, and 300 alone gives no rows.
        filter(input, "org", 200, 300);
        assertEquals(List.of("PA-002"), billNos(LedgerFixture.search(input)));

        filter(input, "org", 300);
        assertEquals(List.of(), billNos(LedgerFixture.search(input)));
    }

    @Test
    void approvalFailedProjectsShowOnlyForProjectStatusCondition() throws Throwable {
        JsonObject input = LedgerFixture.input();
        filter(input, "org", 100);
        assertEquals(List.of("PA-001"), billNos(LedgerFixture.search(input)));

        // The org filter stays 100; adding prostatus 2 swaps PA-001 for PA-004.
        filter(input, "prostatus", 2);
        assertEquals(List.of("PA-004"), billNos(LedgerFixture.search(input)));
    }

    @Test
    void expenseBudgetFollowsProBudgetCtrl() throws Throwable {
        JsonObject input = LedgerFixture.input();
        // Approval 1001, which belongs to grid row 1, gets the control mode "TOTALBUDGET",
        // changing that row's expense budget and expected income.
        LedgerFixture.row(input, "pmas_pro_approval", 1001).addProperty("probudgetctrl", "TOTALBUDGET");
        ReportView view = LedgerFixture.search(input);

        assertAmounts(Map.of("eoutbudgetamount", 900, "einbudgetamount", 1500, "eexpincomeamount", 600), rows(view).get(1));
        // Without budgets of its own, a project takes the approval's amounts,
        assertAmounts(Map.of("eoutbudgetamount", 500, "einbudgetamount", 600, "eprofitrate", 20), rows(view).get(0));
        EntryGrid grid = (EntryGrid) view.getControl("entryentity");
        grid.hyperLinkClick("eoutbudgetamount", 1);
        // and its budget links open the approval.
        grid.hyperLinkClick("eoutbudgetamount", 0);
        grid.hyperLinkClick("einbudgetamount", 0);
        // Lists appear in click order: row 1's total budget 603 first, then approval 1002 for each
        // of row 0's two clicks.
        assertEquals(List.of("pmas_totalbudget: [603]", "pmas_pro_approval: [1002]", "pmas_pro_approval: [1002]"),
                LedgerFixture.shownLists(view));
    }

    @Test
    void batchesOfMaxSizeEachGetTheirLookups() throws Throwable {
        // A batch size of 1 puts each id into its own lookup; the amounts must still equal the
        // unbatched ones, such as row 1's 160 and 225 in the first test.
        System.setProperty("orm.opt.in.maxsize", "1");
        try {
            ReportView view = LedgerFixture.search(LedgerFixture.input());

            assertAmounts(Map.of("ecostamount", 40, "epayapplyamt", 30), rows(view).get(0));
            assertAmounts(Map.of("ecostamount", 160, "epayapplyamt", 225), rows(view).get(1));
        } finally {
            // Cleared in finally so that later tests search with the default batch size even if an
            // assertion fails.
            System.clearProperty("orm.opt.in.maxsize");
        }
    }

    @Test
    void failingLookupShowsMessageAndGridStillFills() throws Throwable {
        JsonObject input = LedgerFixture.input();
        // Removing every perm_role row makes a lookup fail; the search reports the single message
        // and still fills both rows.
        input.getAsJsonObject("data").remove("perm_role");
        ReportView view = LedgerFixture.search(input);

        assertEquals(List.of("获取数据时报异常，请联系管理员查看日志报错信息。"), view.getMessages());
        assertEquals(List.of("PA-002", "PA-001"), billNos(view));
    }

    @Test
    void hyperlinkOpensRecordsBehindCellOrNothing() throws Throwable {
        ReportView view = LedgerFixture.search(LedgerFixture.input());
        EntryGrid grid = (EntryGrid) view.getControl("entryentity");

        // The draft contract 1103 is left out by its status.
        grid.hyperLinkClick("eoutcontamount", 1);
        // The Metro Line has no warnings.
        grid.hyperLinkClick("ewarnlevel", 0);
        // Of the two clicks only the first opens a list, showing contract 1101.
        assertEquals(List.of("pmct_outcontract: [1101]"), LedgerFixture.shownLists(view));
    }

    @Test
    void costSplitsOpenByHeadOrEntryProject() throws Throwable {
        ReportView view = LedgerFixture.search(LedgerFixture.input());
        EntryGrid grid = (EntryGrid) view.getControl("entryentity");

        grid.hyperLinkClick("ecostamount", 1);
        grid.hyperLinkClick("ecostamount", 0);
        // Row 1 opens both splits 1501 and 1502, while row 0 opens only 1502.
        assertEquals(List.of("pmco_procostsplit: [1501, 1502]", "pmco_procostsplit: [1502]"),
                LedgerFixture.shownLists(view));
    }

    @Test
    void approvalDetailOpensProjectDetailInstead() throws Throwable {
        ReportView view = LedgerFixture.search(LedgerFixture.input());

        ((BasedataEdit) view.getControl("ebillname")).viewDetail(1);
        // Viewing row 1's detail opens a single form rather than a list: approval 1001 in a new
        // main tab, as built by ProjectHelper.getProjectDetailShowParameter.
        assertEquals(1, view.getShownForms().size());
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("pmas_pro_approval", shown.getFormId());
        assertEquals(1001L, shown.getPkId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }
}
