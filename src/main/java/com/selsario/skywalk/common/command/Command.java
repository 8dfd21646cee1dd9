/*
 * Command-line entry point that builds a Spring context from XML files listed in a config file and
 * runs one bean as a command. main reads args[0] as the config file, turns its lines into file:
 * locations and creates the context into the static factory. It then looks up args[1] and passes
 * that bean the remaining arguments. Every failure ends the process with one of the exit-code
 * constants, and a non-zero command result becomes the process exit code; a zero result lets main
 * return normally.
 */
package com.selsario.skywalk.common.command;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Command {

	public static final int SUCCESS = 0;
    public static final int USAGE_ERROR = 1;
    public static final int FILE_ERROR = 2;
    public static final int COMMAND_ERROR = 3;
    public static final int CONFIG_ERROR = 4;

    /**
     * Set by main before the command runs, and also passed to the command's execute.
     */
    public static BeanFactory factory = null;
    
    private static void printUsage()
    {
        System.out.println("Command usage: [config] [command] [command-args]");
    }

    /**
     * Each non-blank line not starting with # names an XML file relative to the config file's
     * directory; e.g. /opt/app/cmd.conf with the line beans.xml yields file:/opt/app/beans.xml. A
     * missing or unreadable config file ends the process with FILE_ERROR.
     */
    private static List<String> buildContextConfigFiles(String configFileName)
    {
        List<String> contextConfigFiles = new ArrayList<String>();
        File         configFile         = new File(configFileName);
        
        if (!configFile.exists()){
        	System.out.println("Config file (" + configFileName + ") does not exist.");
        	System.exit(FILE_ERROR);
        }

        BufferedReader configReader = null;

        try
        {
            configReader = new BufferedReader(new FileReader(configFile));
            String line  = null;

            while ((line = configReader.readLine()) != null)
            {
                line = line.trim();

                // skip empty lines and comment lines
                if ((line.length() > 0) && !(line.startsWith("#")))
                {
                    // With a bare config file name the parent is null, so the line resolves
                    // against the working directory.
                    File file = new File(configFile.getParentFile(), line);
                    contextConfigFiles.add("file:"+file.getAbsolutePath());
                }
            }
        }
        catch (IOException ioe)
        {
            System.out.println("Reading config file (" + configFileName + ") failure.");
            System.out.println("   " + ioe.getMessage());
            ioe.printStackTrace();
            System.exit(FILE_ERROR);
        }
        finally
        {
            if (null != configReader)
            {
                try
                {
                    configReader.close();
                }
                catch (IOException ioe)
                {
                    System.out.println("Exception closing config file (" + configFileName + ").");
                    System.out.println("   " + ioe.getMessage());
                }
            }
        }

        return contextConfigFiles;
    }


    /**
     * A bean that exists but is not Executable yields COMMAND_ERROR with no message; an unknown
     * bean name prints a message first.
     */
    private static int executeCommand(String command, String[] args, BeanFactory factory)
    {
        try
        {
            Object bean = factory.getBean(command);
            
            if (!(bean instanceof Executable))
            {
                return COMMAND_ERROR;
            }
            
            Executable execObj = (Executable)bean;
            
            return execObj.execute(args, factory);
        }
        catch (NoSuchBeanDefinitionException e)
        {
            System.out.println("Command \"" + command + "\" is not valid");
            
            return COMMAND_ERROR;
        }
    }

    public static void main(String[] args)
    {
        if (args.length < 2)
        {
            printUsage();
            System.exit(USAGE_ERROR);
        }

        String     configFileName     = args[0];
        List<String> contextConfigFiles = buildContextConfigFiles(configFileName);

        if (contextConfigFiles.size() == 0)
        {
            System.out.println("No context config file in (" + configFileName + ").");
            System.exit(CONFIG_ERROR);
        }

        try
        {
            factory = new FileSystemXmlApplicationContext(contextConfigFiles.toArray(new String[contextConfigFiles.size()]));
        }
        catch ( RuntimeException e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
            System.exit(CONFIG_ERROR);
        }

        // e.g. args {cmd.conf, backup, a, b} runs bean backup with arguments {a, b}; with exactly
        // two args the command gets an empty array.
        int    commandArgSize = args.length-2;
        String[] commandArgs = new String[commandArgSize];

        System.arraycopy(args, 2, commandArgs, 0, commandArgSize);
        
        int ret = executeCommand(args[1], commandArgs, factory);

        if (ret != SUCCESS)
        {
            System.exit(ret);
        }
    }
}
