/*
 * Implements get_certs. It loads settings, checks the output directory, gets an OAuth2 access
 * token, fetches the credential through CscApi, and writes each certificate in its chain to its
 * own file. Files are named by their position in the list, so a chain of three certificates
 * produces 0.cer, 1.cer and 2.cer in the output directory. The directory check runs before any
 * network call, so a bad path fails without authenticating.
 */
package com.selladex.code.signing.tool.commands;

import com.selladex.code.signing.tool.csc.CredentialInfo;
import com.selladex.code.signing.tool.csc.CscApi;
import com.selladex.code.signing.tool.exception.CscApiException;
import com.selladex.code.signing.tool.util.AccessToken;
import com.selladex.code.signing.tool.util.Paths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "get_certs", description = "Returns the certificate chain", version = "v1.3.0", mixinStandardHelpOptions = true)
public class GetCertsCommand implements Runnable {
    
    private static final Logger logger = LogManager.getLogger(GetCertsCommand.class);
    
    @Option(names = {"-username"}, description = "RA username", required = true)
    private String username;
    
    @Option(names = {"-password"}, description = "RA password", required = true)
    private String password;
    
    @Option(names = {"-credential_id"}, description = "Credential ID", required = true)
    private String credentialId;
    
    @Option(names = {"-output_dir_path"}, description = "Directory where certificate chain will be written", required = true)
    private String outputDirPath;

    @Override
    public void run() {
        
        try {
            
            logger.info("Command: Get Certs");
            
            Properties props = new Properties();
            try (FileInputStream configFile = new FileInputStream(Paths.getConfigFilePath())) {
                props.load(configFile);
            }
            String clientId = props.getProperty("CLIENT_ID");                       
            logger.info("Client ID: " + clientId);
            String oauth2Endpoint = props.getProperty("OAUTH2_ENDPOINT");
            logger.info("OAuth2 URL: " + oauth2Endpoint);
            String cscEndpoint = props.getProperty("CSC_API_ENDPOINT");
            logger.info("CSC Endpoint: " + cscEndpoint);
            
            File outputDir = new File(outputDirPath);
            // isDirectory is false both for a missing path and for a regular file, and in either
            // case the command stops here.
            if (!outputDir.isDirectory()) {
                logger.info("Not a valid output directory: " + outputDirPath);
                System.out.print("Error: Not a valid output directory - " + outputDirPath);
                return;
            }
            logger.info("Output directory path: " + outputDir);
            
            AccessToken accessTokenObj = new AccessToken(clientId,username, password, oauth2Endpoint);
            String accessToken = accessTokenObj.getAccessToken();
            CscApi cscApi = new CscApi(accessToken, cscEndpoint);
            CredentialInfo credentialInfo = cscApi.getCredentialInfo(credentialId);
            List<X509Certificate> certs = credentialInfo.getCerts();
            
            for (int i=0; i<certs.size(); i++) {
                // FileOutputStream replaces any existing file of the same name. Names follow list
                // order, so 0.cer holds whichever certificate the credential lists first.
                FileOutputStream fout = new FileOutputStream(outputDirPath + File.separator + i + ".cer");
                // getEncoded gives the DER (binary) encoding of the certificate, not PEM text.
                fout.write(certs.get(i).getEncoded());
                fout.close();
            }
            
            // This message is printed even when the chain is empty and no file was written.
            System.out.println("Get certificates command executed successfully. Certificate files are created at: " + outputDirPath);
                  
        } catch (CscApiException ex) {
            // This command has no AccessTokenException branch, so a token failure reaches the
            // general catch below, which prints a stack trace rather than an Error: line.
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("", ex);
        }
        
    }
    
}
