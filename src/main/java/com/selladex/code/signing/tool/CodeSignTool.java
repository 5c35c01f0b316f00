/*
 * Serves as the command-line entry point. Picocli builds a parser from the annotated root command
 * and dispatches the arguments to one of ten registered subcommand classes. main turns picocli's
 * return code into the process exit status. The root command does no work of its own and also
 * exposes five public string constants.
 */
package com.selladex.code.signing.tool;

import com.selladex.code.signing.tool.commands.BatchSignCommand;
import com.selladex.code.signing.tool.commands.BatchSignHashCommand;
import com.selladex.code.signing.tool.commands.CodeScanCommand;
import com.selladex.code.signing.tool.commands.CredentialInfoCommand;
import com.selladex.code.signing.tool.commands.CredentialsIDCommand;
import com.selladex.code.signing.tool.commands.GetCertsCommand;
import com.selladex.code.signing.tool.commands.GetScanSettingsCommand;
import com.selladex.code.signing.tool.commands.HashCommand;
import com.selladex.code.signing.tool.commands.SignCommand;
import com.selladex.code.signing.tool.commands.SignHashCommand;

import picocli.CommandLine;

/**
 * Picocli dispatches only to the subcommands listed here. mixinStandardHelpOptions adds the usual
 * help and version options, and the version option prints the version string given below.
 */
@CommandLine.Command(name = "CodeSignTool", subcommands = {
        CredentialsIDCommand.class,
        CredentialInfoCommand.class,
        SignCommand.class,
        HashCommand.class,
        BatchSignHashCommand.class,
        BatchSignCommand.class,
        SignHashCommand.class,
        GetCertsCommand.class,
        CodeScanCommand.class,
        GetScanSettingsCommand.class
},
        version = "v1.3.0",
        mixinStandardHelpOptions = true)
public class CodeSignTool implements Runnable{

    /**
     * Constant <code>CLIENT_ID="CLIENT_ID"</code>
     */
    public static final String CLIENT_ID = "CLIENT_ID";
    /**
     * Constant <code>CSC_API_ENDPOINT="CSC_API_ENDPOINT"</code>
     */
    public static final String CSC_API_ENDPOINT = "CSC_API_ENDPOINT";
    /**
     * Constant <code>OAUTH2_ENDPOINT="OAUTH2_ENDPOINT"</code>
     */
    public static final String OAUTH2_ENDPOINT = "OAUTH2_ENDPOINT";
    /**
     * Constant <code>TSA_URL="TSA_URL"</code>
     */
    public static final String TSA_URL = "TSA_URL";
    /**
     * Constant <code>TSA_LEGACY_URL="TSA_LEGACY_URL"</code>
     */
    public static final String TSA_LEGACY_URL = "TSA_LEGACY_URL";


    // Empty, so naming no subcommand runs this root command, which prints nothing, and execute
    // returns 0.
    @Override
    public void run() {}



    /**
     * @param args an array of {@link java.lang.String} objects.
     */
    public static void main(String[] args) {
        // execute reports an exception thrown by a command as a nonzero code instead of letting it
        // escape, so System.exit always receives picocli's status.
        System.exit(new CommandLine(new CodeSignTool()).execute(args));

    }

}
