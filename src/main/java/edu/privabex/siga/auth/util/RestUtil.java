/*
 * Flags 4xx and 5xx HTTP statuses as errors; 1xx to 3xx do not count.
 */
package edu.privabex.siga.auth.util;

import org.springframework.http.HttpStatus;

public class RestUtil {

    public static boolean isError(HttpStatus status) {
        return status.is4xxClientError() || status.is5xxServerError();
    }
}
