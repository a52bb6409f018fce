package com.huawei.wcc;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.xml.DOMConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wcc.crypt.Crypter;
import org.wcc.crypt.CrypterFactory;
import org.wcc.crypt.ProcessLocker;
import org.wcc.framework.AppRuntimeException;

/**
 * Command-line tool and singleton that encrypts a plain business key with the root key into its
 * configured file, and reads it back and decrypts it.
 */
public class BusinessKeyEncrypter
{
    /**
     * logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger( BusinessKeyEncrypter.class );

    /**
     * log4j config path
     */
    private static final String LOG4J_PATH = "config/log4j.xml";

    /**
     * encrypt arg for main method
     */
    private static final String ARG_ENCRYPT_HEADER = "encrypt";

    /**
     * decrypt arg for main method
     */
    private static final String ARG_DECRYPT_HEADER = "decrypt";

    /**
     * business key name-path
     */
    private static final Map<String, String> BUSINESS_KEY_PATHS =
        BusinessKeyConfig.getInstance().getBusinessKeyPath();

    /**
     * businessKeyEncrypter instance
     */
    private static volatile BusinessKeyEncrypter INSTANCE;

    /**
     * root key crypter
     */
    private Crypter rootKeyCrypter;

    /**
     * Static initializers run in text order, so BUSINESS_KEY_PATHS, and with it BusinessKeyConfig
     * and its log4j setup, is initialized before this block.
     */
    static
    {
        DOMConfigurator.configure( LOG4J_PATH );
    }

    /**
     * main method for businessKeyEncrypter
     * 
     * @param args args of the process
     */
    public static void main( String[] args )
    {
        BusinessKeyEncrypter businessKeyEncrypter = BusinessKeyEncrypter.getInstance();
        if ( businessKeyEncrypter == null )
            return;

        // With no arguments nothing runs and the process ends with status 0. Otherwise the status
        // from deal becomes the exit code.
        if ( args != null && args.length > 0 )
            businessKeyEncrypter.exit( businessKeyEncrypter.deal( args ) );
    }

    /**
     * get instance method for businessKeyEncrypter
     * 
     * @return businessKeyEncrypter
     */
    public static BusinessKeyEncrypter getInstance()
    {
        // Double-checked locking on the volatile INSTANCE, as in BusinessKeyConfig.
        if ( INSTANCE == null )
        {
            synchronized ( BusinessKeyEncrypter.class )
            {
                if ( INSTANCE == null )
                {
                    INSTANCE = new BusinessKeyEncrypter();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * encrypt method for encrypt plain and update file
     * 
     * @param businessKeyName file name
     * @param businessKeyPlain plain to encrypted
     * @return encrypt status
     */
    public boolean encryptBusinessKey( String businessKeyName, String businessKeyPlain )
    {
        // Null when the business key configuration failed to parse or the crypter was not created.
        if ( BUSINESS_KEY_PATHS == null || rootKeyCrypter == null )
            return false;

        // encrypt file must be write after get write lock
        synchronized ( BusinessKeyEncrypter.class )
        {
        	ProcessLocker locker = null ;
            
        	// Encrypting before locking keeps the file lock held only for the write itself.
        	String encryptString = rootKeyCrypter.encryptByRootKey( businessKeyPlain );
            try
            {
                locker = ProcessLocker.getInstance(businessKeyName);
                LOGGER.debug( "encrypt get locker instance success , file : {}", businessKeyName );
	            locker.getWriteLock().lock() ;
                LOGGER.debug( "encrypt lock file success , file : {}", businessKeyName );

                // An unknown name gives a null path, and new File(null) throws
                // NullPointerException, which is why that exception is caught below.
                FileUtils.writeStringToFile( new File( BUSINESS_KEY_PATHS.get( businessKeyName ) ),
                    encryptString );
            }
            catch ( AppRuntimeException | IOException | NullPointerException e )
            {
                LOGGER.error( "encrypt business key fail , business key name : {}",
                    Util.logFilter( businessKeyName ) );
                return false;
            }
            finally
            {
				// The write lock is released on every path. locker is null only when getInstance
				// threw.
				try
				{
					if(locker != null)
					{
						locker.getWriteLock().unlock();
						LOGGER.debug( "encrypt unlock file success , file : {}",
								Util.logFilter( businessKeyName ) );
					 }
				} 
				catch (AppRuntimeException e)
				{
					LOGGER.error( "unlock the wcc locker failed" );
				}
            }
        }

        LOGGER.info( "encrypt business key success , business key name : {}", Util.logFilter( businessKeyName ));
        return true;
    }

    /**
     * decrypt method for decrypt cipher from file
     * 
     * @param businessKeyName file name
     * @return decrypted plain
     */
    public String decryptBusinessKey( String businessKeyName )
    {
        // Callers in deal and RootKeyUpdater pass only names that are keys of the map.
        if ( businessKeyName == null || BUSINESS_KEY_PATHS == null || rootKeyCrypter == null )
        {
            return null;
        }
        String businessKeyPlain = null;

        // decrypt file must be read after get read lock
        synchronized ( BusinessKeyEncrypter.class )
        {
            ProcessLocker locker = null ;

            String cipherKey = "" ;
            try
            {
                locker = ProcessLocker.getInstance(businessKeyName);
                LOGGER.debug( "decrypt get locker instance success , file : {}", businessKeyName );
                locker.getReadLock().lock() ;        
                LOGGER.debug( "decrypt lock file success , file : {}", businessKeyName );

                // Both the read and the write use the platform default charset, so the two must
                // run with the same encoding.
                cipherKey = FileUtils.readFileToString( new File( BUSINESS_KEY_PATHS.get( businessKeyName ) ) );
            }
            catch ( AppRuntimeException | IOException e )
            {
                LOGGER.error( "decrypt business key fail , business key name : {} ",
                    Util.logFilter( businessKeyName ) );
                return null;
            }
            finally
            {
				try
				{
					if(locker != null)
					{
						locker.getReadLock().unlock();
					    LOGGER.debug( "decrypt unlock file success , file : {}", businessKeyName );
					}
				} 
				catch (AppRuntimeException e)
				{
					LOGGER.error( "unlock the wcc locker failed" );
				}
            }
            
            // Decryption runs after the lock is released, because only the file read needs it.
            businessKeyPlain = rootKeyCrypter.decryptByRootKey( cipherKey );
        }

        LOGGER.info( "decrypt business key success , business key name : {}", Util.logFilter( businessKeyName ));
        return businessKeyPlain;
    }

    /**
     * construct method for businessKeyEncrypter init
     */
    private BusinessKeyEncrypter()
    {
        try
        {
            // If the crypter cannot be created, rootKeyCrypter stays null, and encrypt and decrypt
            // then fail.
            this.rootKeyCrypter = CrypterFactory.getCrypter( "AES_CBC" );
        }
        catch ( AppRuntimeException e )
        {
            LOGGER.error( "get crypter fail , error" );
        }
    }

    /**
     * deal method for args analysis
     * 
     * @param args args of the process
     * @return args analysis status
     */
    private int deal( String[] args )
    {
        if ( args == null )
        {
            return 0;
        }

        // Exit codes: 0 ok, 1 wrong argument count, 2 unknown name, 3 unknown command, 4 and 5
        // wrong count for encrypt or decrypt, 6 and 7 encrypt or decrypt failed.
        int argLength = args.length;
        if ( argLength != 2 && argLength != 3 )
        {
            LOGGER.error( "args length should only be two or three" );
            return 1;
        }

        String argHeader = args[0];
        String businessKeyName = args[1];
                

        synchronized ( BusinessKeyEncrypter.class )
        {
            // The name is checked before the command, so an unknown name returns 2 even when the
            // command is also invalid. Without a configuration no name is known.
            if ( BUSINESS_KEY_PATHS == null || !BUSINESS_KEY_PATHS.containsKey( businessKeyName ) )
            {
                LOGGER.error( "business key name not exist, arg header : {} , business key name : {}",
                    Util.logFilter( argHeader ), Util.logFilter( businessKeyName ) );
                return 2;
            }
        }

        if ( argHeader.equals( ARG_ENCRYPT_HEADER ) )
        {
            if ( argLength != 3 )
            {
                LOGGER.error( "encrypt args length should be three , business key name : {}",
                    Util.logFilter( businessKeyName ) );
                return 4;
            }
            else if ( encryptBusinessKey( businessKeyName, args[2] ) )
            {
                return 0;
            }
            else
            {
                LOGGER.error( "encrypt business key fail , business key name : {}",
                    Util.logFilter( businessKeyName ) );
                return 6;
            }
        }
        else if ( argHeader.equals( ARG_DECRYPT_HEADER ) )
        {
            if ( argLength != 2 )
            {
                LOGGER.error( "decrypt args length should be two , business key name : {}",
                    Util.logFilter( businessKeyName ) );
                return 5;
            }

            String businessKeyPlain = decryptBusinessKey( businessKeyName );
            if ( businessKeyPlain == null )
            {
                LOGGER.error( "decrypt business key fail , business key name : {}",
                    Util.logFilter( businessKeyName ) );
                return 7;
            }
            // Printed without a newline so stdout holds exactly the decrypted key.
            System.out.print( businessKeyPlain );
            return 0;
        }
        LOGGER.error( "arg header should only be encrypt or decrypt" );
        return 3;
    }

    /**
     * exit method for process
     * 
     * @param status exit status
     */
    private void exit( int status )
    {
        System.exit( status );
    }
}
