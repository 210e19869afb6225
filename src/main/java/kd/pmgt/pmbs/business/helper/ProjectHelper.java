package kd.pmgt.pmbs.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 项目帮助类
 */
public class ProjectHelper {

    /**
     * The project's detail: the project approval form on that primary key, in a new main tab.
     */
    public static FormShowParameter getProjectDetailShowParameter(Object pkId) {
        final Map<String, Object> map = new HashMap<>(2);
        map.put("formId", "pmas_pro_approval");
        map.put("pkId", pkId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }
}
