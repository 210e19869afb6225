// Stand-in for the host platform's report form: opened from its metadata file, it creates the plug-ins and
// controls, and plays the events of opening, searching, clicking and F7 selection in the host's order.
package kd.bos.mvc.report;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportList;

public class ReportView implements IFormView {

    /**
     * The form's metadata file: its plug-ins, filter columns, report columns and entry fields.
     */
    private static final class Metadata {
        String formId;
        String appId;
        List<String> plugins;
        String queryPlugin;
        String filterContainer;
        Map<String, String> filterColumns;
        String reportList;
        Map<String, List<String>> reportColumns;
        String entry;
        Map<String, String> entryFields;
    }

    private final FormShowParameter formShowParameter;
    private final DataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<AbstractReportFormPlugin> plugins = new ArrayList<>();
    private final AbstractReportListDataPlugin queryPlugin;
    private final FilterContainer filterContainer;
    private final ReportListModel reportListModel;
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    private ReportView(Metadata metadata) throws ReflectiveOperationException {
        this.formShowParameter = FormShowParameter.createFormShowParameter(
                Map.of("formId", metadata.formId, "appId", metadata.appId));
        List<String> fieldNames = new ArrayList<>(metadata.reportColumns.keySet());
        fieldNames.addAll(metadata.entryFields.keySet());
        this.model = new DataModel(new MainEntityType(fieldNames));
        List<FilterColumn> filterColumns = new ArrayList<>();
        metadata.filterColumns.forEach((field, entity) -> filterColumns.add(new FilterColumn(field, entity)));
        this.filterContainer = new FilterContainer(metadata.filterContainer, this, filterColumns);
        this.reportListModel = new ReportListModel(metadata.reportList, metadata.reportColumns, this.plugins);
        this.addControl(this.filterContainer);
        this.addControl(new ReportList(metadata.reportList, this, this.reportListModel));
        this.addControl(new EntryGrid(metadata.entry, this));
        metadata.entryFields.forEach((field, entity) -> {
            if (!entity.isEmpty()) {
                this.addControl(new BasedataEdit(field, this, metadata.entry, entity));
            }
        });
        for (String className : metadata.plugins) {
            AbstractReportFormPlugin plugin = (AbstractReportFormPlugin) newInstance(className);
            plugin.setView(this);
            this.plugins.add(plugin);
        }
        this.queryPlugin = (AbstractReportListDataPlugin) newInstance(metadata.queryPlugin);
    }

    /**
     * Opens the form of a metadata file on the class path: registers the plug-ins' listeners and lays the
     * filter panel.
     */
    public static ReportView open(String metadataFile) throws ReflectiveOperationException, IOException {
        Metadata metadata;
        try (Reader reader = new InputStreamReader(
                ReportView.class.getResourceAsStream("/" + metadataFile), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        }
        ReportView view = new ReportView(metadata);
        for (AbstractReportFormPlugin plugin : view.plugins) {
            plugin.registerListener(new EventObject(view));
        }
        view.layFilterPanel();
        return view;
    }

    /**
     * Lays the filter panel anew, as on opening and at each search.
     */
    public void layFilterPanel() {
        FilterContainerInitEvent event = new FilterContainerInitEvent(this.filterContainer.getCommonFilterColumns());
        ReportQueryParam queryParam = new ReportQueryParam();
        for (AbstractReportFormPlugin plugin : this.plugins) {
            plugin.filterContainerInit(event, queryParam);
        }
    }

    /**
     * The user clicks search: the filter columns' values become the query's filter items.
     */
    public void search() throws Throwable {
        this.layFilterPanel();
        for (AbstractReportFormPlugin plugin : this.plugins) {
            plugin.filterContainerSearchClick(new FilterContainerSearchClickArgs());
        }
        List<FilterItemInfo> filterItems = new ArrayList<>();
        for (FilterColumn column : this.filterContainer.getCommonFilterColumns()) {
            List<Long> ids = column.getValue();
            if (ids.isEmpty() && column.getDefaultValue() != null) {
                ids = List.of(Long.valueOf(column.getDefaultValue()));
            }
            String propName = column.getFieldName() + ".id";
            if (ids.size() == 1) {
                filterItems.add(new FilterItemInfo(propName, "=", ids.get(0)));
            } else if (ids.size() > 1) {
                filterItems.add(new FilterItemInfo(propName, "in", ids));
            }
        }
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(new FilterInfo(filterItems, null));
        for (AbstractReportFormPlugin plugin : this.plugins) {
            plugin.beforeQuery(queryParam);
        }
        this.reportListModel.setData(this.queryPlugin.query(queryParam, null), queryParam);
        for (AbstractReportFormPlugin plugin : this.plugins) {
            plugin.afterQuery(queryParam);
        }
    }

    /**
     * The user opens the F7 list of a filter column: the plug-ins may add filters and custom params to it.
     */
    public void openFilterF7(String fieldName) {
        FilterColumn column = this.filterContainer.getCommonFilterColumns().stream()
                .filter(it -> it.getFieldName().equals(fieldName)).findFirst().orElseThrow();
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(column.getRefEntityId());
        for (AbstractReportFormPlugin plugin : this.plugins) {
            plugin.filterContainerBeforeF7Select(event);
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(column.getRefEntityId());
        listShowParameter.setFilters(event.getQfilters());
        listShowParameter.getCustomParams().putAll(event.getCustomParams());
        this.showForm(listShowParameter);
    }

    public String getFormId() {
        return this.formShowParameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return this.formShowParameter;
    }

    @Override
    public DataModel getModel() {
        return this.model;
    }

    @Override
    public Control getControl(String key) {
        return this.controls.get(key);
    }

    @Override
    public PageCache getPageCache() {
        return this.pageCache;
    }

    /**
     * This only records the parameter in the list that getShownForms returns, whereas the
     * platform's form view opens the requested form for the user.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        this.shownForms.add(parameter);
    }

    /**
     * This only adds the text to the list that getMessages returns, whereas the platform's form
     * view shows the message to the user.
     */
    @Override
    public void showMessage(String message) {
        this.messages.add(message);
    }

    /**
     * The controls read the model's rows themselves, so this stand-in has nothing to redraw.
     */
    @Override
    public void updateView(String key) {
    }

    public List<FormShowParameter> getShownForms() {
        return this.shownForms;
    }

    public List<String> getMessages() {
        return this.messages;
    }

    private void addControl(Control control) {
        this.controls.put(control.getKey(), control);
    }

    private static Object newInstance(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
