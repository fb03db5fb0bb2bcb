package edu.privabex.siga.util;

import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

public class Util {

    //CORRIGE UN MENSAJE UTF-8 LEIDO COMO ISO-8859-1; SI YA ES CORRECTO SE DEVUELVE IGUAL
    public static String replaceAll(String mensaje) {
        try {
            // Each char becomes one byte, then the bytes are read as UTF-8, so "Ã±" becomes "ñ".
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(StandardCharsets.ISO_8859_1.newEncoder().encode(CharBuffer.wrap(mensaje))).toString();
        } catch (CharacterCodingException e) {
            // Chars outside Latin-1, or bytes that are not valid UTF-8, leave the text unchanged.
            return mensaje;
        }
    }
}
