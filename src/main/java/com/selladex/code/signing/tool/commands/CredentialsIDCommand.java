/*
 * Implements get_credential_ids. After loading client and endpoint settings and getting an OAuth2
 * access token, it asks CscApi for the user's credential IDs twice, once with the type "EVCS" and
 * once with "OVCS". It prints each non-empty group under its own heading and logs every printed
 * ID. Token and API failures print an Error: line with the exception message, and any other
 * failure prints a stack trace and is logged.
 */
package com.selladex.code.signing.tool.commands;

import com.selladex.code.signing.tool.csc.CscApi;
import com.selladex.code.signing.tool.exception.AccessTokenException;
import com.selladex.code.signing.tool.exception.CscApiException;
import com.selladex.code.signing.tool.util.AccessToken;
import com.selladex.code.signing.tool.util.Paths;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "get_credential_ids", description = "Returns list of credential IDs associated with the user", version = "v1.3.0", mixinStandardHelpOptions = true)
public class CredentialsIDCommand implements Runnable {
    
    private static final Logger logger = LogManager.getLogger(CredentialsIDCommand.class);
    
    @Option(names = {"-username"}, description = "RA username", required = true)
    private String username;
    
    @Option(names = {"-password"}, description = "RA password", required = true)
    private String password;

    @Override
    public void run() {
        
        try {
            
            logger.info("Command: get_credential_ids");
            
            Properties props = new Properties();
            try (FileInputStream configFile = new FileInputStream(Paths.getConfigFilePath())) {
                props.load(configFile);
            }
            // An absent key yields null, which is passed to AccessToken and CscApi as it is.
            String clientId = props.getProperty("CLIENT_ID");                       
            logger.info("Client ID: " + clientId);
            String oauth2Endpoint = props.getProperty("OAUTH2_ENDPOINT");
            logger.info("OAuth2 URL: " + oauth2Endpoint);
            String cscEndpoint = props.getProperty("CSC_API_ENDPOINT");
            logger.info("CSC Endpoint: " + cscEndpoint);
              
            AccessToken accessTokenObj = new AccessToken(clientId,username, password, oauth2Endpoint);
            String accessToken = accessTokenObj.getAccessToken();
            CscApi cscApi = new CscApi(accessToken, cscEndpoint);
            // Both lookups finish before anything is printed, so if the OVCS call fails, no IDs
            // are shown, including the EVCS ones already fetched.
            String[] evcsCredentialIds = cscApi.getCredentialIDs("EVCS");
            String[] ovcsCredentialIds = cscApi.getCredentialIDs("OVCS");
            
            // A group's heading is printed only when the group has IDs. If both groups are empty,
            // the command prints nothing to standard output and still logs success.
            if (evcsCredentialIds.length != 0) {
                System.out.println("EVCS Credential ID(s): ");
                for (String credId : evcsCredentialIds) {
                    logger.info("Credential ID: " + credId);
                    System.out.println("- " + credId);
                }                
            }
            if (ovcsCredentialIds.length != 0) {                
                System.out.println("OVCS Credential ID(s): ");                
                for (String credId : ovcsCredentialIds) {
                    logger.info("Credential ID: " + credId);
                    System.out.println("- " + credId);
                }                
            }
                        
            logger.info("get_credential_ids command executed successfully");
            
        } catch (AccessTokenException ex) {
            // Failures from the token or the CSC calls print their message to the user, with the
            // full exception written to the log.
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (CscApiException ex) {
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("", ex);
        }
        
    }
    
}
