// Stand-in for the host platform's API: queries flat rows of the selected fields, a reference given as its id.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * algoKey is ignored in this stub, and rows are filtered and sorted in memory rather than by a
     * database query.
     */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
                                                QFilter[] filters, String orderBy) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : BusinessDataServiceHelper.select(entityName, filters, orderBy)) {
            DynamicObject flatRow = result.addNew();
            for (String field : selectFields.split(",")) {
                Object value = row.get(field.trim());
                flatRow.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields,
                                       QFilter[] filters, String orderBy) {
        return new DataSet(query(algoKey, entityName, selectFields, filters, orderBy));
    }
}
