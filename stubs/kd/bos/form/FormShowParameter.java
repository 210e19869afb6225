// Stand-in for the host platform's API: what a form is opened on and how.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

    private String formId;
    private Object pkId;
    private String appId;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new HashMap<>();

    /**
     * Reads the "formId", "pkId" and "appId" entries.
     */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.formId = (String) map.get("formId");
        parameter.pkId = map.get("pkId");
        parameter.appId = (String) map.get("appId");
        return parameter;
    }

    public String getFormId() {
        return this.formId;
    }

    public Object getPkId() {
        return this.pkId;
    }

    public String getAppId() {
        return this.appId;
    }

    public OpenStyle getOpenStyle() {
        return this.openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return this.customParams;
    }
}
