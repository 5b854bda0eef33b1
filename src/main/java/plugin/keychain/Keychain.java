/*
 * Keeps one RSA key pair in the Android KeyStore under a fixed alias, creating it the first time a
 * Keychain is built, and uses it to turn strings into Base64 ciphertext and back. The public key
 * encrypts and the private key decrypts. sha256 gives a hex digest. The loaded store is a static
 * field that every instance shares, and each constructor loads it again. Failures are logged
 * through RBUtils.print and reported as an empty string.
 */
package plugin.keychain;

import android.app.Activity;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class Keychain {

    private Activity activity;
    /**
     * Creation, encryption and decryption all look up this one alias, so changing it makes earlier
     * ciphertext undecryptable.
     */
    private static String keyAlias = "plugin-keychain";
    /**
     * Static, so all instances share it, and each new Keychain replaces it with a freshly loaded
     * store.
     */
    private static KeyStore keyStore;

    public Keychain() {
        activity = CoronaEnvironment.getCoronaActivity();
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore provider must be loaded, with a null parameter, before
            // containsAlias or getEntry can be used.
            keyStore.load(null);
            createKeyPair();
        } catch (Exception ex) {
        }
    }

    private void createKeyPair() {
        try {

            //if already created, dont create it again
            if (keyStore.containsAlias(keyAlias)) return;

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The certificate is valid from now until 100 years later.
            end.add(Calendar.YEAR, 100);

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(activity)
                    .setAlias(keyAlias)
                    .setSubject(new X500Principal("CN=Plugin-Keychain, O=Android Authority"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();

            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            kpg.initialize(spec);
            // The returned pair is not kept because the provider stores it under keyAlias, where
            // encrypt and decrypt fetch it.
            kpg.generateKeyPair();
        } catch (Exception e) {

            RBUtils.print("Exception " + e.getMessage() + " occured");
            RBUtils.print(Log.getStackTraceString(e));
        }
    }

    public String encrypt(String clearText) {
        try {
            // With a null protection parameter, getEntry returns the stored entry, and the public
            // key is read from its certificate.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, null);
            PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

            Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
            cipherOutputStream.write(clearText.getBytes("UTF-8"));
            // Closing finishes the cipher and writes the encrypted block into outputStream, so the
            // bytes must be read only after this.
            cipherOutputStream.close();

            byte[] encryptedBytes = outputStream.toByteArray();
            // Base64.DEFAULT may insert line breaks, and decrypt decodes with the same flag, which
            // accepts them.
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (Exception e) {
            RBUtils.print("Exception " + e.getMessage() + " occured");
            RBUtils.print(Log.getStackTraceString(e));
            // An empty string means failure, and callers test for it.
            return "";
        }
    }

    public String decrypt(String encryptedTextB64) {
        try{
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, null);
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();

            Cipher outputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            outputCipher.init(Cipher.DECRYPT_MODE, privateKey);

            // Malformed Base64 makes decode throw, which is caught below and gives "".
            byte[] encryptedBytes = Base64.decode(encryptedTextB64, Base64.DEFAULT);

            // Reads the plaintext one byte at a time until -1, collecting it in a list and then
            // copying it into an array.
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encryptedBytes), outputCipher);
            ArrayList<Byte> values = new ArrayList<Byte>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }

            return new String(bytes, 0, bytes.length, "UTF-8");
        }catch(Exception e) {
            RBUtils.print("Exception " + e.getMessage() + " occured");
            RBUtils.print(Log.getStackTraceString(e));
            return "";
        }


    }

    public String sha256(String strData) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(strData.getBytes("UTF-8"));
            byte[] dataSHA = md.digest();
            // BigInteger(1, …) treats the digest as positive, and %064x pads with leading zeros,
            // so a digest starting with byte 0x0a prints as "0a…" rather than "a…".
            return String.format("%064x", new BigInteger(1, dataSHA));
        } catch (Exception e) {

            RBUtils.print("Exception " + e.getMessage() + " occured");
            RBUtils.print(Log.getStackTraceString(e));
            return "";
        }
    }

}
