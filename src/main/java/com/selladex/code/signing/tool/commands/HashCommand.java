package com.selladex.code.signing.tool.commands;

import com.selladex.code.signing.tool.code.CatSignature;
import com.selladex.code.signing.tool.code.CodeSignature;
import com.selladex.code.signing.tool.code.JarSignature;
import com.selladex.code.signing.tool.code.OvaSignature;
import com.selladex.code.signing.tool.csc.CredentialInfo;
import com.selladex.code.signing.tool.csc.CscApi;
import com.selladex.code.signing.tool.file.OvfFile;
import com.selladex.code.signing.tool.util.Paths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Base64;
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

import picocli.CommandLine;

@CommandLine.Command(
        name = "hash",
        description = "Pre-compute hash(es) to sign",
        version = "v1.3.0",
        mixinStandardHelpOptions = true)
public class HashCommand implements Runnable {
    private static final Logger logger = LogManager.getLogger(HashCommand.class);

    /**
     * Also serves as the output directory: the .hash files and program_name.txt are written back
     * into it.
     */
    @CommandLine.Option(names = "-input_dir_path", description = "Input directory path where to pick file for hash computation", required = true)
    private String inputDirPath;

    /**
     * Stays null when omitted; otherwise it is passed into every hash computation and saved to
     * program_name.txt.
     */
    @CommandLine.Option(names = "-program_name", description = "Program name", required = false)
    private String programName;

    /**
     * Looked up through CscApi once per file, only to learn the signature algorithm that goes into
     * getCodeHash.
     */
    @CommandLine.Option(names = "-credential_id", description = "Credential ID against which hash needs to be computed", required = true)
    private String credentialId;

    @CommandLine.Option(names = "-access_token", description = "Access token", required = true)
    private String accessToken;

    @Override
    public void run() {
        // Any exception ends the whole run here, so the success line is not printed. Hash files
        // written before the failure stay on disk.
        try {
            logger.info("Command: compute hash(es)");
            final Properties props = new Properties();
            // A missing or unreadable config file throws, and the catch below reports it.
            // Try-with-resources closes the stream after loading.
            try (FileInputStream configFile = new FileInputStream(Paths.getConfigFilePath())) {
                props.load(configFile);
            }
            // Properties returns null if the key is absent, and that null is handed to CscApi as
            // the endpoint.
            String cscEndpoint = props.getProperty("CSC_API_ENDPOINT");
            logger.info("CSC Endpoint: " + cscEndpoint);

            File inputDir = new File(inputDirPath);

            // Errors are printed without a newline and the method returns normally, before any
            // output file is written.
            if (!inputDir.isDirectory()) {
                logger.info("Not a valid input directory: " + inputDir);
                System.out.print("Error: Not a valid input directory - " + inputDir);
                return;
            }
            // checkValidInputDir prints its own error message, so nothing more is reported here.
            if (!checkValidInputDir(inputDir)) {
                return;
            }

            logger.info("Input directory path: " + inputDirPath);
            // Uses the same filter as checkValidInputDir, so the loop sees the entries that were
            // validated, provided the directory did not change in between.
            File[] listFiles = inputDir.listFiles(OvfFile.ignoreFiles());
            //process each file
            for (File file : listFiles) {
                // get file extension
                String fileExtension = FilenameUtils.getExtension(file.getName());
                logger.info("File extension: " + fileExtension);
                // Example: "setup.exe" gives extension "exe", which maps to "pe"; "tool.ps1xml"
                // maps to "ps1xml".
                String codeFormatType = getCodeFormatType(fileExtension);
                logger.info("Code format type: " + codeFormatType);

                // get hash
                CscApi cscApi = new CscApi(accessToken, cscEndpoint);
                // A new client and credential lookup are made for every file. With 100 files that
                // is 100 calls, all returning the algorithm for the same credential ID.
                CredentialInfo credentialInfo = cscApi.getCredentialInfo(credentialId);
                // Only the signature algorithm from the credential info is used here.
                byte[] hash = getCodeHash(file.getAbsolutePath(), codeFormatType, programName,
                                          credentialInfo.getSignatureAlgorithm());
                // write to file
                FileOutputStream fout = new FileOutputStream(inputDir + File.separator + file.getName() + ".hash");
                // Stores the Base64 text of the hash bytes, with no trailing newline.
                fout.write(Base64.getEncoder().encode(hash));
                fout.close();
            }
            //write program name file
            if (programName != null) {
                logger.info("Program name: " + programName);
                // Written once after all hashes succeed. getBytes() uses the platform default
                // charset.
                FileOutputStream fout = new FileOutputStream(inputDir + File.separator + "program_name.txt");
                fout.write(programName.getBytes());
                fout.close();
            }
            System.out.println("Hash command executed successfully. Hash files created at: " + inputDirPath);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("", ex);
        }
    }

    /**
     * Checks the input directory. It rejects any subdirectory, any
     * extension outside the list, and more than 100 entries. Extension matching is case-sensitive,
     * so "EXE" or a file with no extension fails. The list must stay in step with
     * getCodeFormatType, because an accepted extension that maps to null would break getCodeHash.
     */
    private boolean checkValidInputDir(File inputDirPath) throws Exception {
        // a directory must not be there
        File[] listFiles = inputDirPath.listFiles(OvfFile.ignoreFiles());
        // Returns on the first bad entry, so only one error is reported per run.
        for (File file : listFiles) {
            if (file.isDirectory()) {
                logger.info("Directory must not be present: " + file.getName());
                System.out.print("Error: Directory must not be present: " + file.getName());
                return false;
            }
            if (file.isFile()) {
                String fileExtension = FilenameUtils.getExtension(file.getName());
                if (!fileExtension.equals("acm") && !fileExtension.equals("ax") &&
                        !fileExtension.equals("cpl") && !fileExtension.equals("dll") &&
                        !fileExtension.equals("drv") && !fileExtension.equals("efi") &&
                        !fileExtension.equals("exe") && !fileExtension.equals("mui") &&
                        !fileExtension.equals("ocx") && !fileExtension.equals("scr") &&
                        !fileExtension.equals("sys") && !fileExtension.equals("tsp") &&
                        !fileExtension.equals("bin") && !fileExtension.equals("msi") &&
                        !fileExtension.equals("ps1") && !fileExtension.equals("ps1xml") &&
                        !fileExtension.equals("js") && !fileExtension.equals("vbs") &&
                        !fileExtension.equals("wsf") && !fileExtension.equals("jar") &&
                        !fileExtension.equals("cat") && !fileExtension.equals("cab") &&
                        !fileExtension.equals("ova") && !fileExtension.equals("ovf")) {
                    logger.info("Error: File extension not allowed: " + file.getName());
                    System.out.print("Error: File extension not allowed: " + file.getName());
                    return false;
                }
            }
        }

        // Exactly 100 entries is allowed. The count check runs after the per-entry checks, so a
        // bad entry is reported ahead of an oversized directory.
        if (listFiles.length > 100) {
            logger.info("max 100 files are allowed. Current file count is: " + listFiles.length);
            System.out.print("max 100 files are allowed. Current file count is: " + listFiles.length);
            return false;
        }

        return true;
    }

    /**
     * jar, cat, ova and ovf files are hashed entirely by their own classes, and sigAlgo is not
     * used for them. Every other format first has jsign build Authenticode indirect data with
     * SHA-256, then CodeSignature.getHash combines that with programName and sigAlgo. ova and ovf
     * share OvaSignature and are told apart by the type string passed in. A null codeFormatType
     * throws at the first equals call.
     */
    private byte[] getCodeHash(String inputFilePath, String codeFormatType, String programName, String sigAlgo) throws Exception {
        //for jar, cat, ova and ovf the hash is computed directly
        if (codeFormatType.equals("jar")) {
            JarSignature jarSignature = new JarSignature();
            return jarSignature.getHash(inputFilePath);
        }
        if (codeFormatType.equals("cat")) {
            CatSignature catSignature = new CatSignature();
            return catSignature.getHash(inputFilePath, programName);
        }
        if (codeFormatType.equals("ova")) {
            OvaSignature ovaSignature = new OvaSignature(inputFilePath, codeFormatType);
            return ovaSignature.getHash();
        }
        if (codeFormatType.equals("ovf")) {
            OvaSignature ovaSignature = new OvaSignature(inputFilePath, codeFormatType);
            return ovaSignature.getHash();
        }
        // others
        ASN1Object contentDigestASN1 = null;
        File srcFile = new File(inputFilePath);

        if (codeFormatType.equals("pe")) {
            PEFile file = new PEFile(srcFile);
            // jsign pads the PE file on disk to a multiple of 8 bytes, so the input file itself
            // changes before the digest is taken. The later signing step must therefore work on
            // this padded file.
            file.pad(8);
            // The content digest is always SHA-256, whatever signature algorithm the credential
            // reports.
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
        // Every non-null value from getCodeFormatType has a branch above, so contentDigestASN1 is
        // set here. A new format type needs its own branch, or null is passed on.
        byte[] toBeSignedHash = CodeSignature.getHash(contentDigestASN1, programName, sigAlgo);
        return toBeSignedHash;
    }

    /**
     * The thirteen PE-family extensions all collapse to "pe", and each other supported extension
     * maps to itself. Matching is case-sensitive and uses only the text after the last dot, so
     * "a.ps1.xml" yields "xml" and therefore null.
     */
    private String getCodeFormatType(String fileExtension) {
        if (fileExtension.equals("acm") || fileExtension.equals("ax") ||
                fileExtension.equals("cpl") || fileExtension.equals("dll") ||
                fileExtension.equals("drv") || fileExtension.equals("efi") ||
                fileExtension.equals("exe") || fileExtension.equals("mui") ||
                fileExtension.equals("ocx") || fileExtension.equals("scr") ||
                fileExtension.equals("sys") || fileExtension.equals("tsp") ||
                fileExtension.equals("bin")) {
            return "pe";
        }
        if (fileExtension.equals("msi")) {
            return "msi";
        }
        if (fileExtension.equals("ps1")) {
            return "ps1";
        }
        if (fileExtension.equals("ps1xml")) {
            return "ps1xml";
        }
        if (fileExtension.equals("js")) {
            return "js";
        }
        if (fileExtension.equals("vbs")) {
            return "vbs";
        }
        if (fileExtension.equals("wsf")) {
            return "wsf";
        }
        if (fileExtension.equals("jar")) {
            return "jar";
        }
        if (fileExtension.equals("cat")) {
            return "cat";
        }
        if (fileExtension.equals("cab")) {
            return "cab";
        }
        if (fileExtension.equals("ova")) {
            return "ova";
        }
        if (fileExtension.equals("ovf")) {
            return "ovf";
        }
        // checkValidInputDir rejects every extension that reaches this line, so run never passes
        // null on to getCodeHash.
        return null;
    }

}
