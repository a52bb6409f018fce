package com.huawei.wcc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Runs a main class as a child java process, the way a user starts the tool: the classes read
 * config/ from the working directory once per process, and main ends in System.exit.
 */
final class ToolProcess
{
    /**
     * exit status of the process
     */
    final int status;

    /**
     * what the process printed to standard output
     */
    final String out;

    private ToolProcess( int status, String out )
    {
        this.status = status;
        this.out = out;
    }

    /**
     * make a working directory that holds a copy of the project's config/
     * 
     * @param dir empty directory
     * @return dir
     * @throws IOException when config/ cannot be copied
     */
    static File withConfig( File dir ) throws IOException
    {
        FileUtils.copyDirectory( new File( "config" ), new File( dir, "config" ) );
        return dir;
    }

    /**
     * run method for a main class in a working directory; standard error goes to dir/stderr.log
     * 
     * @param dir working directory
     * @param mainClass class whose main runs
     * @param args args of the process
     * @return status and standard output
     * @throws Exception when the process cannot be run
     */
    static ToolProcess run( File dir, String mainClass, String... args ) throws Exception
    {
        List<String> command = new ArrayList<String>( Arrays.asList(
            new File( System.getProperty( "java.home" ), "bin/java" ).getPath(), "-cp",
            System.getProperty( "java.class.path" ), mainClass ) );
        command.addAll( Arrays.asList( args ) );
        Process process = new ProcessBuilder( command ).directory( dir )
            .redirectError( new File( dir, "stderr.log" ) ).start();
        String out = IOUtils.toString( process.getInputStream(), StandardCharsets.UTF_8 );
        return new ToolProcess( process.waitFor(), out );
    }

    /**
     * run method for the command-line tool
     * 
     * @param dir working directory
     * @param args args of the tool
     * @return status and standard output
     * @throws Exception when the process cannot be run
     */
    static ToolProcess tool( File dir, String... args ) throws Exception
    {
        return run( dir, BusinessKeyEncrypter.class.getName(), args );
    }
}
