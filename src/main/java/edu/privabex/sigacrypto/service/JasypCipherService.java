package edu.privabex.sigacrypto.service;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

public class JasypCipherService {

    private StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();

    //LA CLAVE ES LA QUE SE COMPARTE CON EL SERVICIO DE LOGIN
    public JasypCipherService(String password) {
        encryptor.setPassword(password);
    }

    public String encryptMessage(String message) {
        // A random salt is used each call, so equal inputs give different ciphertexts.
        return encryptor.encrypt(message);
    }
}
