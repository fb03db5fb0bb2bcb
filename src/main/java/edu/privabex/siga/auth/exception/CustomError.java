package edu.privabex.siga.auth.exception;

//CUERPO JSON DEL ERROR QUE DEVUELVE EL SERVICIO DE LOGIN DE SIGA
public class CustomError {

    /**
     * Matches the "message" key of the login service's error body.
     */
    private String message;

    public String getMessage() {
        return message;
    }
}
