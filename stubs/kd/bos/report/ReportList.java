// Stand-in for the host platform's API: the report list control, which holds the report's rows.
package kd.bos.report;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.report.ReportListModel;

public class ReportList extends Control {

    private final ReportListModel reportModel;

    public ReportList(String key, IFormView view, ReportListModel reportModel) {
        super(key, view);
        this.reportModel = reportModel;
    }

    public ReportListModel getReportModel() {
        return this.reportModel;
    }
}
