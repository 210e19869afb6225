// Stand-in for the host platform's API: turns a report query's data set into report rows by the form's
// column map, and lets the plug-ins process each batch of rows read.
package kd.bos.mvc.report;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReportListModel {

    private final String gridKey;
    private final Map<String, List<String>> columns;
    private final List<AbstractReportFormPlugin> plugins;
    private final DynamicObjectCollection rows = new DynamicObjectCollection();
    private ReportQueryParam queryParam;

    /**
     * @param columns each report column's data set field and, for a reference, its entity; a computed
     *                column has neither
     */
    ReportListModel(String gridKey, Map<String, List<String>> columns, List<AbstractReportFormPlugin> plugins) {
        this.gridKey = gridKey;
        this.columns = columns;
        this.plugins = plugins;
    }

    void setData(DataSet dataSet, ReportQueryParam queryParam) {
        this.queryParam = queryParam;
        this.rows.clear();
        for (DynamicObject dataRow : dataSet) {
            DynamicObject row = this.rows.addNew();
            for (Map.Entry<String, List<String>> column : this.columns.entrySet()) {
                List<String> source = column.getValue();
                if (source.isEmpty()) {
                    continue;
                }
                Object value = dataRow.get(source.get(0));
                row.set(column.getKey(), source.size() > 1 && value != null
                        ? BusinessDataServiceHelper.loadSingle(value, source.get(1)) : value);
            }
        }
    }

    public int getRowCount() {
        return this.rows.size();
    }

    public DynamicObjectCollection getRowData(int begin, int length) {
        DynamicObjectCollection rowData = new DynamicObjectCollection();
        rowData.addAll(this.rows.subList(begin, Math.min(begin + length, this.rows.size())));
        for (AbstractReportFormPlugin plugin : this.plugins) {
            plugin.processRowData(this.gridKey, rowData, this.queryParam);
        }
        return rowData;
    }
}
