package kd.pmgt.pmbs.report;

import kd.bos.mvc.report.AbstractReportFormPlugin;

/**
 * 项目基础报表页面插件基类
 */
public abstract class AbstractPmbsReportFormPlugin extends AbstractReportFormPlugin {
}
