/*
 * Parses command-line options into the fields of a Cli instance with JCommander, builds a
 * ScanContext from them, runs FalconCodeAnalysis on a source directory and reduces the outcome to
 * an exit code. execute returns 0 on success and 1 for help, argument errors or any exception,
 * including the deliberate quality-gate abort. main and ScanMojo both go through execute. After
 * the analysis, the code reads appTypeId, appId, scanId and checkpointStatus from the context's
 * config to build the results link and apply the gate.
 */
package com.obmevan.falcon.cli;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.Parameters;
import com.obmevan.falcon.cli.logger.CLILogger;
import com.obmevan.falcon.scan.core.dto.ScanContext;
import com.obmevan.falcon.scan.core.scan.FalconCodeAnalysis;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Parameters(parametersValidators = CliParameterValidator.class)
public class Cli {
    private static final Logger LOGGER = LoggerFactory.getLogger(Cli.class);

    /**
     * Sent to the scan as the "cliVersion" config entry on every run.
     */
    private static final String PLUGIN_VERSION = "3.2";

    @Parameter(names = {"--applicationKey", "-applicationKey"}, description = "Unique key for the application being scanned", required = true)
    private String applicationKey;

    @Parameter(names = {"--applicationName", "-applicationName"}, description = "Display name for the application being scanned. If not provided, it will re-use application key", required = false)
    private String applicationName;

    @Parameter(names = {"--source", "-source"}, description = "Folder location which includes the source files. If not provided, it assumes the current directory", required = false)
    private String src;

    @Parameter(names = {"--serviceHost", "-serviceHost"}, description = "Server where the Falcon is deployed", required = true)
    private String serviceHost;

    @Parameter(names = {"--authToken", "-authToken"}, description = "Auth token to validate to the falcon server", required = true)
    private String authToken;

    @Parameter(names = {"--organization", "-organization"}, description = "Organization ID the application belongs to", required = false)
    private String organization;

    @Parameter(names = {"--scmBranchName", "-scmBranchName"}, description = "Branch in SCM the folder belongs to", required = false)
    private String scmBranchName;

    @Parameter(names = {"--pullRequestId", "-pullRequestId"}, description = "Pull request the code belongs to", required = false)
    private String pullRequestId;

    @Parameter(names = {"--scmCommit", "-scmCommit"}, description = "Current commit URL of the SCM of the code", required = false)
    private String scmCommit;

    /**
     * Only the exact string "true" turns the abort on; "TRUE" or "yes" leave it off.
     */
    @Parameter(names = {"--abortOnQualityGateFailure", "-abortOnQualityGateFailure"}, description = "Abort the build process on Quality Gate failure", required = false)
    private String abortOnQualityGateFailure;

    @Parameter(names = {"--extId", "-extId"}, description = "External Build reference number", required = false)
    private String extId;

    @Parameter(names = {"--dumpIssues", "-dumpIssues"}, description = "File to dump all issues to", required = false)
    private String dumpIssues;

    @Parameter(names = {"--fixAllIssues", "-fixAllIssues"}, description = "Auto fix all issues which have a fix definition", required = false)
    private String fixAllIssues;

    @Parameter(names = {"--sarifReport", "-sarifReport"}, description = "SARIF report path", required = false)
    private String sarifReport;

    /**
     * As a JCommander help parameter, passing it skips the required-option checks, so "-h" alone
     * parses without errors.
     */
    @Parameter(names = {"--help", "-h"}, help = true)
    private boolean help;

    /**
     * The unnamed parameter collects any positional arguments; they are only warned about after a
     * successful scan.
     */
    @Parameter
    private List<String> mainParameters;

    public static int execute(String [] args) {


        Cli app = new Cli();
        JCommander commander = getCommanderInstance(app);

        try {
            commander.parse(args);
            LOGGER.trace("Successfully parsed the arguments");

            // Help is checked before the scan starts, and it returns 1, which ScanMojo treats as a
            // failed scan.
            if (app.help) {
                LOGGER.trace("Printing Help information");
                commander.usage();
                return 1;
            }


            // A malformed host throws URISyntaxException, which the generic catch turns into
            // return 1.
            URI host = new URI(app.serviceHost);
            String hostURL = app.serviceHost + (host.getPath().equals("/") ? "" : "/");
            String serviceURL = hostURL + "api/graphql";

            // Creating the scan Context for our scan
            ScanContext scanContext = ScanContext.builder()
                    .logger(new CLILogger())
                    .securityToken(app.authToken)
                    .serviceURL(serviceURL)
                    .orgId(app.organization)
                    .moduleKey("falcon_scan")
                    .projectKey(app.applicationKey)
                    .projectName(app.applicationName)
                    .build();

            // Setting the SCM information
            if (app.scmBranchName != null && !app.scmBranchName.isEmpty()) {
                scanContext.setBranchName(app.scmBranchName);
            }


            // Setting the Pull Request information
            if (app.pullRequestId != null && !app.pullRequestId.isEmpty()) {
                // A pull request takes precedence: the branch set just above is cleared, so the
                // context carries either a branch or a pull request, not both.
                scanContext.setPullRequest(app.pullRequestId);
                scanContext.setBranchName(null);
            }



            // Setting up pass through settings to the scan context
            Map<String, String> config = new HashMap<>();

            // Setting up the external build information
            if (app.extId != null && !app.extId.isEmpty()) {
                scanContext.setExtId(app.extId);
            }

            // Setting up other fields
            if (!StringUtils.isEmpty(app.dumpIssues)) {
                // StringUtils.isEmpty is true for null and for "", so the empty defaults ScanMojo
                // passes never create config entries.
                config.put("dumpIssues", app.dumpIssues);
            }

            if (!StringUtils.isEmpty(app.fixAllIssues)) {
                config.put("fixAllIssues", app.fixAllIssues);
            }

            if (!StringUtils.isEmpty(app.sarifReport)) {
                config.put("sarifReport", app.sarifReport);
            }

            if (!StringUtils.isEmpty(app.scmCommit)) {
                config.put("scmCommit", app.scmCommit);
            }

            // Unlike the optional entries, cliVersion is always put into the map.
            config.put("cliVersion", PLUGIN_VERSION);

            // Setting up the config on the context
            scanContext.setConfig(config);

            // Setting up our scan code
            FalconCodeAnalysis falconCodeAnalysis = new FalconCodeAnalysis(scanContext);

            // Getting our source directory here
            // If source directory is provided as part of the configuration, use that to scan
            // else, use the current directory for the scan
            File sourceDirectory = new File(System.getProperty("user.dir"));
            // An empty string, which ScanMojo sends when no source is set, falls back to the
            // working directory, the same as leaving the option out.
            if (app.src != null && !app.src.isEmpty()) {
                sourceDirectory = new File(app.src);
            }
            LOGGER.info("Project source ::  " + sourceDirectory);

            // Kick off the analysis
            falconCodeAnalysis.analyze(sourceDirectory);

            // Leaving the falcon URL of the scan for the consumer to read through
            LOGGER.info("Browse the project results at ::  " + hostURL + "scan/applications/" + scanContext.getConfig().get("appTypeId") + "/" + scanContext.getConfig().get("appId") + "/" + scanContext.getConfig().get("scanId") + "/issues");

            // If we have abortOnQualityGateFailure as true, we must abort the build
            if (app.abortOnQualityGateFailure != null && app.abortOnQualityGateFailure.equals("true")) {
                // If the analysis left no checkpointStatus entry, this get returns null and equals
                // throws NullPointerException, which also ends in return 1.
                if (scanContext.getConfig().get("checkpointStatus").equals("FAILED")) {
                     // Caught by the generic handler below, so the gate failure surfaces as exit
                     // code 1, not as an uncaught exception.
                     throw new Exception("Aborting the build due to Quality Gate failure");
                }
            }

        } catch (ParameterException e) {
            // Covers missing required options, unknown option values and validation errors raised
            // while parsing; usage is printed so the caller sees the valid options.
            LOGGER.error("Parameter Exception - " + e.getMessage());
            commander.usage();
            return 1;
        } catch (Exception e) {
            LOGGER.error("Error scanning application", e);
            return 1;
        }
        // Reached only when the whole try block completes, meaning the scan ran and the gate, if
        // enabled, passed.
        LOGGER.debug("Successfully parsed incoming arguments");
        LOGGER.info("Application parsed successfully");

        // Warn about unrecognized parameters
        if (app.mainParameters != null && !app.mainParameters.isEmpty()) {
           LOGGER.warn("Unrecognized parameters: " + app.mainParameters);
        }
        return 0;
    }

    private static JCommander getCommanderInstance(Cli app) {
        // addObject binds the @Parameter fields of the given instance, so parse writes straight
        // into app's fields.
        return JCommander.newBuilder().addObject(app).build();
    }

    /**
     * Exits with the code returned by execute, so a failed scan or an aborted quality gate fails
     * the process.
     */
    public static void main(String[] args) {
        System.exit(execute(args));
    }
}
