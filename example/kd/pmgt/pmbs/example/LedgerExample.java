/*
 * Plays both the host and the user of the project ledger report, all driven by one JSON input.
 * load fills the request context, permissions, app parameters, shared tables and entity rows. main
 * then opens the report, sets the input's filter ids through setFilter and searches, printing
 * every grid row, the messages, and the project combo items before and after the search. It then
 * opens each F7 named under "f7" and replays each click under "clicks". For each step it compares
 * the count of shown forms before and after, so it prints only what that step opened. load and
 * setFilter are public so the test fixture can build the same report.
 */
package kd.pmgt.pmbs.example;

import java.io.Reader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterContainer;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 项目总账报表示例：plays the host and its user. It fills the host from an input file, opens the ledger report,
 * searches with the input's filter values, then opens the input's F7 lists and performs its clicks, printing
 * the grid, the project combo items, the messages and every form shown.
 */
public class LedgerExample {

    /**
     * Metadata file of the project ledger report form, also opened by LedgerFixture.
     */
    public static final String FORM_METADATA = "pmbs_projectbookreport.json";

    public static void main(String[] args) throws Throwable {
        JsonObject input;
        // The first argument names the input file, otherwise example/ledger.json is read; the
        // reader is closed before loading starts.
        try (Reader reader = Files.newBufferedReader(Path.of(args.length > 0 ? args[0] : "example/ledger.json"))) {
            input = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // The host is filled before the report opens, because opening already fills the project
        // combo items that are printed next.
        load(input);
        ReportView view = ReportView.open(FORM_METADATA);
        printComboItems("after opening", view);
        setFilter(view, input);
        view.search();

        // The searched grid; each row prints its properties in the order they were set, with
        // references and amounts rendered by text.
        DynamicObjectCollection entryRows = view.getModel().getEntryEntity("entryentity");
        System.out.println(entryRows.size() + " ledger rows");
        for (int i = 0; i < entryRows.size(); i++) {
            System.out.println("row " + i + ": " + entryRows.get(i).getProperties().entrySet().stream()
                    .map(it -> it.getKey() + "=" + text(it.getValue())).collect(Collectors.joining(", ")));
        }
        view.getMessages().forEach(message -> System.out.println("message: " + message));
        printComboItems("after the search", view);

        for (JsonElement field : input.getAsJsonArray("f7")) {
            // Count of forms shown so far; the list this F7 opens is the first one after them, at
            // index shown.
            int shown = view.getShownForms().size();
            view.openFilterF7(field.getAsString());
            ListShowParameter f7 = (ListShowParameter) view.getShownForms().get(shown);
            // Applies the F7 list's own filters to its bill form and prints the names of the rows
            // it would offer, so filters that depend on the mode show up in the output.
            String offered = List.of(BusinessDataServiceHelper.load(f7.getBillFormId(), "name",
                    f7.getFilters().toArray(new QFilter[0]))).stream().map(LedgerExample::text)
                    .collect(Collectors.joining(", "));
            System.out.println("F7 of " + field.getAsString() + " offers [" + offered + "], custom params "
                    + f7.getCustomParams());
        }

        // Each click is a two-element array of field name and row index, for example
        // ["ecostamount", 1].
        for (JsonElement click : input.getAsJsonArray("clicks")) {
            String fieldName = click.getAsJsonArray().get(0).getAsString();
            int rowIndex = click.getAsJsonArray().get(1).getAsInt();
            int shown = view.getShownForms().size();
            // The ebillname field is a base-data field whose detail is viewed; every other field
            // is clicked as a hyperlink cell of the entryentity grid.
            if ("ebillname".equals(fieldName)) {
                ((BasedataEdit) view.getControl(fieldName)).viewDetail(rowIndex);
            } else {
                ((EntryGrid) view.getControl("entryentity")).hyperLinkClick(fieldName, rowIndex);
            }
            // Only the forms added by this click: with 2 shown before and 3 after, the sublist
            // holds just the third.
            List<FormShowParameter> opened = view.getShownForms().subList(shown, view.getShownForms().size());
            System.out.println("click " + fieldName + " on row " + rowIndex + ": " + (opened.isEmpty() ? "nothing opens"
                    : opened.stream().map(LedgerExample::describe).collect(Collectors.joining("; "))));
        }
    }

    /**
     * Fills the host from the input: the current user and org, permissions, parameters, shared tables and
     * the rows of every entity. A reference is written {"entity": id}, an entry as an array of rows.
     */
    public static void load(JsonObject input) {
        // Both ids come from the input's top-level "user" and "org" numbers.
        RequestContext.get().setUserId(input.get("user").getAsLong());
        RequestContext.get().setOrgId(input.get("org").getAsLong());
        for (JsonElement permission : input.getAsJsonArray("permissions")) {
            JsonArray row = permission.getAsJsonArray();
            // Each permission is a five-element array passed to grant in order: a number, three
            // strings and a number.
            PermissionServiceHelper.grant(row.get(0).getAsLong(), row.get(1).getAsString(),
                    row.get(2).getAsString(), row.get(3).getAsString(), row.get(4).getAsLong());
        }
        // Parameters are grouped by app: each key of an app's object is set as that app's
        // parameter, with its value converted by value().
        for (Map.Entry<String, JsonElement> app : input.getAsJsonObject("parameters").entrySet()) {
            for (Map.Entry<String, JsonElement> parameter : app.getValue().getAsJsonObject().entrySet()) {
                SystemParamServiceHelper.setAppParameter(app.getKey(), parameter.getKey(), value(parameter.getValue()));
            }
        }
        for (Map.Entry<String, JsonElement> table : input.getAsJsonObject("tables").entrySet()) {
            DataStore.shareTable(table.getKey(), table.getValue().getAsString());
        }
        // Every row is stored with its id first, so that a reference may point at any row.
        List<Map.Entry<DynamicObject, JsonObject>> rows = new ArrayList<>();
        // First pass: each entity's array of JSON rows is added to the DataStore under the entity
        // name, each row holding only its id.
        for (Map.Entry<String, JsonElement> entity : input.getAsJsonObject("data").entrySet()) {
            for (JsonElement element : entity.getValue().getAsJsonArray()) {
                DynamicObject row = new DynamicObject();
                row.set("id", value(element.getAsJsonObject().get("id")));
                DataStore.add(entity.getKey(), row);
                rows.add(new AbstractMap.SimpleEntry<>(row, element.getAsJsonObject()));
            }
        }
        // Second pass writes every property, id included, onto the rows added above; a reference
        // resolved here can name a row of an entity listed later, or a row further on in the same
        // array.
        for (Map.Entry<DynamicObject, JsonObject> row : rows) {
            setProperties(row.getKey(), row.getValue());
        }
    }

    /**
     * Sets the input's filter values: each filter column's ids.
     */
    public static void setFilter(ReportView view, JsonObject input) {
        // Only common filter columns are filled. A column whose field name has no key under
        // "filter" keeps its value, and a key with no matching column is ignored. For "org": [200,
        // 300] the org column gets a list of the Longs 200 and 300.
        FilterContainer filterContainer = (FilterContainer) view.getControl("filtercontainerap");
        for (FilterColumn column : filterContainer.getCommonFilterColumns()) {
            JsonElement ids = input.getAsJsonObject("filter").get(column.getFieldName());
            if (ids != null) {
                List<Long> value = new ArrayList<>();
                ids.getAsJsonArray().forEach(id -> value.add(id.getAsLong()));
                column.setValue(value);
            }
        }
    }

    private static void setProperties(DynamicObject row, JsonObject properties) {
        for (Map.Entry<String, JsonElement> property : properties.entrySet()) {
            row.set(property.getKey(), value(property.getValue()));
        }
    }

    /**
     * Converts one JSON input value: null to null, an array to an entry collection whose rows are
     * filled property by property, an object to a loaded reference, and a primitive to a Boolean,
     * Long, BigDecimal or String.
     */
    private static Object value(JsonElement element) {
        if (element.isJsonNull()) {
            return null;
        }
        if (element.isJsonArray()) {
            DynamicObjectCollection entry = new DynamicObjectCollection();
            element.getAsJsonArray().forEach(it -> setProperties(entry.addNew(), it.getAsJsonObject()));
            return entry;
        }
        if (element.isJsonObject()) {
            // Only the first key of a reference object counts: {"bd_project": 11} loads the
            // bd_project row with id 11L, while an empty object throws NoSuchElementException from
            // next().
            Map.Entry<String, JsonElement> reference = element.getAsJsonObject().entrySet().iterator().next();
            return BusinessDataServiceHelper.loadSingle(value(reference.getValue()), reference.getKey());
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // Plain integer text becomes a Long and any other number a BigDecimal: 12 gives 12L,
            // 12.50 gives BigDecimal 12.50, and 1e3 gives BigDecimal 1E+3 because the exponent
            // fails the pattern.
            return primitive.getAsString().matches("-?\\d+") ? (Object) primitive.getAsLong() : primitive.getAsBigDecimal();
        }
        return primitive.getAsString();
    }

    private static void printComboItems(String when, ReportView view) {
        FilterContainer filterContainer = (FilterContainer) view.getControl("filtercontainerap");
        for (FilterColumn column : filterContainer.getCommonFilterColumns()) {
            // Columns without combo items are skipped; each item prints as its value followed by
            // its caption.
            if (!column.getComboItems().isEmpty()) {
                System.out.println("combo items of " + column.getFieldName() + " " + when + ": "
                        + column.getComboItems().stream().map(it -> it.getValue() + " " + it.getCaption())
                        .collect(Collectors.joining(", ")));
            }
        }
    }

    private static String describe(FormShowParameter parameter) {
        // A list is described by its bill form, show type and the primary keys it links to,
        // printing for example "on [1101]"; any other form is described by its form id and single
        // pkId.
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            return "list " + list.getBillFormId() + " in " + list.getOpenStyle().getShowType() + " on "
                    + list.getLinkQueryPkIdCollection().stream().map(it -> String.valueOf(it.getPkValue()))
                    .collect(Collectors.toList());
        }
        return "form " + parameter.getFormId() + " in " + parameter.getOpenStyle().getShowType() + " on "
                + parameter.getPkId();
    }

    /**
     * A referenced row by its number, bill number or name; an amount without trailing zeros.
     */
    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) value;
            // The first of number, billno and name that is not null names the row; a row with none
            // of them prints its primary key.
            for (String name : new String[]{"number", "billno", "name"}) {
                if (row.get(name) != null) {
                    return row.getString(name);
                }
            }
            return String.valueOf(row.getPkValue());
        }
        if (value instanceof BigDecimal) {
            // stripTrailingZeros alone would turn 1200.00 into 1.2E+3; toPlainString then prints
            // it as "1200".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }
}
