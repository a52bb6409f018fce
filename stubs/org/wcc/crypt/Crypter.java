/*
 * Stand-in for the crypto library's Crypter: AES in CBC mode under a root key of random bytes in
 * wcc/root.key, relative to the working directory. The key is made on first use and read at every
 * call, so other processes and a replaced key are seen.
 */
package org.wcc.crypt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.wcc.framework.AppRuntimeException;

public class Crypter
{
    /**
     * root key file path
     */
    private static final Path ROOT_KEY_FILE = Paths.get( "wcc", "root.key" );

    /**
     * cipher transformation
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * root key length, AES-256
     */
    private static final int KEY_LENGTH = 32;

    /**
     * IV length, one AES block
     */
    private static final int IV_LENGTH = 16;

    /**
     * random source for keys and IVs
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    Crypter()
    {
    }

    /**
     * encrypt method with the root key
     * 
     * @param plain text to encrypt
     * @return Base64 of a fresh IV followed by the cipher text
     */
    public String encryptByRootKey( String plain )
    {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes( iv );
        try
        {
            byte[] cipherText = cipher( Cipher.ENCRYPT_MODE, iv ).doFinal( plain.getBytes( StandardCharsets.UTF_8 ) );
            byte[] ivAndCipherText = Arrays.copyOf( iv, IV_LENGTH + cipherText.length );
            System.arraycopy( cipherText, 0, ivAndCipherText, IV_LENGTH, cipherText.length );
            return Base64.getEncoder().encodeToString( ivAndCipherText );
        }
        catch ( GeneralSecurityException e )
        {
            throw new AppRuntimeException( "encrypt by root key fail", e );
        }
    }

    /**
     * decrypt method with the root key
     * 
     * @param cipherText text that encryptByRootKey returned
     * @return plain, or null when the text is not a cipher of the current root key
     */
    public String decryptByRootKey( String cipherText )
    {
        try
        {
            byte[] ivAndCipherText = Base64.getDecoder().decode( cipherText );
            if ( ivAndCipherText.length < IV_LENGTH )
            {
                return null;
            }
            byte[] plain = cipher( Cipher.DECRYPT_MODE, Arrays.copyOf( ivAndCipherText, IV_LENGTH ) )
                .doFinal( ivAndCipherText, IV_LENGTH, ivAndCipherText.length - IV_LENGTH );
            return new String( plain, StandardCharsets.UTF_8 );
        }
        catch ( IllegalArgumentException | GeneralSecurityException e )
        {
            return null;
        }
    }

    /**
     * write fresh random bytes as the root key
     * 
     * @throws IOException when the file cannot be written
     */
    static void newRootKey() throws IOException
    {
        byte[] rootKey = new byte[KEY_LENGTH];
        RANDOM.nextBytes( rootKey );
        Files.createDirectories( ROOT_KEY_FILE.getParent() );
        Files.write( ROOT_KEY_FILE, rootKey );
    }

    /**
     * cipher under the current root key, made on first use
     * 
     * @param mode encrypt or decrypt mode
     * @param iv initialization vector
     * @return initialized cipher
     * @throws GeneralSecurityException when the cipher cannot be made
     */
    private static Cipher cipher( int mode, byte[] iv ) throws GeneralSecurityException
    {
        byte[] rootKey;
        try
        {
            if ( !Files.exists( ROOT_KEY_FILE ) )
            {
                newRootKey();
            }
            rootKey = Files.readAllBytes( ROOT_KEY_FILE );
        }
        catch ( IOException e )
        {
            throw new AppRuntimeException( "read root key fail", e );
        }
        Cipher cipher = Cipher.getInstance( TRANSFORMATION );
        cipher.init( mode, new SecretKeySpec( rootKey, "AES" ), new IvParameterSpec( iv ) );
        return cipher;
    }
}
