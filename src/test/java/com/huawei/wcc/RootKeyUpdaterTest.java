/*
 * Tests the root key update by running org.wcc.crypt.RootKeyUpdate in a child java process with
 * RootKeyUpdater as its handler, after setUp has encrypted database and mail through the tool.
 * RootKeyUpdate calls doBeforeUpdate, writes a new wcc/root.key only when that returned true, then
 * calls doAfterUpdate, and exits with 1 if either call returned false. The tests compare the bytes
 * of the root key and key files before and after, then decrypt in new processes to see which keys
 * still read back.
 */
package com.huawei.wcc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The root key update, run by the crypto library's stand-in in a new process.
 */
public class RootKeyUpdaterTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dir;

    private File rootKey;

    @Before
    public void setUp() throws Exception
    {
        dir = ToolProcess.withConfig( folder.getRoot() );
        rootKey = new File( dir, "wcc/root.key" );
        assertEquals( 0, ToolProcess.tool( dir, "encrypt", "database", "db secret" ).status );
        assertEquals( 0, ToolProcess.tool( dir, "encrypt", "mail", "mail-secret" ).status );
    }

    private int update() throws Exception
    {
        // The handler's class name is the only argument; only the exit status is kept.
        return ToolProcess.run( dir, "org.wcc.crypt.RootKeyUpdate", RootKeyUpdater.class.getName() ).status;
    }

    @Test
    public void updateReencryptsEveryKeyUnderTheNewRootKey() throws Exception
    {
        byte[] oldRootKey = FileUtils.readFileToByteArray( rootKey );
        byte[] oldCipher = FileUtils.readFileToByteArray( new File( dir, "keys/mail.key" ) );

        assertEquals( 0, update() );
        // Both the root key and the mail cipher must change, and both keys must still decrypt
        // under the new root key.
        assertFalse( Arrays.equals( oldRootKey, FileUtils.readFileToByteArray( rootKey ) ) );
        assertFalse( Arrays.equals( oldCipher, FileUtils.readFileToByteArray( new File( dir, "keys/mail.key" ) ) ) );
        assertEquals( "db secret", ToolProcess.tool( dir, "decrypt", "database" ).out );
        assertEquals( "mail-secret", ToolProcess.tool( dir, "decrypt", "mail" ).out );
    }

    @Test
    public void failedBeforeUpdateKeepsTheRootKey() throws Exception
    {
        byte[] oldRootKey = FileUtils.readFileToByteArray( rootKey );
        // With mail's key file gone the update must stop before the root key is replaced, leaving
        // database readable under the old one.
        assertTrue( new File( dir, "keys/mail.key" ).delete() );

        assertNotEquals( 0, update() );
        assertArrayEquals( oldRootKey, FileUtils.readFileToByteArray( rootKey ) );
        assertEquals( "db secret", ToolProcess.tool( dir, "decrypt", "database" ).out );
    }

    @Test
    public void failedEncryptOfOneKeyStillReencryptsTheOthers() throws Exception
    {
        byte[] oldRootKey = FileUtils.readFileToByteArray( rootKey );
        File database = new File( dir, "keys/database.key" );
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Integer> running;
        // A read lock on database, the key that the update handles first, lets doBeforeUpdate read
        // it and holds its write in doAfterUpdate, until the key file has become a directory.
        try ( FileChannel lock = FileChannel.open( new File( dir, "wcc/database.lock" ).toPath(),
            StandardOpenOption.READ, StandardOpenOption.WRITE ) )
        {
            lock.lock( 0, Long.MAX_VALUE, true );
            running = executor.submit( new Callable<Integer>()
                {
                    @Override
                    public Integer call() throws Exception
                    {
                        return update();
                    }
                } );
            // Polls every 20 ms until wcc/root.key changes, meaning doBeforeUpdate has finished
            // and the new root key is written, or until the process has ended early.
            while ( !running.isDone() && Arrays.equals( oldRootKey, FileUtils.readFileToByteArray( rootKey ) ) )
            {
                Thread.sleep( 20 );
            }
            // Swapping the key file for a directory makes the database write fail once the channel
            // closes and the lock is released.
            assertTrue( database.delete() && database.mkdir() );
        }

        // Exit 1 means doAfterUpdate returned false because of database; mail is still
        // re-encrypted, as the decrypt below shows. The 60-second limit keeps a hung child from
        // blocking the test.
        assertEquals( 1, running.get( 60, TimeUnit.SECONDS ).intValue() );
        // Lets the executor's single thread end.
        executor.shutdown();
        assertEquals( "mail-secret", ToolProcess.tool( dir, "decrypt", "mail" ).out );
    }
}
