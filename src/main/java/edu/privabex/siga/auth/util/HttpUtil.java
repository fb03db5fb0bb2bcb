/*
 * Appends to a caller's converter list a Jackson converter that parses any response body as JSON.
 */
package edu.privabex.siga.auth.util;

import java.util.Collections;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

public class HttpUtil {

    //AGREGA UN CONVERTIDOR JSON QUE LEE LA RESPUESTA SEA CUAL SEA SU CONTENT-TYPE
    public static List<HttpMessageConverter<?>> getMessageConverters(List<HttpMessageConverter<?>> converters) {
        MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        converter.setSupportedMediaTypes(Collections.singletonList(MediaType.ALL));
        // The given list is changed in place, so it must be modifiable, and converters already in
        // it keep their earlier place.
        converters.add(converter);
        return converters;
    }
}
