/*
 * Shared fixture and runnable demo: builds a Spring context with a fresh embedded database, the
 * JDBC DAO and the auth provider, inserts student login rows and supplies a browser-like request.
 * main walks the whole cycle: direct auth, block lookups, a failed and a successful remote login,
 * then logout and a check that the token is gone.
 */
package edu.privabex.siga.auth;

import edu.privabex.siga.auth.dao.JDBCAuthDAO;
import edu.privabex.siga.auth.service.AuthenticationService;
import edu.privabex.siga.auth.stub.LoginServiceStub;
import edu.privabex.sigacrypto.service.JasypCipherService;

import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

//EJEMPLO: HACE LA PARTE DE LA APLICACION WEB DE SIGA
public class Ejemplo {

    /**
     * The cipher service and the login server must share this password, or the server cannot
     * decrypt the headers.
     */
    public static final String CLAVE_JASYPT = "clave-compartida";

    public static AnnotationConfigApplicationContext contexto() {
        AnnotationConfigApplicationContext contexto = new AnnotationConfigApplicationContext();
        contexto.registerBean(DataSource.class,
                () -> new EmbeddedDatabaseBuilder().generateUniqueName(true).addScript("schema.sql").build());
        contexto.registerBean(JDBCAuthDAO.class);
        contexto.registerBean(CustomAuthProvider.class);
        // refresh instantiates the registered beans; the caller receives a started context and
        // must close it.
        contexto.refresh();
        return contexto;
    }

    public static void agregarAlumno(AnnotationConfigApplicationContext contexto, int idAlumno, String login, String clave, String bloqueo) {
        // Columns are filled by position: id, login, password hash, block text; the tests treat an
        // empty block text as not blocked.
        new JdbcTemplate(contexto.getBean(DataSource.class))
                .update("insert into dbo.ALUMNO_LOGIN values (?, ?, ?, ?)", idAlumno, login, clave, bloqueo);
    }

    public static MockHttpServletRequest request() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // This User-Agent is what comes back as the device, FIREFOX(60.0) - LINUX in the tests.
        request.addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Firefox/60.0");
        request.setRemoteAddr("192.168.10.25");
        return request;
    }

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext contexto = contexto()) {
            agregarAlumno(contexto, 1, "jperez@pregrado", DigestUtils.sha256Hex("clave123"), "");
            agregarAlumno(contexto, 2, "mruiz@postgrado", DigestUtils.md5Hex("antigua"), "Deuda pendiente");
            CustomAuthProvider provider = contexto.getBean(CustomAuthProvider.class);
            System.out.println(provider.auth("jperez", new UsernamePasswordAuthenticationToken("jperez", "clave123")));
            System.out.println(provider.bloqueoUsuario(1) + " " + provider.bloqueoUsuario(2));

            LoginServiceStub servicio = new LoginServiceStub(CLAVE_JASYPT, provider);
            String url = servicio.getUrl();
            AuthenticationService service = new AuthenticationService(new JasypCipherService(CLAVE_JASYPT));
            // Wrong password: the printed map carries the error and no token.
            System.out.println(service.getByLogin("mruiz", "otra", "SIGA", url + "/login", request()));
            Map<String, Object> resp = service.getByLogin("mruiz", "antigua", "SIGA", url + "/login", request());
            System.out.println(resp);
            String token = (String) resp.get("token");
            // Uses the token from the successful login, so tieneToken below should print false.
            service.logout(url + "/logout", token, "SIGA");
            System.out.println("logout, token vigente: " + servicio.tieneToken(token));
            servicio.stop();
        }
    }
}
