/*
 * Wraps configuration bytes in a container encrypted with AES and unwraps them again. crypt puts a
 * 100-byte password block in front of the data, encrypts the result with the class key, and adds
 * the five-byte header in front. decrypt reverses these steps and compares the password block.
 * loadConfig removes the block without checking it and then unmarshals the XML. Encrypted data is
 * recognised only by its header bytes.
 */
package de.dorlevex.server.config;

import de.dorlevex.server.IOlapError;
import de.dorlevex.server.repository.IRepository;
import de.dorlevex.xml.data.config.ConfigurationType;
import de.dorlevex.xml.util.XMLHelper;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ModelCrypter {

    /**
     * crypt, decrypt, loadConfig and buildPassword all assume this block size, so changing it
     * shifts where the model data starts.
     */
    private static int PASSWORD_LENGTH = 100;
    private static byte[] cryptHeader = {'C', 'R', 'Y', 'P', 'T'};
    // 128-bit AES key
    private static byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};


    public static ConfigurationType loadConfig(IRepository repository, String modelName) throws Exception {
        byte[] model = repository.loadResource(modelName);
        if (model == null)
            throw new IOlapError("Unable to load model '" + modelName + "' (unable to load config-file)");
        // Resources without the header skip this step and go straight to the XML parser.
        if (startsWith(model, cryptHeader)) {
            byte[] cypher = new byte[model.length - cryptHeader.length];
            System.arraycopy(model, cryptHeader.length, cypher, 0, cypher.length);
            byte[] passModel = decryptData(cypher);
            // Drops the password block, so 1,000 decrypted bytes leave a 900-byte model.
            model = new byte[passModel.length - PASSWORD_LENGTH];
            System.arraycopy(passModel, PASSWORD_LENGTH, model, 0, model.length);
        }
        return XMLHelper.unmarshal(model, ConfigurationType.class);
    }


    private static boolean startsWith(byte[] cypher, byte[] cryptHeader) {
        if (cypher.length < cryptHeader.length)
            return false;
        for (int n=0; n<cryptHeader.length; n++) {
            if (cypher[n] != cryptHeader[n])
                return false;
        }
        return true;
    }

    public static byte[] crypt(byte[] model, String password) throws Exception {
        byte[] cypher = new byte[PASSWORD_LENGTH + model.length];
        byte[] p = buildPassword(password);
        System.arraycopy(p, 0, cypher, 0, p.length);
        System.arraycopy(model, 0, cypher, PASSWORD_LENGTH, model.length);
        cypher = encryptData(cypher);
        byte[] r = new byte[cryptHeader.length + cypher.length];
        System.arraycopy(cryptHeader, 0, r, 0, cryptHeader.length);
        System.arraycopy(cypher, 0, r, cryptHeader.length, cypher.length);
        return r;
    }

    public static byte[] decrypt(byte[] model, String password) throws Exception {
        // Skips as many bytes as the header has without checking them, so the input is expected to
        // carry the header, as isEncrypted checks.
        byte[] cypher = new byte[model.length - cryptHeader.length];
        System.arraycopy(model, cryptHeader.length, cypher, 0, cypher.length);
        byte[] plainModel = decryptData(cypher);
        byte[] pass = buildPassword(password);
        // All 100 bytes are compared, including the zero padding, so a password that is only a
        // prefix of the stored one does not match.
        if (!startsWith(plainModel, pass))
            throw new Exception("Wrong password");
        byte[] r = new byte[plainModel.length - PASSWORD_LENGTH];
        System.arraycopy(plainModel, PASSWORD_LENGTH, r, 0, r.length);
        return r;
    }

    private static byte[] encryptData(byte[] message) throws Exception {
        // Uses the provider's default mode and padding for "AES"; decryptData requests the same
        // transformation so that it can read this output.
        Cipher  c = Cipher.getInstance("AES");
        SecretKeySpec k = new SecretKeySpec(key, "AES");
        c.init(Cipher.ENCRYPT_MODE, k);
        return c.doFinal(message);
    }

    private static byte[] decryptData(byte[] cypher) throws Exception {
        Cipher  c = Cipher.getInstance("AES");
        SecretKeySpec k = new SecretKeySpec(key, "AES");
        c.init(Cipher.DECRYPT_MODE, k);
        return c.doFinal(cypher);
    }

    private static byte[] buildPassword(String password) throws Exception {
        byte[] s = new byte[PASSWORD_LENGTH];
        // The copy length comes from the string's character count and is capped at 99, so the last
        // byte of the block stays zero; a 150-character ASCII password keeps only its first 99
        // bytes.
        System.arraycopy(password.getBytes("UTF8"), 0, s, 0, Math.min(PASSWORD_LENGTH-1, password.length()));
        return s;
    }

    public static boolean isEncrypted(byte[] model) {
        return startsWith(model, cryptHeader);
    }



}
