/*
 * Carries every configured business key across a root key change. doBeforeUpdate decrypts each key
 * file through the shared encrypter into an in-memory map, and doAfterUpdate encrypts those plain
 * texts back into the same files. Both hooks must run on the same instance and in that order,
 * because the second reads the map the first fills. Both return false when the configuration
 * failed to load.
 */
package com.huawei.wcc;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.xml.DOMConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wcc.crypt.RootKeyUpdateHandler;

public class RootKeyUpdater implements RootKeyUpdateHandler
{
    /**
     * logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger( RootKeyUpdater.class );

    /**
     * log4j config path
     */
    private static final String LOG4J_PATH = "config/log4j.xml";

    /**
     * businessKeyEncrypter instance
     */
    private static final BusinessKeyEncrypter BUSINESS_KEY_ENCRYPTER =
        BusinessKeyEncrypter.getInstance();

    /**
     * business key name-path
     */
    private static final Map<String, String> BUSINESS_KEY_PATHS =
        BusinessKeyConfig.getInstance().getBusinessKeyPath();

    /**
     * business key plain
     */
    private Map<String, String> businessKeyPlains;

    static
    {
        DOMConfigurator.configure( LOG4J_PATH );
    }

    /**
     * construct method for rootKeyUpdater init
     * 
     * businessKeyPlains should be encrypted after update rootKey file
     */
    public RootKeyUpdater()
    {
        // Holds plain texts only between the two hooks. It is never cleared, so a repeated
        // before-call overwrites entries by name.
        this.businessKeyPlains = new HashMap<String, String>();
    }

    @Override
    public boolean doBeforeUpdate()
    {
        if ( BUSINESS_KEY_PATHS == null )
            return false;

        for ( Map.Entry<String, String> businessKeyEntry : BUSINESS_KEY_PATHS.entrySet() )
        {
            String businessKeyName = businessKeyEntry.getKey();
            // Stops at the first key that cannot be decrypted, leaving earlier keys in the map,
            // and returns false.
            String businessKeyPlain = BUSINESS_KEY_ENCRYPTER.decryptBusinessKey( businessKeyName );
            if ( businessKeyPlain == null )
            {
                LOGGER.error( "decrypt business key fail , business key name : {}",
                    businessKeyName );
                return false;
            }
            this.businessKeyPlains.put( businessKeyName, businessKeyPlain );
        }

        LOGGER.info( "decrypt business key success" );
        return true;
    }

    @Override
    public boolean doAfterUpdate()
    {
        if ( BUSINESS_KEY_PATHS == null )
            return false;

        boolean encrypted = true;
        // Walks the same map as doBeforeUpdate, so every name here was stored there if that call
        // returned true.
        for ( Map.Entry<String, String> businessKeyEntry : BUSINESS_KEY_PATHS.entrySet() )
        {
            String businessKeyName = businessKeyEntry.getKey();
            if ( !BUSINESS_KEY_ENCRYPTER.encryptBusinessKey( businessKeyName,
                this.businessKeyPlains.get( businessKeyName ) ) )
            {
                LOGGER.error( "encrypt business key fail , business key name : {}",
                    businessKeyName );
                // The loop goes on, so that only this key keeps its cipher text under the old root
                // key.
                encrypted = false;
            }
        }
        if ( !encrypted )
            return false;

        LOGGER.info( "encrypt business key success" );
        return true;
    }
}
