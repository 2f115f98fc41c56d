// Stand-in for the host platform (kd.bos): runs SQL on an embedded H2 database per route, made from the
// route's schema script db/<route>.sql on the classpath.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * Cached connections stay open for later calls; queryDataSet reads all rows into memory,
 * lower-cases column labels and maps JDBC types to DataType, with any unmapped type becoming
 * StringType, and both public methods rethrow SQLException as IllegalStateException.
 */
public class DB {
    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        try (PreparedStatement statement = prepare(route, sql, params); ResultSet result = statement.executeQuery()) {
            ResultSetMetaData meta = result.getMetaData();
            Field[] fields = new Field[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                int type = meta.getColumnType(i + 1);
                fields[i] = new Field(meta.getColumnLabel(i + 1).toLowerCase(),
                        type == Types.BIGINT || type == Types.INTEGER ? DataType.LongType
                                : type == Types.DECIMAL || type == Types.NUMERIC ? DataType.BigDecimalType
                                : type == Types.DATE ? DataType.DateType
                                : type == Types.TIMESTAMP ? DataType.TimestampType
                                : type == Types.BOOLEAN ? DataType.BooleanType : DataType.StringType);
            }
            List<Object[]> rows = new ArrayList<>();
            while (result.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = result.getObject(i + 1);
                }
                rows.add(row);
            }
            return new DataSet(new RowMeta(fields), rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement statement = prepare(route, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static synchronized PreparedStatement prepare(DBRoute route, String sql, Object... params) throws SQLException {
        Connection connection = CONNECTIONS.get(route.getRouteKey());
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1");
            if (DB.class.getResource("/db/" + route.getRouteKey() + ".sql") != null) {
                connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/db/" + route.getRouteKey() + ".sql'");
            }
            CONNECTIONS.put(route.getRouteKey(), connection);
        }
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
