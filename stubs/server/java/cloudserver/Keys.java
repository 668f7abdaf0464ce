/*
 * Stand-in for the cloud store's servers (see CloudServer): the private half of the key the app
 * encrypts its install ids with (res/raw/jftp_rsa_key), read from cloudserver.privateKey.
 */
package cloudserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

class Keys {

    /** The text the app encrypted and Base64-encoded, or null when it is not that. */
    static String decrypt(String base64) {
        if (base64 == null) {
            return null;
        }
        try {
            byte[] der = Files.readAllBytes(Paths.get(System.getProperty("cloudserver.privateKey", "stubs/server/jftp_rsa_private.der")));
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            CloudServer.log("could not decrypt an install id: " + e);
            return null;
        }
    }
}
