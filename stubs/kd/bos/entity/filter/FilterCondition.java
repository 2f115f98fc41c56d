// Stand-in for the host platform (kd.bos): the rows of a condition, all of which must hold.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<FilterRow> filterRow = new ArrayList<>();

    public List<FilterRow> getFilterRow() {
        return filterRow;
    }

    /** One comparison: a field path, an operator (=, !=, >, >=, <, <=) and a value. */
    public static class FilterRow {
        private String fieldName;
        private String compareType;
        private String value;

        public FilterRow() {
        }

        public FilterRow(String fieldName, String compareType, String value) {
            this.fieldName = fieldName;
            this.compareType = compareType;
            this.value = value;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public String getValue() {
            return value;
        }
    }
}
