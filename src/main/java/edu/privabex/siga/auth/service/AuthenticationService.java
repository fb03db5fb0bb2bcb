/*
 * Signs users in and out through a remote authentication service over HTTP. Login posts the
 * username, password, client IP, device description and application name as encrypted headers,
 * then returns a map with the session token from a response header plus the response body, or an
 * error message. Logout posts the application and token the same way and only logs failures. Each
 * call builds its own RestTemplate, so no HTTP client state is shared between calls.
 */
package edu.privabex.siga.auth.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import edu.privabex.siga.auth.constants.Header;
import edu.privabex.siga.auth.exception.CustomError;
import edu.privabex.siga.auth.util.HttpUtil;
import edu.privabex.siga.auth.util.RestUtil;
import edu.privabex.siga.util.Util;
import edu.privabex.sigacrypto.service.JasypCipherService;

import eu.bitwalker.useragentutils.UserAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class AuthenticationService {

    private JasypCipherService jasypCipherService;

    public AuthenticationService(JasypCipherService jasypCipherService) {
        this.jasypCipherService = jasypCipherService;
    }
    private static final Logger LOGGER = Logger.getLogger(AuthenticationService.class);

    public Map<String, Object> getByLogin(String username, String clave, String aplicacion, String serviceLogin, HttpServletRequest request) {

        Map<String, Object> resp = new HashMap<>();
        // token is preset to null so callers find the key even when the request fails.
        resp.put("token", null);

        RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());

        HttpHeaders headers = new HttpHeaders();

        List<MediaType> mediaTypes = new ArrayList<>();
        mediaTypes.add(MediaType.APPLICATION_JSON);
        headers.setAccept(mediaTypes);
        headers.setContentType(MediaType.APPLICATION_JSON);

        // The login data travels in encrypted headers; the request body is only the placeholder
        // string 'parameters'.
        headers.add(Header.HEADER_USERNAME, jasypCipherService.encryptMessage(username));
        headers.add(Header.HEADER_PASSWORD, jasypCipherService.encryptMessage(clave));
        headers.add(Header.HEADER_IP, jasypCipherService.encryptMessage(request.getRemoteAddr()));
        headers.add(Header.HEADER_DEVICE, jasypCipherService.encryptMessage(getDevice(request)));
        headers.add(Header.HEADER_APP, jasypCipherService.encryptMessage(aplicacion));

        HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
        restTemplate.setMessageConverters(HttpUtil.getMessageConverters(restTemplate.getMessageConverters()));

        try {
            ResponseEntity<Map> result = restTemplate.postForEntity(serviceLogin, entity, Map.class);
            HttpHeaders respHeaders = result.getHeaders();
            // The token is read from the X-Auth-Token response header, not the body; body entries
            // are merged afterwards and can overwrite any key, including token.
            resp.put("token", respHeaders.getFirst(Header.HEADER_TOKEN));
            resp.putAll(result.getBody());
        } catch (HttpStatusCodeException e) {
            // For statuses RestUtil treats as errors, the body is parsed as a CustomError and its
            // message, passed through Util.replaceAll, is returned; if parsing fails, a generic
            // message with the status code is returned instead.
            if (RestUtil.isError(e.getStatusCode())) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    CustomError error = mapper.readValue(e.getResponseBodyAsString(), CustomError.class);
                    resp.put("error", Util.replaceAll(error.getMessage()));
                } catch (IOException ex) {
                    resp.put("error", "Error " + e.getStatusCode() + "  - Contactar al administrador");
                    LOGGER.fatal(null, e);
                }

            } else {
                // Other HTTP status failures get a generic message. Exceptions that are not
                // HttpStatusCodeException, such as connection failures, are not caught here and
                // reach the caller.
                resp.put("error", "Error: Contactar al administrador");
                LOGGER.fatal(null, e);
            }
        }
        return resp;
    }

    /**
     * Failures of any kind are logged and swallowed, so the caller never learns whether logout
     * succeeded. The token header is sent as given, while the application name is encrypted.
     */
    public void logout(String serviceLogout, String token, String aplicacion) {
        try {
            RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory());
            HttpHeaders headers = new HttpHeaders();
            headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.add(Header.HEADER_APP, jasypCipherService.encryptMessage(aplicacion));
            headers.add(Header.HEADER_TOKEN, token);
            HttpEntity<String> entity = new HttpEntity<>("parameters", headers);
            restTemplate.setMessageConverters(HttpUtil.getMessageConverters(restTemplate.getMessageConverters()));
            restTemplate.exchange(serviceLogout, HttpMethod.POST, entity, Void.class);
        } catch (Exception ex) {
            LOGGER.fatal(null, ex);
            System.err.println(ex);
        }
    }

    /**
     * Describes the client as browser(version) - operating system, taken from the parsed
     * User-Agent header; this text is sent, encrypted, as the device header at login.
     */
    public String getDevice(HttpServletRequest request) {
        UserAgent userAgent = UserAgent.parseUserAgentString(request.getHeader(Header.USER_AGENT));
        return userAgent.getBrowser() + "(" + userAgent.getBrowserVersion() + ") - " + userAgent.getOperatingSystem();
    }
}
