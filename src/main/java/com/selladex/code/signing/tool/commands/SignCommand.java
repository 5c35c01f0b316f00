/*
 * Implements the command-line "sign" subcommand, which signs a local code file through a remote
 * signing service. run reads endpoints from a properties file, checks the output location and
 * input file, and maps the extension to a format. It then gets an access token, resolves one
 * credential and computes the to-be-signed hash with getCodeHash. After an optional malware check
 * and an OTP, the service authorizes and signs that hash, and sign embeds the returned signature
 * into the file or its copy. getCodeHash and sign must rebuild the same digest from identical
 * bytes and the same signingTime, because the remote signature covers only the first hash.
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

import de.taimos.totp.TOTP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.stream.Stream;

import net.jsign.DigestAlgorithm;
import net.jsign.mscab.MSCabinetFile;
import net.jsign.msi.MSIFile;
import net.jsign.pe.PEFile;
import net.jsign.script.JScript;
import net.jsign.script.PowerShellScript;
import net.jsign.script.PowerShellXMLScript;
import net.jsign.script.VBScript;
import net.jsign.script.WindowsScript;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Object;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "sign", description = "Sign code", version = "v1.3.0", mixinStandardHelpOptions = true)
public class SignCommand implements Runnable {

    private static final Logger logger = LogManager.getLogger(SignCommand.class);

    /**
     * Passed with the password and configured client ID to AccessToken to obtain the bearer token
     * that every CscApi call uses.
     */
    @Option(names = {"-username"}, description = "RA username", required = true)
    private String username;

    @Option(names = {"-password"}, description = "RA password", required = true)
    private String password;

    /**
     * When null or empty, run asks the service for all EVCS and OVCS credential IDs and proceeds
     * only if exactly one exists; a supplied value skips that lookup.
     */
    @Option(names = {"-credential_id"}, description = "Credential ID", required = false)
    private String credentialId;

    @Option(names = {"-input_file_path"}, description = "Path of the code object to be signed", required = true)
    private String inputFilePath;

    /**
     * When set, the input is copied into this directory and only the copy is signed; when unset,
     * the input file itself is rewritten.
     */
    @Option(names = {"-output_dir_path"}, description = "Directory where signed code object will be written", required = false)
    private String outputDirPath;

    /**
     * Expected to be Base64; it is used only when the credential's OTP type is not online, to
     * compute the OTP locally instead of prompting.
     */
    @Option(names = {"-totp_secret"}, description = "TOTP secret", required = false)
    private String totpSecret;

    /**
     * Forwarded to CodeSignature and CatSignature for both hashing and signing, so it must have
     * the same value in both steps for the signature to match.
     */
    @Option(names = {"-program_name"}, description = "Program name", required = false)
    private String programName;

    /**
     * Only consulted when no output directory is given; true skips the interactive confirmation
     * before the input file is overwritten in place.
     */
    @Option(names = {"-override"}, description = "Overrides the input file after signing, if this parameter is set and no -output_dir_path parameter", required = false)
    private boolean override;

    /**
     * Forces the malware check even when the server-side scan setting is off, and is also passed
     * through to signHash.
     */
    @Option(names = {"-malware_block"}, description = "Overrides the malware scan settings configured on server", required = false)
    private boolean malwareBlock;


    @Override
    public void run() {
        try {
            logger.info("Command: sign");

            Properties props = new Properties();
            // The stream is closed by try-with-resources; a missing config file throws here and
            // ends up in the generic catch at the end of run.
            try (FileInputStream configFile = new FileInputStream(Paths.getConfigFilePath())) {
                props.load(configFile);
            }
            // getProperty returns null for an absent key, and that null is passed on unchecked to
            // AccessToken, CscApi or the timestamp calls.
            String clientId = props.getProperty("CLIENT_ID");
            logger.info("Client ID: " + clientId);

            String oauth2Endpoint = props.getProperty("OAUTH2_ENDPOINT");
            logger.info("OAuth2 URL: " + oauth2Endpoint);

            String cscEndpoint = props.getProperty("CSC_API_ENDPOINT");
            logger.info("CSC Endpoint: " + cscEndpoint);

            String tsaUrl = props.getProperty("TSA_URL");
            logger.info("TSA URL: " + tsaUrl);

            String tsaLegacyUrl = props.getProperty("TSA_LEGACY_URL");
            logger.info("TSA Legacy URL: " + tsaLegacyUrl);

            // The output directory is validated before any network call, so a bad path costs
            // nothing; an empty string is treated the same as not set.
            if (outputDirPath != null && !outputDirPath.equals("")) {
                File outputDir = new File(outputDirPath);
                if (outputDir.isDirectory() == false) {
                    logger.info("Not a valid output directory: " + outputDirPath);
                    System.out.print("Error: Not a valid output directory - " + outputDirPath);
                    return;
                }
                logger.info("Output directory path: " + outputDir);
            } else {
                // equalsIgnoreCase accepts "Y"/"N" too; any other answer, such as "yes", prints an
                // error and exits without signing.
                if (override == false) {
                    logger.info("'-output_directory' parameter is not set. The output signed file will replace "
                            + "the original file. Do you still want to continue [y/n]? ");
                    System.out.print("Warn: '-output_directory' parameter is not set. The output signed file "
                            + "will replace the original file. Do you still want to continue [y/n]? ");
                    Scanner sc = new Scanner(System.in);
                    String yesOrNo = sc.nextLine();
                    logger.info("User selected: " + yesOrNo);
                    if (yesOrNo.equalsIgnoreCase("n")) {
                        return;
                    } else if (!yesOrNo.equalsIgnoreCase("y")) {
                        System.out.print("Error: Possible value is y/n");
                        return;
                    }
                }
            }

            // FilenameUtils returns "" for a name without a dot, which getCodeFormatType maps to
            // null and so reports as unsupported.
            String ext = FilenameUtils.getExtension(inputFilePath);

            File inputFile = new File(inputFilePath);
            if (inputFile.exists() == false) {
                logger.info("Invalid input file path: " + inputFile);
                System.out.print("Error: Invalid input file path - " + inputFile);
                return;
            }
            logger.info("Input file path: " + inputFilePath);

            logger.info("File type: " + ext);
            String codeFormatType = getCodeFormatType(ext);

            logger.info("Code format type: " + codeFormatType);
            if (codeFormatType == null) {
                logger.info("Unsupported file format for signing: " + ext);
                System.out.print("Error: Unsupported file format for signing - " + ext);
                return;
            }

            // The token is fetched only after all local checks pass, so invalid paths or formats
            // never contact the OAuth2 endpoint.
            AccessToken accessTokenObj = new AccessToken(clientId, username, password, oauth2Endpoint);
            String accessToken = accessTokenObj.getAccessToken();

            CscApi cscApi = new CscApi(accessToken, cscEndpoint);

            String[] credentialIds = null;
            String[] evcsCredentialIds = null;
            String[] ovcsCredentialIds = null;
            // Both credential types are queried and concatenated, EVCS first, so the length test
            // below counts credentials across both.
            if (credentialId == null || credentialId.equals("")) {
                logger.info("No credential ID provided in input parameter");
                evcsCredentialIds = cscApi.getCredentialIDs("EVCS");
                ovcsCredentialIds = cscApi.getCredentialIDs("OVCS");
                credentialIds = Stream.concat(Arrays.stream(evcsCredentialIds),
                        Arrays.stream(ovcsCredentialIds)).toArray(String[]::new);
            } else {
                logger.info("Credential ID in input parameter: " + credentialId);
                credentialIds = new String[]{credentialId};
            }
            // The three branches mean none available, exactly one to sign with, or an ambiguous
            // set that is listed for the user to choose from.
            if (credentialIds.length == 0) {
                logger.info("No credential ID found for this user");
                System.out.print("Error: No credential ID found for this user");
                return;
            } else if (credentialIds.length == 1) {
                // Storing the single resolved ID back into the field lets the rest of the method
                // use credentialId whether it came from the option or the server.
                credentialId = credentialIds[0];
                logger.info("Credential ID retrieved from signatures service: " + credentialId);

                CredentialInfo credentialInfo = cscApi.getCredentialInfo(credentialIds[0]);
                List<X509Certificate> certs = credentialInfo.getCerts();
                // Only the first certificate in the returned list is logged; the whole list goes
                // into hashing and signing.
                logger.info("Subject DN: " + certs.get(0).getSubjectDN());
                logger.info("Issuer DN: " + certs.get(0).getIssuerDN());
                logger.info("Certificate expiry: " + certs.get(0).getNotAfter());

                // The string is parsed with the MM-dd-yyyy pattern to a fixed January 1, 2070, and
                // that same Date is reused by getCodeHash and sign; this matters for nupkg, whose
                // hash depends on the signing time.
                String pattern = "MM-dd-yyyy";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                Date signingTime = simpleDateFormat.parse("1-01-2070");

                // Computed on the original input before any copy is made; FileUtils.copyFile later
                // produces identical bytes, so sign recomputes the same digest from the copy.
                byte[] toBeSignedHash = getCodeHash(inputFilePath, codeFormatType, credentialInfo.getSignatureAlgorithm(),
                        certs, signingTime);

                boolean scanSettings = cscApi.getScanSettingsResponse(credentialId);
                // Two values are sent: a Base64 SHA-256 of the raw file bytes and the Base64
                // to-be-signed hash. A positive result stops before any OTP is requested or
                // anything is written.
                if(scanSettings || malwareBlock){
                    File file = new File(inputFilePath);
                    byte[] fileContent = Files.readAllBytes(file.toPath());
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    md.update(fileContent);
                    String hashToScan = Base64.getEncoder().encodeToString(md.digest());
                    boolean malwareDetected = cscApi.getMalwareScanResponse(credentialId, hashToScan,
                            Base64.getEncoder().encodeToString(toBeSignedHash));
                    logger.info("malware detected: "+malwareDetected);
                    if(malwareDetected){
                        System.out.println("code object is a malware. This code object cannot be signed using eSigner");
                        return;
                    }
                }
                String otp = null;
                // OTP source precedence: the server sends an OTP when the credential's type is
                // online; otherwise a TOTP secret computes one locally; otherwise the user is
                // prompted. An empty typed OTP aborts.
                boolean isOtpTypeOnline = cscApi.isOtpTypeOnline(credentialId);
                if (isOtpTypeOnline) {
                    cscApi.sendOtp(credentialId);
                    System.out.println("OTP sent on your registered mobile number");
                    System.out.print("Enter the OTP - Press enter to continue: ");
                    Scanner otpInput = new Scanner(System.in);  // Create a Scanner object
                    otp = otpInput.nextLine();  // Read user input
                    if (otp == null || otp.equals("")) {
                        System.out.print("Error: OTP not provided");
                        return;
                    }
                } else if (this.totpSecret != null && !this.totpSecret.equals("")) {
                    // The TOTP library takes a hex key, so the Base64 seed bytes are re-encoded as
                    // hex before the code is generated; a non-Base64 secret throws
                    // IllegalArgumentException into the generic catch.
                    byte[] totpSeed = Base64.getDecoder().decode(this.totpSecret);
                    String hexKey = Hex.encodeHexString(totpSeed);
                    otp = TOTP.getOTP(hexKey);
                } else {
                    System.out.print("Enter the OTP - Press enter to continue: ");
                    Scanner otpInput = new Scanner(System.in);  // Create a Scanner object
                    otp = otpInput.nextLine();  // Read user input
                    if (otp == null || otp.equals("")) {
                        System.out.print("Error: OTP not provided");
                        return;
                    }
                }

                // A single-element array, matching the count of 1 passed to
                // getCredentialsAuthorize, so the returned authorization is scoped to exactly this
                // hash.
                String[] hashes = new String[]{Base64.getEncoder().encodeToString(toBeSignedHash)};

                String sad = cscApi.getCredentialsAuthorize(credentialId, 1, hashes, otp);

                // signHash returns one signature per submitted hash; with one hash sent, element 0
                // is the signature for toBeSignedHash.
                String signature = cscApi.signHash(credentialId, sad, hashes, credentialInfo.getSignatureAlgorithm(), malwareBlock)[0];
                logger.info("Signature value: " + signature);

                File file = null;
                if (outputDirPath != null && !outputDirPath.equals("")) {
                    File srcFile = new File(inputFilePath);
                    File targetFilePath = null;
                    // Avoids a doubled separator when the directory is the root: with "/" and
                    // "app.exe" the target is "/app.exe", not "//app.exe"; other directories get a
                    // separator appended.
                    if(outputDirPath.equals(File.separator)){
                        targetFilePath = new File(outputDirPath + srcFile.getName());
                    }else{
                        targetFilePath = new File(outputDirPath + File.separator + srcFile.getName());
                    }
                    // Copying before signing keeps the input untouched when an output directory is
                    // given; an existing file of the same name in that directory is overwritten.
                    FileUtils.copyFile(srcFile, targetFilePath);
                    file = targetFilePath;
                } else {
                    file = new File(inputFilePath);
                }
                // inputFilePath is passed as well as the target file because the ova and ovf
                // branches of sign read from the original path.
                sign(file, codeFormatType, signature, certs, tsaUrl, tsaLegacyUrl, inputFilePath,
                        credentialInfo.getSignatureAlgorithm(), signingTime);

                System.out.println("Code signed successfully: " + file.getAbsolutePath());
            } else {
                System.out.println("Multiple valid credential IDs are available for this user. Please use the '-credential_id' "
                        + "option to designate which certificate to use for signing. Please use the "
                        + "'credential_info' command to obtain more details about each credential ID");
                // This branch is reached only when IDs were fetched from the server, since a
                // supplied ID always yields exactly one entry, so both arrays are non-null here.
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
            }
        } catch (AccessTokenException ex) {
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

    /**
     * Matching is case-sensitive, so "EXE" or "Dll" return null and are rejected as unsupported;
     * all listed PE-style extensions share the "pe" handler.
     */
    private String getCodeFormatType(String fileExtension) {
        if (fileExtension.equals("acm") || fileExtension.equals("ax")
                || fileExtension.equals("cpl") || fileExtension.equals("dll")
                || fileExtension.equals("drv") || fileExtension.equals("efi")
                || fileExtension.equals("exe") || fileExtension.equals("mui")
                || fileExtension.equals("ocx") || fileExtension.equals("scr")
                || fileExtension.equals("sys") || fileExtension.equals("tsp")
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
        } else if (fileExtension.equals("ova")) {
            return "ova";
        } else if (fileExtension.equals("ovf")) {
            return "ovf";
        } else if(fileExtension.equals("nupkg")){
            return "nupkg";
        }
        return null;
    }

    /**
     * jar, cat, ova, ovf and nupkg delegate to their own helpers and return early. The remaining
     * formats build Authenticode indirect data with jsign using SHA-256, which
     * CodeSignature.getHash then turns into the final hash for sigAlgo.
     */
    private byte[] getCodeHash(String inputFilePath, String codeFormatType, String sigAlgo, List<X509Certificate> certs, Date signingTime)
            throws Exception {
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
            // The NuGet package is opened with the certificates and signingTime because its hash
            // covers signature attributes, and try-with-resources closes it after hashing.
            try (NugetSignature nugetSignature = new NugetSignature(new File(inputFilePath), certs, signingTime)) {
                return nugetSignature.getHash();
            }
        }

        // If no branch below matches, this stays null; getCodeFormatType only returns handled
        // formats, so run never reaches that case.
        ASN1Object contentDigestASN1 = null;
        File srcFile = new File(inputFilePath);

        if (codeFormatType.equals("pe")) {
            PEFile file = new PEFile(srcFile);
            // Padding to an 8-byte boundary changes the bytes being digested, and sign repeats the
            // same pad(8) so its indirect data matches this hash.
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

        // programName and sigAlgo feed into the hash, so sign must pass the same values to
        // generateSignedData for the signature to verify.
        byte[] toBeSignedHash = CodeSignature.getHash(contentDigestASN1, programName, sigAlgo);
        return toBeSignedHash;
    }

    /**
     * Writes the signature into codeFilePath, which is either the copy in the output directory or
     * the input itself. Each jsign branch recreates the indirect data, wraps the remote signature,
     * certificates and timestamp URL into signed data, and saves in place.
     */
    private void sign(File codeFilePath, String codeFormatType, String signature, List<X509Certificate> certsList,
            String tsaUrl, String tsaLegacyUrl, String inputFilePath, String sigAlgo, Date signingTime)
            throws Exception {
        // The PE branch pads before createIndirectData exactly as getCodeHash did; dropping either
        // pad would make the digest differ from the one the service signed.
        if (codeFormatType.equals("pe")) {
            PEFile file = new PEFile(codeFilePath);
            file.pad(8);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256),
                    signature, certsList, tsaUrl, programName, sigAlgo));
            file.save();
        } else if (codeFormatType.equals("msi")) {
            MSIFile file = new MSIFile(codeFilePath);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256),
                    signature, certsList, tsaUrl, programName, sigAlgo));
            file.save();
        } else if (codeFormatType.equals("ps1")) {
            PowerShellScript file = new PowerShellScript(codeFilePath);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256),
                    signature, certsList, tsaUrl, programName, sigAlgo));
            file.save();
        } else if (codeFormatType.equals("ps1xml")) {
            PowerShellXMLScript file = new PowerShellXMLScript(codeFilePath);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256),
                    signature, certsList, tsaUrl, programName, sigAlgo));
            file.save();
        } else if (codeFormatType.equals("js")) {
            JScript file = new JScript(codeFilePath);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256),
                    signature, certsList, tsaUrl, programName, sigAlgo));
            file.save();
        } else if (codeFormatType.equals("vbs")) {
            VBScript file = new VBScript(codeFilePath);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256),
                    signature, certsList, tsaUrl, programName, sigAlgo));
            file.save();
        } else if (codeFormatType.equals("wsf")) {
            WindowsScript file = new WindowsScript(codeFilePath);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256),
                    signature, certsList, tsaUrl, programName, sigAlgo));
            file.save();
        } else if (codeFormatType.equals("cab")) {
            MSCabinetFile file = new MSCabinetFile(codeFilePath);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256),
                    signature, certsList, tsaUrl, programName, sigAlgo));
            file.save();
        } else if (codeFormatType.equals("jar")) {
            // Sized to the list so toArray fills and returns this array instead of allocating
            // another.
            X509Certificate[] certs = new X509Certificate[certsList.size()];

            JarSignature jarSignature = new JarSignature();
            byte[] signedJar = jarSignature.sign(signature, codeFilePath.getPath(), tsaUrl,
                    certsList.toArray(certs), sigAlgo);
            // The helper returns the entire signed jar in memory, and it replaces the file's
            // contents only after signing succeeds.
            FileOutputStream fout = new FileOutputStream(codeFilePath);
            fout.write(signedJar);
            fout.close();
        } else if (codeFormatType.equals("cat")) {
            CatSignature catSignature = new CatSignature();
            byte[] signedCat = catSignature.sign(signature, codeFilePath, tsaUrl, certsList, programName, sigAlgo);
            FileOutputStream fout = new FileOutputStream(codeFilePath);
            fout.write(signedCat);
            fout.close();
        } else if (codeFormatType.equals("ova")) {
            // The hash and signature are built from inputFilePath, but the output goes to
            // codeFilePath, which may be the copy in the output directory.
            OvaSignature ovaSignature = new OvaSignature(inputFilePath, codeFormatType);
            byte[] signedOva = ovaSignature.sign(signature, certsList);
            FileOutputStream fout = new FileOutputStream(codeFilePath);
            fout.write(signedOva);
            fout.close();
        } else if (codeFormatType.equals("ovf")) {
            // The ovf handler operates on the target path, and copyFiles gets the original input
            // path.
            OvaSignature ovaSignature = new OvaSignature(codeFilePath.getPath(), codeFormatType);
            ovaSignature.copyFiles(inputFilePath);
            // The signature is written to a sibling file with a .cert extension rather than into
            // the ovf itself, for example "/out/app.ovf" produces "/out/app.cert".
            codeFilePath = new File(FilenameUtils.removeExtension(codeFilePath.getPath()) + ".cert");
            byte[] signedOva = ovaSignature.sign(signature, certsList);
            FileOutputStream fout = new FileOutputStream(codeFilePath);
            fout.write(signedOva);
            fout.close();
        } else if(codeFormatType.equals("nupkg")){
            byte[] signedNupkg;
            // the package is closed before it is overwritten
            try (NugetSignature nugetSignature = new NugetSignature(codeFilePath, certsList, signingTime)) {
                // The same signingTime used by getCodeHash is passed again so the rebuilt
                // signature attributes match the hash the service signed; tsaLegacyUrl is used
                // here instead of tsaUrl.
                signedNupkg = nugetSignature.sign(signature, tsaLegacyUrl, sigAlgo);
            }
            FileOutputStream fout = new FileOutputStream(codeFilePath);
            fout.write(signedNupkg);
            fout.close();
        }
    }
}
