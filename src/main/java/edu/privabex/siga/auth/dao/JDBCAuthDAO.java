/*
 * Implements the auth lookups as single-value calls to scalar database functions, through a
 * JdbcTemplate built from the injected DataSource.
 */
package edu.privabex.siga.auth.dao;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

public class JDBCAuthDAO implements AuthDAO {

    private JdbcTemplate jdbcTemplate;

    @Autowired
    public void setDataSource(DataSource dataSource) {
        jdbcTemplate = new JdbcTemplate(dataSource);
    }

    @Override
    @Transactional(readOnly = true)
    public int getLogin(String login, String passSHA, String passMd5) {
        // Returns whatever integer UDF_GET_LOGIN yields; the caller treats values above zero as a
        // valid login.
        return jdbcTemplate.queryForObject("select dbo.UDF_GET_LOGIN(?,?,?)",
                new Object[]{login, passSHA, passMd5}, Integer.class);
    }

    @Override
    public Map<String, Object> bloqueoUsuario(int idAlumno) {
        String sql = "select dbo.UDF_GET_BLOQUEO(?)";
        String mensaje = jdbcTemplate.queryForObject(sql, new Object[]{idAlumno}, String.class);

        Map<String, Object> data = new HashMap<>();
        // A non-empty message means the student is blocked; an empty string gives bloqueo false
        // with an empty mensaje.
        data.put("bloqueo", mensaje.length() > 0);
        data.put("mensaje", mensaje);
        return data;
    }
}
