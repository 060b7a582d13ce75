/*
 * Maven goal "scan", which rebuilds a command line from its Maven parameters and runs it through
 * Cli.execute in the same JVM, so both entry points share one parsing and scanning path. Optional
 * parameters default to "" (or "false" for the abort flag) and are also null-guarded when the
 * array is built. A nonzero result from Cli becomes a MojoFailureException, which fails the build.
 */
package com.obmevan.falcon.cli;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "scan")
public class ScanMojo extends AbstractMojo {


    @Parameter(property = "applicationKey", alias = "applicationKey", required = true)
    private String applicationKey;

    @Parameter(property = "applicationName", alias = "applicationName", required = false)
    private String applicationName;

    /**
     * Required here although the command-line option is optional, so the Maven goal always names a
     * source folder explicitly.
     */
    @Parameter(property = "source", alias = "source", required = true)
    private String src;

    @Parameter(property = "serviceHost", alias = "serviceHost", required = true)
    private String serviceHost;

    @Parameter(property = "authToken", alias = "authToken", required = true)
    private String authToken;

    @Parameter(property = "organization", alias = "organization", required = false)
    private String organization;

    @Parameter(property = "scmBranchName", alias = "scmBranchName", required = false, defaultValue = "")
    private String scmBranchName;

    @Parameter(property = "pullRequestId", alias = "pullRequestId", required = false, defaultValue = "")
    private String pullRequestId;

    @Parameter(property = "scmCommit", alias = "scmCommit", required = false, defaultValue = "")
    private String scmCommit;

    /**
     * Passed through unchanged; Cli aborts only on the exact value "true".
     */
    @Parameter(property = "abortOnQualityGateFailure", alias = "abortOnQualityGateFailure", required = false, defaultValue = "false")
    private String abortOnQualityGateFailure;

    @Parameter(property = "extId", alias = "extId", required = false, defaultValue = "")
    private String extId;

    @Parameter(property = "dumpIssues", alias = "dumpIssues", required = false, defaultValue = "")
    private String dumpIssues;

    @Parameter(property = "fixAllIssues", alias = "fixAllIssues", required = false, defaultValue = "")
    private String fixAllIssues;

    @Parameter(property = "sarifReport", alias = "sarifReport", required = false, defaultValue = "")
    private String sarifReport;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {

       // Every option is always emitted, with nulls replaced by "" or "false". Cli skips empty
       // values for most options, but organization and applicationName are handed to the scan
       // context as "" rather than null. serviceHost, applicationKey and authToken have no null
       // guard and depend on Maven's required check.
       String [] cliInput = {
                "-serviceHost", serviceHost,
                "-organization", organization == null ? "" : organization,
                "-applicationKey", applicationKey,
                "-applicationName", applicationName == null ? "" : applicationName,
                "-authToken", authToken,
                "-scmBranchName", scmBranchName == null ? "" : scmBranchName,
                "-pullRequestId", pullRequestId == null ? "" : pullRequestId,
                "-dumpIssues", dumpIssues == null ? "" : dumpIssues,
                "-fixAllIssues", fixAllIssues == null ? "" : fixAllIssues,
                "-extId", extId == null ? "" : extId,
                "-sarifReport", sarifReport == null ? "" : sarifReport,
                "-scmCommit", scmCommit == null ? "" : scmCommit,
                "-source", src == null ? "" : src,
                "-abortOnQualityGateFailure", abortOnQualityGateFailure == null ? "false" : abortOnQualityGateFailure
        };
       // Cli.execute returns 0 on success and 1 for help, argument errors, scan errors or a failed
       // quality gate.
       int returnCode = Cli.execute(cliInput);

       // Any positive code fails the build; the specific cause was already logged by Cli.
       if (returnCode > 0)
           throw new MojoFailureException("Scan failed");
    }
}
