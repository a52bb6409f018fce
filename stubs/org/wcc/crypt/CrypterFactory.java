/*
 * Stand-in for the crypto library's CrypterFactory. It knows the algorithm AES_CBC only.
 */
package org.wcc.crypt;

import org.wcc.framework.AppRuntimeException;

public final class CrypterFactory
{
    private CrypterFactory()
    {
    }

    /**
     * get crypter method by algorithm name
     * 
     * @param algorithm algorithm name
     * @return crypter
     */
    public static Crypter getCrypter( String algorithm )
    {
        if ( "AES_CBC".equals( algorithm ) )
        {
            return new Crypter();
        }
        throw new AppRuntimeException( "unsupported algorithm : " + algorithm, null );
    }
}
