/*
 * Stand-in for the crypto library's root key update, the host's part only: it creates the handler
 * named by its argument, calls doBeforeUpdate(), and only when that returned true replaces the
 * root key with fresh random bytes and calls doAfterUpdate(). It exits with 1 when either call
 * returned false.
 */
package org.wcc.crypt;

public final class RootKeyUpdate
{
    private RootKeyUpdate()
    {
    }

    /**
     * main method for the root key update
     * 
     * @param args class name of the RootKeyUpdateHandler
     * @throws Exception when the handler cannot be created or the root key cannot be written
     */
    public static void main( String[] args ) throws Exception
    {
        RootKeyUpdateHandler handler =
            (RootKeyUpdateHandler) Class.forName( args[0] ).getDeclaredConstructor().newInstance();
        if ( !handler.doBeforeUpdate() )
        {
            System.exit( 1 );
        }
        Crypter.newRootKey();
        System.exit( handler.doAfterUpdate() ? 0 : 1 );
    }
}
