/*
 * Stand-in for the crypto library's RootKeyUpdateHandler: the hook that a root key update calls
 * before and after it replaces the root key.
 */
package org.wcc.crypt;

public interface RootKeyUpdateHandler
{
    /**
     * called before the root key is replaced
     * 
     * @return false to stop the update
     */
    boolean doBeforeUpdate();

    /**
     * called after the root key is replaced
     * 
     * @return update status
     */
    boolean doAfterUpdate();
}
