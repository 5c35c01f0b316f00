/*
 * Implements credential_info. It reads client and endpoint settings from the config file, gets an
 * OAuth2 access token for the given username and password, looks up one credential through CscApi,
 * and prints details of its first certificate. Each detail is both logged and printed to standard
 * output. Token and API failures are reported as an Error: line, and other failures print a stack
 * trace and are logged.
 */
package com.selladex.code.signing.tool.commands;

import com.selladex.code.signing.tool.csc.CredentialInfo;
import com.selladex.code.signing.tool.csc.CscApi;
import com.selladex.code.signing.tool.exception.AccessTokenException;
import com.selladex.code.signing.tool.exception.CscApiException;
import com.selladex.code.signing.tool.util.AccessToken;
import com.selladex.code.signing.tool.util.Paths;

import java.io.FileInputStream;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "credential_info", description = "Returns signing credential information", version = "v1.3.0", mixinStandardHelpOptions = true)
public class CredentialInfoCommand implements Runnable {
      
    private static final Logger logger = LogManager.getLogger(CredentialInfoCommand.class);
    
    @Option(names = {"-username"}, description = "RA username", required = true)
    private String username;
    
    @Option(names = {"-password"}, description = "RA password", required = true)
    private String password;
    
    /**
     * The credential to look up; get_credential_ids lists the IDs available to the user.
     */
    @Option(names = {"-credential_id"}, description = "Credential ID", required = true)
    private String credentialId;
        
    @Override
    public void run() {
        try {
            
            logger.info("Command: credential_info");
            
            Properties props = new Properties();
            try (FileInputStream configFile = new FileInputStream(Paths.getConfigFilePath())) {
                props.load(configFile);
            }
            // Missing keys yield null, which is passed to AccessToken and CscApi as it is.
            String clientId = props.getProperty("CLIENT_ID");                       
            logger.info("Client ID: " + clientId);
            String oauth2Endpoint = props.getProperty("OAUTH2_ENDPOINT");
            logger.info("OAuth2 URL: " + oauth2Endpoint);
            String cscEndpoint = props.getProperty("CSC_API_ENDPOINT");
            logger.info("CSC Endpoint: " + cscEndpoint);
            
            AccessToken accessTokenObj = new AccessToken(clientId,username, password, oauth2Endpoint);
            String accessToken = accessTokenObj.getAccessToken();
            CscApi cscApi = new CscApi(accessToken, cscEndpoint);
            CredentialInfo credentialInfo = cscApi.getCredentialInfo(credentialId);
            // Only the first certificate in the list is reported. An empty list throws
            // IndexOutOfBoundsException here, which lands in the general catch.
            X509Certificate cert = credentialInfo.getCerts().get(0);
                        
            System.out.println("EVCS Certificate Subject Information: ");            
                        
            // getSubjectDN and getIssuerDN return Principal objects whose toString gives the
            // printed text. getNotAfter is printed in Date's default format in the local time
            // zone.
            logger.info("Subject DN: " + cert.getSubjectDN());
            System.out.println("- Subject DN: " + cert.getSubjectDN());
            
            logger.info("Certificate Expiry: " + cert.getNotAfter());
            System.out.println("- Certificate Expiry: " + cert.getNotAfter());
            
            logger.info("Issuer DN: " + cert.getIssuerDN());
            System.out.println("- Issuer DN: " + cert.getIssuerDN());  
            
            logger.info("credential_info command executed successfully");
        } catch (AccessTokenException ex) {
            // The user sees only the exception's message, and the full stack trace goes to the
            // log.
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (CscApiException ex) {
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (Exception ex) {
            // Config, certificate or list errors end here; they produce no Error: line on standard
            // output.
            ex.printStackTrace();
            logger.error("", ex);
        }
        
    }
    
}
