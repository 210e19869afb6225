/*
 * Test helpers built on LedgerExample's loading. input reads example/ledger.json afresh on each
 * call, so a test may change its copy, and row finds one data row in it by entity and id. open
 * clears the data store and the grants before loading, then opens the report and sets its filters.
 * search does the same and then runs the search, and shownLists renders each shown list as its
 * form and primary keys.
 */
package kd.pmgt.pmbs.report;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmbs.example.LedgerExample;

/**
 * Opens the ledger report as the example does, on the example's input or a changed copy of it.
 */
public final class LedgerFixture {

    private LedgerFixture() {
    }

    public static JsonObject input() throws IOException {
        try (Reader reader = Files.newBufferedReader(Path.of("example/ledger.json"))) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * Returns the live JsonObject inside the input, so changing it changes what open loads; an
     * unknown id throws IllegalArgumentException naming the entity and id.
     */
    public static JsonObject row(JsonObject input, String entity, long id) {
        for (JsonElement row : input.getAsJsonObject("data").getAsJsonArray(entity)) {
            if (row.getAsJsonObject().get("id").getAsLong() == id) {
                return row.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException(entity + " " + id);
    }

    public static ReportView open(JsonObject input) throws Exception {
        // Only the store and the grants are cleared here; the user, org and listed parameters are
        // set again by load.
        DataStore.clear();
        PermissionServiceHelper.clear();
        LedgerExample.load(input);
        ReportView view = ReportView.open(LedgerExample.FORM_METADATA);
        LedgerExample.setFilter(view, input);
        return view;
    }

    public static ReportView search(JsonObject input) throws Throwable {
        ReportView view = open(input);
        view.search();
        return view;
    }

    /**
     * The primary keys of each list shown, as "form: [pk, ...]".
     */
    public static List<String> shownLists(ReportView view) {
        // Casts every shown form to ListShowParameter, so a shown form that is not a list fails
        // with ClassCastException.
        return view.getShownForms().stream().map(it -> (ListShowParameter) it)
                .map(it -> it.getBillFormId() + ": " + it.getLinkQueryPkIdCollection().stream()
                        .map(pk -> String.valueOf(pk.getPkValue())).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }
}
