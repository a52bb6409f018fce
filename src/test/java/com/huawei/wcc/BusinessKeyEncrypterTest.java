/*
 * Tests the command-line key tool end to end by running each encrypt and decrypt as its own java
 * process through ToolProcess. Each test gets a fresh temporary working directory holding a copy
 * of config/, so keys/ and wcc/ start empty. The tests check that a key written to keys/NAME.key
 * decrypts in a later process, that each kind of bad call ends with its own exit status, and that
 * a configuration with a name removed makes the tool reject even a listed name.
 */
package com.huawei.wcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line jobs encrypt and decrypt, each run in a new process.
 */
public class BusinessKeyEncrypterTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dir;

    @Before
    public void setUp() throws Exception
    {
        // The child processes read config/ from this directory, and the rule deletes it after each
        // test.
        dir = ToolProcess.withConfig( folder.getRoot() );
    }

    @Test
    public void encryptedKeysDecryptInNewProcesses() throws Exception
    {
        assertEquals( 0, ToolProcess.tool( dir, "encrypt", "database", "db secret" ).status );
        assertEquals( 0, ToolProcess.tool( dir, "encrypt", "mail", "mail-secret" ).status );
        String cipher = FileUtils.readFileToString( new File( dir, "keys/database.key" ), StandardCharsets.UTF_8 );
        // The key file must not hold the plain value; decrypting in separate processes below shows
        // the secret comes back from the files alone.
        assertFalse( cipher.contains( "db secret" ) );

        ToolProcess database = ToolProcess.tool( dir, "decrypt", "database" );
        assertEquals( 0, database.status );
        assertEquals( "db secret", database.out );
        assertEquals( "mail-secret", ToolProcess.tool( dir, "decrypt", "mail" ).out );
    }

    @Test
    public void dealReturnsItsExitCodes() throws Exception
    {
        // No name gives 1, an unknown name 2, an unknown command 3.
        assertEquals( 1, ToolProcess.tool( dir, "decrypt" ).status );
        assertEquals( 2, ToolProcess.tool( dir, "decrypt", "unknown" ).status );
        assertEquals( 3, ToolProcess.tool( dir, "remove", "mail" ).status );
        // Encrypt with no value gives 4, decrypt with an extra argument 5; none of these calls
        // writes keys/mail.key.
        assertEquals( 4, ToolProcess.tool( dir, "encrypt", "mail" ).status );
        assertEquals( 5, ToolProcess.tool( dir, "decrypt", "mail", "extra" ).status );
        // Nothing was encrypted for mail, so its key file is missing.
        assertEquals( 7, ToolProcess.tool( dir, "decrypt", "mail" ).status );
        // The key file cannot be written where a directory stands.
        assertTrue( new File( dir, "keys/mail.key" ).mkdirs() );
        assertEquals( 6, ToolProcess.tool( dir, "encrypt", "mail", "secret" ).status );
    }

    @Test
    public void configurationThatBreaksItsDtdKnowsNoName() throws Exception
    {
        File config = new File( dir, "config/businessKey.xml" );
        String xml = FileUtils.readFileToString( config, StandardCharsets.UTF_8 );
        // Dropping the mail name element breaks the file's DTD, so even database is refused with 2
        // and no key file appears.
        FileUtils.writeStringToFile( config, xml.replace( "<name>mail</name>", "" ), StandardCharsets.UTF_8 );

        assertEquals( 2, ToolProcess.tool( dir, "encrypt", "database", "secret" ).status );
        assertFalse( new File( dir, "keys/database.key" ).exists() );
    }
}
