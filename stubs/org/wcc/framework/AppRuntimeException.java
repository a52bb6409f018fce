/*
 * Stand-in for the crypto library's AppRuntimeException: the unchecked exception that the stand-in
 * throws when it fails.
 */
package org.wcc.framework;

public class AppRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * construct method for appRuntimeException
     * 
     * @param message what failed
     * @param cause the exception behind it, or null
     */
    public AppRuntimeException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
