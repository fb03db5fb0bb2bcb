/*
 * Tests the login path end to end: the provider reads student rows from an embedded database, and
 * the authentication service sends encrypted credentials to a local HTTP login server that
 * validates them through that same provider. All static fields are built when the class loads,
 * before iniciar inserts the rows, so every test shares one context, one database and one running
 * server, which cerrar stops afterwards.
 */
package edu.privabex.siga.auth;

import static org.junit.Assert.*;

import edu.privabex.siga.auth.service.AuthenticationService;
import edu.privabex.siga.auth.stub.LoginServiceStub;
import edu.privabex.siga.util.Util;
import edu.privabex.sigacrypto.service.JasypCipherService;

import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.userdetails.UserDetails;

public class AuthTest {

    /**
     * Static initialisers run top to bottom, so contexto exists before provider is fetched from
     * it.
     */
    private static AnnotationConfigApplicationContext contexto = Ejemplo.contexto();
    private static CustomAuthProvider provider = contexto.getBean(CustomAuthProvider.class);
    /**
     * Built with the same Jasypt password as the server created in iniciar, so headers encrypted
     * here decrypt there.
     */
    private static AuthenticationService service = new AuthenticationService(new JasypCipherService(Ejemplo.CLAVE_JASYPT));
    private static LoginServiceStub servicio;
    /**
     * SHA-256 hex of "clave", stored for rows 1, 2 and 4; row 3 stores an MD5 hex instead.
     */
    private static final String SHA = DigestUtils.sha256Hex("clave");

    @BeforeClass
    public static void iniciar() throws Exception {
        // Two logins share the prefix ana with different suffixes to show which one auth picks;
        // row 2 carries a block text, row 3 an MD5 password, row 4 has no @ suffix and contains ñ.
        Ejemplo.agregarAlumno(contexto, 1, "ana@pregrado", SHA, "");
        Ejemplo.agregarAlumno(contexto, 2, "ana@postgrado", SHA, "Deuda pendiente");
        Ejemplo.agregarAlumno(contexto, 3, "mruiz@postgrado", DigestUtils.md5Hex("antigua"), "");
        Ejemplo.agregarAlumno(contexto, 4, "nuñez", SHA, "");
        servicio = new LoginServiceStub(Ejemplo.CLAVE_JASYPT, provider);
    }

    @AfterClass
    public static void cerrar() {
        servicio.stop();
        contexto.close();
    }

    private static UserDetails auth(String username, String clave) {
        // The same raw text is passed as username and as principal, so the provider receives
        // untrimmed input.
        return provider.auth(username, new UsernamePasswordAuthenticationToken(username, clave));
    }

    private static Map<String, Object> getByLogin(String clave, String ruta) {
        // Always logs in as ana for SIGA; ruta picks the server path, and a path with no handler
        // exercises the error branch.
        return service.getByLogin("ana", clave, "SIGA", servicio.getUrl() + ruta, Ejemplo.request());
    }

    @Test
    public void authDevuelvePregradoPrimeroConAmbosHashes() {
        UserDetails user = auth("ana", "clave");
        assertEquals("ana@pregrado", user.getUsername());
        // Expects the password to hold both the SHA-256 and the MD5 hex of "clave", joined by
        // "!!!".
        assertEquals(SHA + "!!!" + DigestUtils.md5Hex("clave"), user.getPassword());
    }

    @Test
    public void authPruebaPostgradoConMd5YLuegoSinSufijoCorrigiendoEnie() {
        assertEquals("mruiz@postgrado", auth("mruiz", "antigua").getUsername());
        // " nuÃ±ez@ " is expected to reach row 4, which needs trimming, dropping the trailing @
        // and repairing the ñ read as ISO-8859-1.
        assertEquals("nuñez", auth(" nuÃ±ez@ ", "clave").getUsername());
    }

    @Test
    public void authRechazaNombreEnBlancoYClaveIncorrecta() {
        // Each case pairs a username with the exact BadCredentialsException message; fail()
        // catches auth returning normally.
        for (String[] caso : new String[][]{{" ", "El nombre del usuario esta en blanco."}, {"ana", "Usuario y/o clave incorrecto"}}) {
            try {
                auth(caso[0], "otra");
                fail();
            } catch (BadCredentialsException e) {
                assertEquals(caso[1], e.getMessage());
            }
        }
    }

    @Test
    public void bloqueoUsuarioDevuelveElMensaje() {
        // Row 2's block text comes back with bloqueo true; row 1's empty text gives false.
        assertEquals("{mensaje=Deuda pendiente, bloqueo=true}", provider.bloqueoUsuario(2).toString());
        assertEquals(false, provider.bloqueoUsuario(1).get("bloqueo"));
    }

    @Test
    public void getByLoginDevuelveTokenYCuerpo() {
        Map<String, Object> resp = getByLogin("clave", "/login");
        // The token taken from the response must be one the server registered.
        assertTrue(servicio.tieneToken((String) resp.get("token")));
        assertEquals("ana@pregrado", resp.get("username"));
        // The device is derived from the User-Agent set in Ejemplo.request: Firefox/60.0 on X11;
        // Linux gives FIREFOX(60.0) - LINUX.
        assertEquals("FIREFOX(60.0) - LINUX", resp.get("dispositivo"));
    }

    @Test
    public void getByLoginDevuelveElError() {
        Map<String, Object> resp = getByLogin("otra", "/login");
        assertNull(resp.get("token"));
        // A wrong password yields the server's 401 message under error and no token; /otro has no
        // handler, so the server answers 404 and the service turns that into a generic message.
        assertEquals("Usuario y/o clave incorrecto", resp.get("error"));
        assertEquals("Error 404 NOT_FOUND  - Contactar al administrador", getByLogin("clave", "/otro").get("error"));
    }

    @Test
    public void logoutEliminaElToken() {
        String token = (String) getByLogin("clave", "/login").get("token");
        // The token is sent back to the server, which removes it from its set.
        service.logout(servicio.getUrl() + "/logout", token, "SIGA");
        assertFalse(servicio.tieneToken(token));
    }

    @Test
    public void replaceAllCorrigeSoloElMensajeMalLeido() {
        // Ã³, Ã¡ and Ã± are UTF-8 bytes read as ISO-8859-1 and get repaired; correct text such as
        // ó re-encodes to a lone byte that is invalid UTF-8, so it is returned unchanged.
        assertEquals("Sesión no válida, ñ", Util.replaceAll("SesiÃ³n no vÃ¡lida, Ã±"));
        assertEquals("Sesión no válida", Util.replaceAll("Sesión no válida"));
    }
}
