/*
 * Stores name/value strings in a file-based H2 database under the working directory and reads them
 * back as SubProperty objects. Each method opens its own connection through DriverManager and
 * closes it before returning, so no connection is shared between calls. The sub_property table
 * must exist before insert, delete or findAll run, and create makes it. Any SQLException is
 * rethrown unchecked as IllegalStateException.
 */
package com.renvelor.util;

import com.renvelor.entitys.SubProperty;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

/**
 * 本地数据库（H2，文件位于工作目录下），一张 name/value 表
 */
public class DbUtils {

    /**
     * Fixed when the class loads from SystemUtils.USER_DIR, so a process started in another
     * directory opens a different database.
     */
    private static final String URL = "jdbc:h2:" + SystemUtils.USER_DIR + File.separator + "lwams";

    public static void create() {
        update("CREATE TABLE IF NOT EXISTS sub_property(name VARCHAR(255) PRIMARY KEY, property_value VARCHAR(4000))");
    }

    /**
     * name is the primary key, so inserting a name that is already stored fails with
     * IllegalStateException.
     */
    public static void insert(String name, String value) {
        update("INSERT INTO sub_property(name, property_value) VALUES (?, ?)", name, value);
    }

    /**
     * Deleting a name that is not stored changes zero rows and raises no error.
     */
    public static void delete(String name) {
        update("DELETE FROM sub_property WHERE name = ?", name);
    }

    public static List<SubProperty> findAll() {
        List<SubProperty> properties = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(URL);
             PreparedStatement statement = connection.prepareStatement("SELECT name, property_value FROM sub_property");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // Columns are read by position, 1 for name and 2 for property_value, matching the
                // SELECT order.
                properties.add(new SubProperty(resultSet.getString(1), resultSet.getString(2)));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    private static void update(String sql, String... params) {
        try (Connection connection = DriverManager.getConnection(URL);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters start at 1, so params[0] binds the first ?.
                statement.setString(i + 1, params[i]);
            }
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
