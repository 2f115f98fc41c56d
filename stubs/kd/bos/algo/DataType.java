// Stand-in for the host platform (kd.bos): the type of a data set column.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    /** The type of a column that holds the value; a null gives StringType. */
    public static DataType of(Object value) {
        return value instanceof Timestamp ? TimestampType
                : value instanceof Date ? DateType
                : value instanceof BigDecimal ? BigDecimalType
                : value instanceof Number ? LongType
                : value instanceof Boolean ? BooleanType : StringType;
    }

    @Override
    public String toString() {
        return name;
    }
}
