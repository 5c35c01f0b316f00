/*
 * Implements get_scan_settings. It loads client and endpoint settings, gets an OAuth2 access
 * token, and asks CscApi whether malware scanning is enabled for the given credential, then prints
 * and logs the boolean answer. It reads the same configuration keys and handles errors the same
 * way as scan_code, but needs no input file.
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

@Command(name = "get_scan_settings", description = "Command to check whether malware scanning is enabled for this user and signing credential", version = "v1.3.0", mixinStandardHelpOptions = true)
public class GetScanSettingsCommand implements Runnable {
    
    private static final Logger logger = LogManager.getLogger(CodeScanCommand.class);
    
    @Option(names = {"-username"}, description = "RA username", required = true)
    private String username;
    
    @Option(names = {"-password"}, description = "RA password", required = true)
    private String password;
    
    @Option(names = {"-credential_id"}, description = "Credential ID against which code scanning is to be performed", required = true)
    private String credentialId;
    
    @Override
    public void run() {
        
        try {
            
            logger.info("Command: get_scan_settings");
            
            Properties props = new Properties();
            try (FileInputStream configFile = new FileInputStream(Paths.getConfigFilePath())) {
                props.load(configFile);
            }
            // An absent key yields null, which is passed on unchanged to AccessToken or CscApi.
            String clientId = props.getProperty("CLIENT_ID");                       
            logger.info("Client ID: " + clientId);
            String oauth2Endpoint = props.getProperty("OAUTH2_ENDPOINT");
            logger.info("OAuth2 URL: " + oauth2Endpoint);
            String cscEndpoint = props.getProperty("CSC_API_ENDPOINT");
            logger.info("CSC Endpoint: " + cscEndpoint);
                        
            AccessToken accessTokenObj = new AccessToken(clientId,username, password, oauth2Endpoint);
            String accessToken = accessTokenObj.getAccessToken();
            CscApi cscApi = new CscApi(accessToken, cscEndpoint);
            
            // The boolean is printed as it is, for example "malware scan settings enabled: true".
            boolean malwareScanEnabled = cscApi.getScanSettingsResponse(credentialId);
            
            System.out.println("malware scan settings enabled: " + malwareScanEnabled);
            logger.info("malware scan settings enabled: " + malwareScanEnabled);
            
        } catch (AccessTokenException ex) {
            // Token and API failures show their message on standard output, while the full
            // exception goes to the log.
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
