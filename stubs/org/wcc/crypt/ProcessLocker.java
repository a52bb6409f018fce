/*
 * Stand-in for the crypto library's ProcessLocker: a read/write lock for a name that other
 * processes honour, as a shared or exclusive file lock on wcc/NAME.lock, relative to the working
 * directory.
 */
package org.wcc.crypt;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.wcc.framework.AppRuntimeException;

public final class ProcessLocker
{
    /**
     * lockers by name, one per name in a process
     */
    private static final Map<String, ProcessLocker> LOCKERS = new HashMap<String, ProcessLocker>();

    /**
     * shared lock
     */
    private final Lock readLock;

    /**
     * exclusive lock
     */
    private final Lock writeLock;

    private ProcessLocker( Path lockFile )
    {
        this.readLock = new Lock( lockFile, true );
        this.writeLock = new Lock( lockFile, false );
    }

    /**
     * get instance method for the locker of a name
     * 
     * @param name name to lock
     * @return processLocker
     */
    public static synchronized ProcessLocker getInstance( String name )
    {
        ProcessLocker locker = LOCKERS.get( name );
        if ( locker == null )
        {
            locker = new ProcessLocker( Paths.get( "wcc", name + ".lock" ) );
            LOCKERS.put( name, locker );
        }
        return locker;
    }

    /**
     * get read lock method
     * 
     * @return shared lock
     */
    public Lock getReadLock()
    {
        return readLock;
    }

    /**
     * get write lock method
     * 
     * @return exclusive lock
     */
    public Lock getWriteLock()
    {
        return writeLock;
    }

    /**
     * file lock that waits in lock() until other processes let it go
     */
    public static final class Lock
    {
        /**
         * lock file path
         */
        private final Path lockFile;

        /**
         * shared or exclusive
         */
        private final boolean shared;

        /**
         * open while the lock is held; closing it releases the lock
         */
        private FileChannel channel;

        private Lock( Path lockFile, boolean shared )
        {
            this.lockFile = lockFile;
            this.shared = shared;
        }

        /**
         * lock method, waits for the lock
         */
        public synchronized void lock()
        {
            try
            {
                Files.createDirectories( lockFile.getParent() );
                channel = FileChannel.open( lockFile, StandardOpenOption.CREATE, StandardOpenOption.READ,
                    StandardOpenOption.WRITE );
                channel.lock( 0, Long.MAX_VALUE, shared );
            }
            catch ( IOException e )
            {
                throw new AppRuntimeException( "lock fail , file : " + lockFile, e );
            }
        }

        /**
         * unlock method, does nothing when the lock is not held
         */
        public synchronized void unlock()
        {
            if ( channel == null )
            {
                return;
            }
            try
            {
                channel.close();
            }
            catch ( IOException e )
            {
                throw new AppRuntimeException( "unlock fail , file : " + lockFile, e );
            }
            finally
            {
                channel = null;
            }
        }
    }
}
