package com.huawei.wcc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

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
        return ToolProcess.run( dir, "org.wcc.crypt.RootKeyUpdate", RootKeyUpdater.class.getName() ).status;
    }

    @Test
    public void updateReencryptsEveryKeyUnderTheNewRootKey() throws Exception
    {
        byte[] oldRootKey = FileUtils.readFileToByteArray( rootKey );
        byte[] oldCipher = FileUtils.readFileToByteArray( new File( dir, "keys/mail.key" ) );

        assertEquals( 0, update() );
        assertFalse( Arrays.equals( oldRootKey, FileUtils.readFileToByteArray( rootKey ) ) );
        assertFalse( Arrays.equals( oldCipher, FileUtils.readFileToByteArray( new File( dir, "keys/mail.key" ) ) ) );
        assertEquals( "db secret", ToolProcess.tool( dir, "decrypt", "database" ).out );
        assertEquals( "mail-secret", ToolProcess.tool( dir, "decrypt", "mail" ).out );
    }

    @Test
    public void failedBeforeUpdateKeepsTheRootKey() throws Exception
    {
        byte[] oldRootKey = FileUtils.readFileToByteArray( rootKey );
        assertTrue( new File( dir, "keys/mail.key" ).delete() );

        assertNotEquals( 0, update() );
        assertArrayEquals( oldRootKey, FileUtils.readFileToByteArray( rootKey ) );
        assertEquals( "db secret", ToolProcess.tool( dir, "decrypt", "database" ).out );
    }
}
