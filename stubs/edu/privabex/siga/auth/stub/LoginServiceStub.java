package edu.privabex.siga.auth.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import edu.privabex.siga.auth.CustomAuthProvider;
import edu.privabex.siga.auth.constants.Header;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;

//STAND-IN DEL SERVICIO DE LOGIN DE SIGA EN 127.0.0.1: DESCIFRA LAS CABECERAS Y VALIDA CON CustomAuthProvider
public class LoginServiceStub {

    private HttpServer server;
    private StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
    private CustomAuthProvider authProvider;
    private Set<String> tokens = ConcurrentHashMap.newKeySet();

    public LoginServiceStub(String password, CustomAuthProvider authProvider) throws IOException {
        encryptor.setPassword(password);
        this.authProvider = authProvider;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", this::login);
        server.createContext("/logout", this::logout);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public boolean tieneToken(String token) {
        return tokens.contains(token);
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        String username = descifrar(exchange, Header.HEADER_USERNAME);
        String clave = descifrar(exchange, Header.HEADER_PASSWORD);
        try {
            UserDetails user = authProvider.auth(username, new UsernamePasswordAuthenticationToken(username, clave));
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            exchange.getResponseHeaders().add(Header.HEADER_TOKEN, token);
            Map<String, Object> body = new HashMap<>();
            body.put("username", user.getUsername());
            body.put("aplicacion", descifrar(exchange, Header.HEADER_APP));
            body.put("ip", descifrar(exchange, Header.HEADER_IP));
            body.put("dispositivo", descifrar(exchange, Header.HEADER_DEVICE));
            responder(exchange, 200, body);
        } catch (AuthenticationException e) {
            responder(exchange, 401, Collections.singletonMap("message", e.getMessage()));
        }
    }

    private void logout(HttpExchange exchange) throws IOException {
        boolean vigente = tokens.remove(exchange.getRequestHeaders().getFirst(Header.HEADER_TOKEN));
        responder(exchange, vigente ? 200 : 401, Collections.singletonMap("message", vigente ? "Sesión cerrada" : "Sesión no válida"));
    }

    private String descifrar(HttpExchange exchange, String header) {
        return encryptor.decrypt(exchange.getRequestHeaders().getFirst(header));
    }

    //UTF-8 SIN CHARSET EN EL CONTENT-TYPE, COMO EL SERVICIO REAL
    private void responder(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        byte[] bytes = new ObjectMapper().writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
