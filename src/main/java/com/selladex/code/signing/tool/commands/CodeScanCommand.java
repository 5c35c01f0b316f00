/*
 * Implements the scan_code command. It checks that the input file exists and has a supported
 * extension, computes two Base64 hashes of the file, and asks the CSC service whether the code is
 * malware. run drives the whole flow: it calls getCodeFormatType to map the extension to a format
 * key and getCodeHash to build the format-specific hash used for signing. An OAuth2 access token
 * from the configured endpoint authorises the CscApi client, and the credential lookup supplies
 * the certificates and signature algorithm that getCodeHash needs. The verdict is printed to
 * standard output, and every failure is handled inside run.
 */
package com.selladex.code.signing.tool.commands;

import com.selladex.code.signing.tool.code.CatSignature;
import com.selladex.code.signing.tool.code.CodeSignature;
import com.selladex.code.signing.tool.code.JarSignature;
import com.selladex.code.signing.tool.code.NugetSignature;
import com.selladex.code.signing.tool.code.OvaSignature;
import com.selladex.code.signing.tool.csc.CredentialInfo;
import com.selladex.code.signing.tool.csc.CscApi;
import com.selladex.code.signing.tool.exception.AccessTokenException;
import com.selladex.code.signing.tool.exception.CscApiException;
import com.selladex.code.signing.tool.util.AccessToken;
import com.selladex.code.signing.tool.util.Paths;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import net.jsign.DigestAlgorithm;
import net.jsign.mscab.MSCabinetFile;
import net.jsign.msi.MSIFile;
import net.jsign.pe.PEFile;
import net.jsign.script.JScript;
import net.jsign.script.PowerShellScript;
import net.jsign.script.PowerShellXMLScript;
import net.jsign.script.VBScript;
import net.jsign.script.WindowsScript;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Object;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * mixinStandardHelpOptions adds the standard help and version options, and the version option
 * prints the version string given here.
 */
@Command(name = "scan_code", description = "Scan code for malware", version = "v1.2.7", mixinStandardHelpOptions = true)
public class CodeScanCommand implements Runnable {
    
    private static final Logger logger = LogManager.getLogger(CodeScanCommand.class);
    
    @Option(names = {"-username"}, description = "RA username", required = true)
    private String username;
    
    @Option(names = {"-password"}, description = "RA password", required = true)
    private String password;
    
    @Option(names = {"-input_file_path"}, description = "Path of the code object to scan for malware", required = true)
    private String inputFilePath;
    
    /**
     * programName is optional and stays null when omitted; it is passed unchanged to CatSignature
     * and CodeSignature.getHash.
     */
    @Option(names = {
        "-program_name"
    }, description = "Program name. The same name must be used when signing", required = false)
    private String programName;
    
    @Option(names = {"-credential_id"}, description = "Credential ID against which code scanning is to be performed", required = true)
    private String credentialId;

    @Override
    public void run() {
        try {
            
            logger.info("Command: scan_code");
            
            Properties props = new Properties();
            // A missing or unreadable config file throws here and reaches the general catch at the
            // end, which prints a stack trace instead of an Error: line.
            try (FileInputStream configFile = new FileInputStream(Paths.getConfigFilePath())) {
                props.load(configFile);
            }
            // getProperty returns null for an absent key, and that null is passed on to
            // AccessToken or CscApi as it is.
            String clientId = props.getProperty("CLIENT_ID");                       
            logger.info("Client ID: " + clientId);
            String oauth2Endpoint = props.getProperty("OAUTH2_ENDPOINT");
            logger.info("OAuth2 URL: " + oauth2Endpoint);
            String cscEndpoint = props.getProperty("CSC_API_ENDPOINT");
            logger.info("CSC Endpoint: " + cscEndpoint);
            
            // FilenameUtils returns the text after the last dot, or an empty string when there is
            // none. The match in getCodeFormatType is case-sensitive, so "App.EXE" yields "EXE"
            // and is rejected as unsupported.
            String ext = FilenameUtils.getExtension(inputFilePath);
            File inputFile = new File(inputFilePath);
            // exists() also accepts a directory, which passes here but then fails at readAllBytes
            // and reaches the general catch.
            if (!inputFile.exists()) {
                logger.info("Invalid input file path: " + inputFile);
                System.out.print("Error: Invalid input file path - " + inputFile);
                return;
            }
            logger.info("Input file path: " + inputFilePath);
            logger.info("File type: " + ext);
            String codeFormatType = getCodeFormatType(ext);
            logger.info("Code format type: " + codeFormatType);
            // This check runs after the existence check, so a missing file is reported by its path
            // even when its extension is also unsupported.
            if (codeFormatType == null) {
                logger.info("Unsupported file format for signing: " + ext);
                System.out.print("Error: Unsupported file format for signing - " + ext);
                return;
            }
            
            File file = new File(inputFilePath);
            // The whole file is read into memory before hashing, so memory use grows with file
            // size.
            byte[] fileContent = Files.readAllBytes(file.toPath());
            MessageDigest md = MessageDigest.getInstance("SHA-256");            
            md.update(fileContent);
            // hashToScan is the SHA-256 of the raw file bytes. That digest is 32 bytes, which
            // Base64 encodes to 44 characters ending in one "=" pad.
            String hashToScan = Base64.getEncoder().encodeToString(md.digest());
            
            AccessToken accessTokenObj = new AccessToken(clientId, username, password, oauth2Endpoint);
            String accessToken = accessTokenObj.getAccessToken();
            CscApi cscApi = new CscApi(accessToken, cscEndpoint);
            // Credential info must be fetched before hashing. The nupkg path needs its certificate
            // list, and the pe, msi, script and cab paths need its signature algorithm.
            CredentialInfo credentialInfo = cscApi.getCredentialInfo(credentialId);
            
            String pattern = "MM-dd-yyyy";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            // With the pattern MM-dd-yyyy this parses to 1 January 2070 in the JVM's default time
            // zone. The value is the same on every run, and only the nupkg branch of getCodeHash
            // uses it.
            Date signingTime = simpleDateFormat.parse("1-01-2070");
            
            // hashToSign is the format-specific hash for signing, unlike the plain file digest
            // above; both are sent in the same request.
            String hashToSign = Base64.getEncoder().encodeToString(getCodeHash(inputFilePath, codeFormatType, programName, credentialInfo, signingTime));
            
            // A true response means the service flagged the file. In both cases nothing is signed
            // here; only a message is printed.
            boolean malwareDetected = cscApi.getMalwareScanResponse(credentialId, hashToScan, hashToSign);
            
            if (malwareDetected) {
                System.out.println("code object is a malware. This code object cannot be signed using eSigner");
            } else {
                System.out.println("code object is not a malware. You can proceed signing this code object");
            }
            
        } catch (AccessTokenException ex) {
            // Token and CSC API failures show only their message to the user, while the full
            // exception goes to the log.
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (CscApiException ex) {
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (Exception ex) {
            // Any other failure, such as an unreadable config or input file, prints a stack trace
            // and is logged, but no Error: line is written.
            ex.printStackTrace();
            logger.error("", ex);
        }
        
    }
    
    /**
     * Maps an extension to the format key used by getCodeHash, or returns null for anything not
     * listed. Thirteen Windows PE extensions share the key "pe", and each other supported
     * extension maps to itself; for example, "ps1xml" gives "ps1xml". Matching is exact and
     * case-sensitive.
     */
    private String getCodeFormatType(String fileExtension) {
        if (fileExtension.equals("acm")
                || fileExtension.equals("ax")
                || fileExtension.equals("cpl")
                || fileExtension.equals("dll")
                || fileExtension.equals("drv")
                || fileExtension.equals("efi")
                || fileExtension.equals("exe")
                || fileExtension.equals("mui")
                || fileExtension.equals("ocx")
                || fileExtension.equals("scr")
                || fileExtension.equals("sys")
                || fileExtension.equals("tsp")
                || fileExtension.equals("bin")) {
            return "pe";
        } else if (fileExtension.equals("msi")) {
            return "msi";
        } else if (fileExtension.equals("ps1")) {
            return "ps1";
        } else if (fileExtension.equals("ps1xml")) {
            return "ps1xml";
        } else if (fileExtension.equals("js")) {
            return "js";
        } else if (fileExtension.equals("vbs")) {
            return "vbs";
        } else if (fileExtension.equals("wsf")) {
            return "wsf";
        } else if (fileExtension.equals("jar")) {
            return "jar";
        } else if (fileExtension.equals("cat")) {
            return "cat";
        } else if (fileExtension.equals("cab")) {
            return "cab";
        } else if (fileExtension.equals("nupkg")) {
            return "nupkg";
        }
        return null;
    }

    /**
     * Builds the bytes to be signed for one format key. The jar, cat, ova, ovf and nupkg keys
     * return directly from their own signature classes. The other keys first build Authenticode
     * indirect data with jsign using SHA-256, then hash it through CodeSignature.getHash with the
     * program name and the credential's signature algorithm.
     */
    private byte[] getCodeHash(String inputFilePath, String codeFormatType, String programName, CredentialInfo credentialInfo, Date signingTime) throws Exception {
        
        if (codeFormatType.equals("jar")) {
            JarSignature jarSignature = new JarSignature();
            return jarSignature.getHash(inputFilePath);
        } else if (codeFormatType.equals("cat")) {
            CatSignature catSignature = new CatSignature();
            return catSignature.getHash(inputFilePath, programName);
        } else if (codeFormatType.equals("ova")) {
            OvaSignature ovaSignature = new OvaSignature(inputFilePath, codeFormatType);
            return ovaSignature.getHash();
        } else if (codeFormatType.equals("ovf")) {
            OvaSignature ovaSignature = new OvaSignature(inputFilePath, codeFormatType);
            return ovaSignature.getHash();
        } else if (codeFormatType.equals("nupkg")) {
            // try-with-resources closes the NugetSignature after the hash is read, even if getHash
            // throws.
            try (NugetSignature nugetSignature = new NugetSignature(new File(inputFilePath), credentialInfo.getCerts(), signingTime)) {
                return nugetSignature.getHash();
            }
        }
        
        ASN1Object contentDigestASN1 = null;
        File srcFile = new File(inputFilePath);
        
        if (codeFormatType.equals("pe")) {
            PEFile file = new PEFile(srcFile);
            // The PE file is padded to an 8-byte boundary before its indirect data is built, so
            // the digest covers the padded content.
            file.pad(8);
            contentDigestASN1 = file.createIndirectData(DigestAlgorithm.SHA256);
        } else if (codeFormatType.equals("msi")) {
            MSIFile file = new MSIFile(srcFile);
            contentDigestASN1 = file.createIndirectData(DigestAlgorithm.SHA256);
        } else if (codeFormatType.equals("ps1")) {
            PowerShellScript file = new PowerShellScript(srcFile);
            contentDigestASN1 = file.createIndirectData(DigestAlgorithm.SHA256);
        } else if (codeFormatType.equals("ps1xml")) {
            PowerShellXMLScript file = new PowerShellXMLScript(srcFile);
            contentDigestASN1 = file.createIndirectData(DigestAlgorithm.SHA256);
        } else if (codeFormatType.equals("js")) {
            JScript file = new JScript(srcFile);
            contentDigestASN1 = file.createIndirectData(DigestAlgorithm.SHA256);
        } else if (codeFormatType.equals("vbs")) {
            VBScript file = new VBScript(srcFile);
            contentDigestASN1 = file.createIndirectData(DigestAlgorithm.SHA256);
        } else if (codeFormatType.equals("wsf")) {
            WindowsScript file = new WindowsScript(srcFile);
            contentDigestASN1 = file.createIndirectData(DigestAlgorithm.SHA256);
        } else if (codeFormatType.equals("cab")) {
            MSCabinetFile file = new MSCabinetFile(srcFile);
            contentDigestASN1 = file.createIndirectData(DigestAlgorithm.SHA256);
        }
        
        // For every key that getCodeFormatType can return and that was not handled above, exactly
        // one branch sets contentDigestASN1 before it reaches this call.
        byte[] toBeSignedHash = CodeSignature.getHash(contentDigestASN1, programName, credentialInfo.getSignatureAlgorithm());
        return toBeSignedHash;
    }
    
}
