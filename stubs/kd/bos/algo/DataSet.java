// Stand-in for the host platform (kd.bos): a data set held in memory; a closed one can't be read.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps every row in memory and returns each derived set as a new DataSet, so the source stays
 * readable and can be iterated again; close only sets a flag, after which any read through rows()
 * throws IllegalStateException.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private static final Pattern NOT_NULL = Pattern.compile("\\s*(\\w+)\\s+is\\s+not\\s+null\\s*", Pattern.CASE_INSENSITIVE);

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private boolean closed;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows().stream().map(values -> new Row(rowMeta, values)).iterator();
    }

    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rows()));
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Adds a column holding a quoted literal ('text') or the value of another column. */
    public DataSet addField(String expression, String alias) {
        boolean literal = expression.startsWith("'") && expression.endsWith("'");
        String text = literal ? expression.substring(1, expression.length() - 1) : null;
        DataType type = literal ? DataType.StringType : rowMeta.getField(expression).getDataType();
        return withColumn(new Field(alias, type), values -> literal ? text : values[rowMeta.getFieldIndex(expression)]);
    }

    public DataSet addNullField(String... names) {
        DataSet result = this;
        for (String name : names) {
            result = result.withColumn(new Field(name, DataType.StringType), values -> null);
        }
        return result;
    }

    /** Keeps the rows that meet "field is not null", the one condition understood. */
    public DataSet where(String condition) {
        Matcher matcher = NOT_NULL.matcher(condition);
        if (!matcher.matches()) {
            throw new UnsupportedOperationException("Unsupported condition: " + condition);
        }
        int index = rowMeta.getFieldIndex(matcher.group(1));
        List<Object[]> kept = new ArrayList<>();
        rows().stream().filter(values -> values[index] != null).forEach(kept::add);
        return new DataSet(rowMeta, kept);
    }

    private DataSet withColumn(Field field, Function<Object[], Object> value) {
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), rowMeta.getFields().length + 1);
        fields[fields.length - 1] = field;
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : rows()) {
            Object[] extended = Arrays.copyOf(values, fields.length);
            extended[fields.length - 1] = value.apply(values);
            result.add(extended);
        }
        return new DataSet(new RowMeta(fields), result);
    }

    private List<Object[]> rows() {
        if (closed) {
            throw new IllegalStateException("The data set is closed.");
        }
        return rows;
    }
}
