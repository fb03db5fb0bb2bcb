/*
 * Authenticates a username and password against the database by hashing the password with both
 * SHA-256 and MD5 and asking the DAO to check up to three login variants in turn: the name with
 * the pregrado suffix, then with the posgrado suffix, then the bare name. The first variant
 * accepted becomes the principal of the returned User; if none is accepted,
 * BadCredentialsException is thrown.
 */
package edu.privabex.siga.auth;

import edu.privabex.siga.auth.dao.AuthDAO;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;

public class CustomAuthProvider {

    @Autowired
    private AuthDAO authDAO;
    public static final String LOGIN_PREGRADO = "@pregrado";
    public static final String LOGIN_POSGRADO = "@postgrado";

    public UserDetails auth(String username, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {

        // Both hashes are computed once from the raw credentials and passed to every DAO call.
        String hashedPassMd5 = DigestUtils.md5Hex(authentication.getCredentials().toString());
        String hashedPassSHA256 = DigestUtils.sha256Hex(authentication.getCredentials().toString());
        boolean resp = false;
        String usuario;

        // Trimming happens before the blank check, so a name made only of spaces is rejected too.
        username = username.trim();

        if (username.isEmpty()) {
            throw new BadCredentialsException("El nombre del usuario esta en blanco.");
        }

        //CORRIGE LA Ñ RECIBIDA CON CODIFICACION INCORRECTA
        username = username.replaceAll("Ã±", "ñ");

        // A single trailing @ is dropped, so 'ana@' is tried as 'ana@pregrado' rather than
        // 'ana@@pregrado'.
        if (username.endsWith("@")) {
            username = username.substring(0, username.length() - 1);
        }

        //VALIDAMOS PREGRADO
        usuario = username + LOGIN_PREGRADO;
        // Any count above zero from the DAO counts as a match; zero or a negative value means no
        // match.
        resp = authDAO.getLogin(usuario, hashedPassSHA256, hashedPassMd5) > 0;

        //VALIDAMOS POSGRADO
        if (!resp) {
            usuario = username + LOGIN_POSGRADO;
            resp = authDAO.getLogin(usuario, hashedPassSHA256, hashedPassMd5) > 0;
        }

        //VALIDAMOS LOGIN SIN SUFIJO
        if (!resp) {
            usuario = username;
            resp = authDAO.getLogin(usuario, hashedPassSHA256, hashedPassMd5) > 0;
        }

        //ERROR AL VALIDAR
        if (!resp) {
            throw new BadCredentialsException("Usuario y/o clave incorrecto");
        }

        //LA CLAVE DEL USUARIO GUARDA AMBOS HASHES SEPARADOS POR "!!!"
        if (resp) {
            // usuario holds the variant that matched, so the principal name can carry a suffix the
            // user never typed.
            return new User(usuario, String.format("%s!!!%s", hashedPassSHA256, hashedPassMd5), verifyRoles());
        } else {
            throw new BadCredentialsException("Error al cargar datos");
        }
    }

    /**
     * Returns a new, empty set on each call, so authenticated users carry no authorities.
     */
    private Set<GrantedAuthority> verifyRoles() {
        Set<GrantedAuthority> authorities = new HashSet<>();
        return authorities;
    }

    public Map<String, Object> bloqueoUsuario(int idAlumno) {
        return authDAO.bloqueoUsuario(idAlumno);
    }

}
