package de.dorlevex.console.cmd;

import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

/**
 * Base class of the console commands. args counts the parameters after the name, and IOlapConsole
 * checks it exactly before calling perform. perform receives the full array with the name at index
 * 0.
 */
public abstract class Command {
    /**
     * Command
     */
    private String name;
    private String syntax;
    private int args;
    /**
     * Server instance
     */
    private LicenseService licenseService;
    private QueryService queryService;

    /**
     * Constructor
     * @param name Command
     * @param args Number of arguments to be needed
     * @param syntax Syntax
     * @param licenseService Server instance
     * @param queryService Server instance 
     */
    protected Command(String name, int args, String syntax, LicenseService licenseService, QueryService queryService) {
        // The name is looked up upper-cased, so lower-case letters in it would still match.
        this.name = name;
        this.args = args;
        this.syntax = syntax;
        this.licenseService = licenseService;
        this.queryService = queryService;
    }

    public String getName() {
        return name;
    }

    public int getArgs() {
        return args;
    }

    public String getSyntax() {
        return syntax;
    }

    protected LicenseService getLicenseService() {
        return licenseService;
    }

    protected QueryService getQueryService() {
        return queryService;
    }

    /**
     * Perform this command
     * @param args Command args
     * @return Result
     * @throws Throwable In case of error
     */
    public abstract String perform(String[] args) throws Throwable;
}
