/*
 * Runs the settings statements through a JdbcTemplate over the given data source. find assembles a
 * SELECT from the caller's pieces and binds params, limit and offset as arguments. saveOrUpdate
 * and delete key on the property column.
 */
package org.prinevik.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import org.prinevik.commons.spring.model.Setting;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The settings table of the current profile's database; the data source creates it when missing.
 */
public class SetupDao {

    private final JdbcTemplate jdbcTemplate;

    public SetupDao(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * @param condition the WHERE clause, as the caller gives it
     * @param sort a column to order by, or null
     */
    public Collection<Setting> find(String condition, Object[] params, String sort, Boolean desc, Integer start, Integer rows) {
        // The condition is appended verbatim, so it must start with WHERE (e.g. "WHERE
        // property=?") and its placeholders must line up with params.
        String sql = "SELECT property, setting_value FROM app_setting " + (condition != null ? condition : "");
        List<Object> args = new ArrayList<>();
        if (params != null) {
            args.addAll(List.of(params));
        }
        if (sort != null) {
            // desc counts only when sort is given, and null or false both mean ascending.
            sql += " ORDER BY " + sort + (Boolean.TRUE.equals(desc) ? " DESC" : "");
        }
        // LIMIT comes before OFFSET. For example, rows 10 and start 20 give "LIMIT ? OFFSET ?"
        // with 10 and 20 appended after params.
        if (rows != null) {
            sql += " LIMIT ?";
            args.add(rows);
        }
        if (start != null) {
            sql += " OFFSET ?";
            args.add(start);
        }
        return jdbcTemplate.query(sql, (rs, i) -> {
            Setting setting = new Setting();
            setting.setProperty(rs.getString(1));
            setting.setValue(rs.getString(2));
            return setting;
        }, args.toArray());
    }

    public void saveOrUpdate(Setting setting) {
        // H2's MERGE ... KEY inserts the row or replaces the value of an existing property, so
        // saving twice leaves one row.
        jdbcTemplate.update("MERGE INTO app_setting (property, setting_value) KEY (property) VALUES (?, ?)", setting.getProperty(), setting.getValue());
    }

    public void delete(Setting setting) {
        // Only the property is used. Deleting an absent property changes no rows and raises
        // nothing.
        jdbcTemplate.update("DELETE FROM app_setting WHERE property=?", setting.getProperty());
    }
}
