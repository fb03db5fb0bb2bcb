/*
 * Database checks for logins and for a student's block status.
 */
package edu.privabex.siga.auth.dao;

import java.util.Map;

public interface AuthDAO {

    public int getLogin(String login, String passSHA, String passMd5);

    public Map<String, Object> bloqueoUsuario( int idAlumno);

}
