package standin;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

/**
 * Stand-in for the Active Objects service: entity interfaces as proxies over an embedded H2 database
 * under jira.home. Tables and columns come from {@code @Table} and the getters ({@code getFileId} is
 * {@code FILE_ID}); where-clauses are passed as given with their values bound as parameters.
 */
public class H2ActiveObjects implements ActiveObjects {

    private final Connection connection;
    private final Set<Class<?>> tables = ConcurrentHashMap.newKeySet();

    public H2ActiveObjects(File jiraHome) {
        try {
            connection = DriverManager.getConnection("jdbc:h2:file:" + new File(jiraHome, "data/activeobjects").getAbsolutePath(), "sa", "");
            execute("CREATE TABLE IF NOT EXISTS AO_MODEL_VERSION (MODEL_VERSION INT)");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the upgrade tasks above the stored model version, in version order, each once. */
    public synchronized void upgrade(List<ActiveObjectsUpgradeTask> tasks) {
        List<ActiveObjectsUpgradeTask> sorted = new ArrayList<>(tasks);
        sorted.sort((a, b) -> a.getModelVersion().compareTo(b.getModelVersion()));
        for (ActiveObjectsUpgradeTask task : sorted) {
            ModelVersion current = ModelVersion.valueOf(String.valueOf(query("SELECT MODEL_VERSION FROM AO_MODEL_VERSION").stream()
                    .map(row -> row.get("MODEL_VERSION")).findFirst().orElse(0)));
            if (task.getModelVersion().compareTo(current) > 0) {
                task.upgrade(current, this);
                execute("DELETE FROM AO_MODEL_VERSION");
                execute("INSERT INTO AO_MODEL_VERSION VALUES (?)", Integer.valueOf(task.getModelVersion().toString()));
            }
        }
    }

    @Override
    public void migrate(Class<? extends RawEntity<?>>... entities) {
        for (Class<? extends RawEntity<?>> entity : entities) {
            createTable(entity);
        }
    }

    @Override
    public void migrateDestructively(Class<? extends RawEntity<?>>... entities) {
        // This only adds tables and columns. The tables and columns of entities not listed are
        // kept, while Active Objects' destructive migration drops them.
        migrate(entities);
    }

    @Override
    public void flushAll() {
        // rows are written at once: nothing is cached
    }

    @Override
    public synchronized <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        ensureTable(type);
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String column : params.keySet()) {
            columns.append(columns.length() == 0 ? "" : ", ").append(column);
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        String sql = params.isEmpty() ? "INSERT INTO " + table(type) + " DEFAULT VALUES"
                : "INSERT INTO " + table(type) + " (" + columns + ") VALUES (" + marks + ")";
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(statement, params.values().toArray());
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                return get(type, (K) Integer.valueOf(keys.getInt(1)));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            Row row = (Row) Proxy.getInvocationHandler(entity);
            execute("DELETE FROM " + table(row.type) + " WHERE ID = ?", row.values.get("ID"));
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        T[] found = find(type, "ID = ?", key);
        return found.length == 0 ? null : found[0];
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return find(type, Query.select().where(criteria, parameters));
    }

    @Override
    public synchronized <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        ensureTable(type);
        String sql = "SELECT * FROM " + table(type)
                + (query.getWhereClause() == null ? "" : " WHERE " + query.getWhereClause())
                + (query.getOrderClause() == null ? "" : " ORDER BY " + query.getOrderClause());
        List<Map<String, Object>> rows = query(sql, query.getWhereParams() == null ? new Object[0] : query.getWhereParams());
        T[] result = (T[]) Array.newInstance(type, rows.size());
        for (int i = 0; i < result.length; i++) {
            result[i] = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Row(type, rows.get(i))));
        }
        return result;
    }

    /** Creates the entity's table the first time create or find meets it; migrate always runs. */
    private void ensureTable(Class<?> type) {
        if (!tables.contains(type)) {
            createTable(type);
        }
    }

    private void createTable(Class<?> type) {
        tables.add(type);
        Map<String, String> columns = new LinkedHashMap<>();
        for (Method getter : type.getMethods()) {
            String column = column(getter.getName());
            if (getter.getParameterCount() == 0 && column != null && !"ID".equals(column) && getter.getDeclaringClass() != RawEntity.class) {
                columns.put(column, sqlType(getter) + (getter.isAnnotationPresent(Unique.class) ? " UNIQUE" : ""));
            }
        }
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(type) + " (ID INT AUTO_INCREMENT PRIMARY KEY");
        columns.forEach((column, sql) -> create.append(", ").append(column).append(' ').append(sql));
        execute(create + ")");
        // an existing table gets the missing columns, and every column the type and nullability the entity declares
        columns.forEach((column, sql) -> {
            String declared = sql.replace(" NOT NULL", "").replace(" UNIQUE", "");
            execute("ALTER TABLE " + table(type) + " ADD COLUMN IF NOT EXISTS " + column + " " + declared);
            execute("ALTER TABLE " + table(type) + " ALTER COLUMN " + column + " SET DATA TYPE " + declared);
            execute("ALTER TABLE " + table(type) + " ALTER COLUMN " + column + (sql.contains(" NOT NULL") ? " SET NOT NULL" : " DROP NOT NULL"));
        });
    }

    private static String sqlType(Method getter) {
        Class<?> type = getter.getReturnType();
        String sql;
        if (type == String.class) {
            StringLength length = getter.getAnnotation(StringLength.class);
            // A length above StringLength.MAX_LENGTH is used as given here, while Active Objects
            // refuses any such length unless it is UNLIMITED.
            sql = length == null ? "VARCHAR(255)" : length.value() == StringLength.UNLIMITED ? "CLOB" : "VARCHAR(" + length.value() + ")";
        } else if (type == int.class || type == Integer.class) {
            sql = "INT";
        } else if (type == long.class || type == Long.class) {
            sql = "BIGINT";
        } else if (type == boolean.class || type == Boolean.class) {
            sql = "BOOLEAN";
        } else if (type == double.class || type == Double.class) {
            sql = "DOUBLE";
        } else if (Date.class.isAssignableFrom(type)) {
            sql = "TIMESTAMP";
        } else if (type == byte[].class) {
            sql = "VARBINARY";
        } else {
            sql = "VARCHAR(255)";
        }
        return getter.isAnnotationPresent(NotNull.class) ? sql + " NOT NULL" : sql;
    }

    static String table(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        // The name here carries no prefix, while Active Objects puts AO_ and a hash of the
        // plug-in's key in front of every table name, @Table values included.
        return table != null ? table.value() : snake(type.getSimpleName());
    }

    /** The column of a getter or setter, or null when the method is neither. */
    static String column(String method) {
        for (String prefix : new String[] {"get", "set", "is"}) {
            if (method.startsWith(prefix) && method.length() > prefix.length()
                    && Character.isUpperCase(method.charAt(prefix.length()))) {
                return snake(method.substring(prefix.length()));
            }
        }
        return null;
    }

    private static String snake(String name) {
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
    }

    private synchronized void execute(String sql, Object... params) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private List<Map<String, Object>> query(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet result = statement.executeQuery()) {
                ResultSetMetaData meta = result.getMetaData();
                while (result.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        Object value = result.getObject(i);
                        row.put(meta.getColumnLabel(i), value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length()) : value);
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return rows;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            statement.setObject(i + 1, value instanceof Date && !(value instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((Date) value).getTime()) : value);
        }
    }

    /** One row behind an entity proxy: getters read it, setters change it, save() writes the changes. */
    private final class Row implements java.lang.reflect.InvocationHandler {

        private final Class<?> type;
        private final Map<String, Object> values;
        private final Map<String, Object> changed = new LinkedHashMap<>();

        Row(Class<?> type, Map<String, Object> values) {
            this.type = type;
            this.values = values;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if ("save".equals(name)) {
                if (!changed.isEmpty()) {
                    StringBuilder set = new StringBuilder();
                    changed.keySet().forEach(column -> set.append(set.length() == 0 ? "" : ", ").append(column).append(" = ?"));
                    List<Object> params = new ArrayList<>(changed.values());
                    params.add(values.get("ID"));
                    execute("UPDATE " + table(type) + " SET " + set + " WHERE ID = ?", params.toArray());
                    changed.clear();
                }
                return null;
            } else if ("equals".equals(name)) {
                return args[0] instanceof RawEntity && Proxy.isProxyClass(args[0].getClass())
                        && Proxy.getInvocationHandler(args[0]) instanceof Row other
                        && other.type == type && values.get("ID").equals(other.values.get("ID"));
            } else if ("hashCode".equals(name)) {
                return values.get("ID").hashCode();
            } else if ("toString".equals(name)) {
                return table(type) + values;
            } else if ("getEntityType".equals(name)) {
                return type;
            } else if (name.startsWith("set") && args != null && args.length == 1) {
                values.put(column(name), args[0]);
                changed.put(column(name), args[0]);
                return null;
            } else if (column(name) != null) {
                Object value = values.get(column(name));
                Class<?> returned = method.getReturnType();
                if (value == null && returned.isPrimitive()) {
                    return returned == boolean.class ? Boolean.FALSE : returned == long.class ? Long.valueOf(0) : Integer.valueOf(0);
                }
                if (value instanceof Number && (returned == Long.class || returned == long.class)) {
                    return ((Number) value).longValue();
                }
                return value;
            }
            // Any other entity call, getEntityManager among them, does nothing here and returns
            // null, while an Active Objects entity returns its entity manager.
            return null;
        }
    }
}
