package de.dorlevex.console;

import de.dorlevex.console.cmd.BuildDimensionCommand;
import de.dorlevex.console.cmd.BuildDimensionsCommand;
import de.dorlevex.console.cmd.BuildStoreCommand;
import de.dorlevex.console.cmd.BuildStoreSyncCommand;
import de.dorlevex.console.cmd.BuildStoresCommand;
import de.dorlevex.console.cmd.BuildStoresSyncCommand;
import de.dorlevex.console.cmd.ClearCacheCommand;
import de.dorlevex.console.cmd.ClearCachesCommand;
import de.dorlevex.console.cmd.ClearStoreCommand;
import de.dorlevex.console.cmd.ClearStoresCommand;
import de.dorlevex.console.cmd.Command;
import de.dorlevex.console.cmd.ListDimensionsCommand;
import de.dorlevex.console.cmd.ListModelsCommand;
import de.dorlevex.console.cmd.ModelStateCommand;
import de.dorlevex.console.cmd.StartCommand;
import de.dorlevex.console.cmd.StartSyncCommand;
import de.dorlevex.console.cmd.StopCommand;
import de.dorlevex.console.cmd.WaitCommand;
import de.dorlevex.console.util.StringHelper;
import de.dorlevex.soap.client.Cookies;
import de.dorlevex.soap.client.SOAPException;
import de.dorlevex.ws.clients.LicenseServiceImpl;
import de.dorlevex.ws.clients.QueryServiceImpl;
import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * A command line interface for executing dorleVex-Server administrative commands.
 */
public class IOlapConsole {

    /**
     * Session to the dorleVex-Server
     */
    private LicenseService licenseService;
    /**
     * Created from the license session's cookies; set to null together with licenseService by
     * close().
     */
    private QueryService queryService;
    /**
     * List of all known commands
     */
    private Hashtable commands = new Hashtable();

    /**
     * Creates a new IOlapConsole instance
     *
     * @param service  Server url's, e.g. http://server.example:7777/ioWebServices
     * @param user     User name
     * @param password User password
     * @throws SOAPException In case of error
     */
    public IOlapConsole(final String service, final String user, final String password) throws SOAPException {
        // Delegates with reconnect false.
        this(service, user, password, false);
    }

    /**
     * Creates a new IOlapConsole instance
     *
     * @param service     Server url's, e.g. http://server.example:7777/ioWebServices
     * @param user        User name
     * @param password    User password
     * @param reconnect   Reconnect if already login
     * @throws SOAPException In case of error
     */
    public IOlapConsole(final String service, final String user, final String password, boolean reconnect) throws SOAPException {
        // The license session is started before the query service is created, because the query
        // service is built from that session's cookies.
        System.out.println("dorleVex console");
        System.out.println("(c) 2006-2012 Example Vendor");
        System.out.println("Connecting server " + service + "...");
        try {
            licenseService = new LicenseServiceImpl(service, user, password);
            // Any exception from this block, including from creating the client, leads to one
            // retry with a first argument of 0. An exception from the retry leaves the
            // constructor.
            licenseService.startSessionExt(3, Locale.getDefault().toString(), reconnect, 310);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Logging in as Administrator...");
            licenseService.startSessionExt(0, Locale.getDefault().toString(), reconnect, 310);
        }
        try {
            // The cookies come from the session started above, so the query service's calls carry
            // them.
            Cookies cooks = licenseService.getCookies();
            queryService = new QueryServiceImpl(service, user, password, cooks);
            System.out.println("ok");
        } catch (IOException e) {
            // The session started above is ended before leaving. Wrapped so that the constructor
            // only declares SOAPException.
            close();
            throw new SOAPException(e);
        }
        // Every command gets the same two service references. Registering a name a second time
        // replaces the earlier command.
        addCommand(new BuildDimensionCommand(licenseService, queryService));
        addCommand(new BuildDimensionsCommand(licenseService, queryService));
        addCommand(new BuildStoreCommand(licenseService, queryService));
        addCommand(new BuildStoreSyncCommand(licenseService, queryService));
        addCommand(new BuildStoresCommand(licenseService, queryService));
        addCommand(new BuildStoresSyncCommand(licenseService, queryService));
        addCommand(new ClearCacheCommand(licenseService, queryService));
        addCommand(new ClearCachesCommand(licenseService, queryService));
        addCommand(new ClearStoreCommand(licenseService, queryService));
        addCommand(new ClearStoresCommand(licenseService, queryService));
        addCommand(new ListModelsCommand(licenseService, queryService));
        addCommand(new StartCommand(licenseService, queryService));
        addCommand(new StartSyncCommand(licenseService, queryService));
        addCommand(new StopCommand(licenseService, queryService));
        addCommand(new ModelStateCommand(licenseService, queryService));
        addCommand(new ListDimensionsCommand(licenseService, queryService));
        addCommand(new WaitCommand(licenseService, queryService));
    }

    /**
     * Closes this instance
     *
     * @throws SOAPException In case of Error
     */
    public void close() throws SOAPException {
        // Once licenseService is null, a further call does nothing, so close() and finalize() may
        // both run.
        if (licenseService != null) {
            licenseService.endSession();
            licenseService = null;
            queryService = null;
        }
    }

    /**
     * Add an new commando to this instance
     *
     * @param command New command
     */
    private void addCommand(Command command) {
        // The name is stored upper-cased, and perform(String[]) upper-cases its input, so command
        // lookup ignores case.
        commands.put(command.getName().toUpperCase(), command);
    }

    /**
     * Finalize this instance
     *
     * @throws Throwable In the case of Error
     */
    @Override
    protected void finalize() throws Throwable {
        // Has no effect after an explicit close(), because close() does nothing once
        // licenseService is null.
        close();
        super.finalize();
    }

    /**
     * Execute all commands as one commandos line
     *
     * @param cmdLine Commands to be executed
     * @return Result of the command
     * @throws Exception In case of error
     */
    public String perform(String cmdLine) throws Exception {
        // The first token is the command name and the rest are its parameters.
        String[] args = StringHelper.splitString(cmdLine, " ");
        return perform(args);
    }

    /**
     * Execute a new command
     *
     * @param args Command params, first item is the command itself
     * @return Result of the command
     * @throws Exception In case of error
     */
    public String perform(String[] args) throws Exception {
        // Every Throwable is caught, printed to stderr and turned into a null result. Callers
        // therefore cannot tell a failure from a command that returns nothing.
        try {
            if (args.length == 0) {
                // No Command to be executed
                return null;
            }
            String commandName = args[0].toUpperCase();
            Command command = (Command) commands.get(commandName);
            if (command == null) {
                throw new Exception("Unknown command " + commandName);
            }
            // The parameter count must match exactly. For example, "BUILDSTORE m s" has length 3,
            // which gives 2 parameters and matches BuildStoreCommand.
            if (args.length - 1 != command.getArgs()) {
                throw new Exception("Usage: " + commandName + " " + command.getSyntax());
            }
            // The full array is passed, name included, so commands read their parameters from
            // index 1.
            return command.perform(args);
        } catch (Throwable ex) {
            System.err.println(ex.getMessage());
            return null;
        }
    }

    /**
     * Execute all demanded commands
     *
     * @throws IOException In case of error
     */
    private void iteractive() throws IOException {
        // Reads lines until end of input or QUIT. QUIT and HELP are handled here rather than as
        // commands, and the whole trimmed line must match.
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        String in;
        while (true) {
            System.out.print("> ");
            String line = r.readLine();
            if (line == null) {
                // end of input
                break;
            }
            in = line.trim();
            if ("QUIT".equalsIgnoreCase(in)) {
                break;
            }
            if ("HELP".equalsIgnoreCase(in)) {
                // Output follows Hashtable enumeration order, not registration order.
                for (Enumeration i = commands.keys(); i.hasMoreElements(); ) {
                    Object key = i.nextElement();
                    Command command = (Command) commands.get(key);
                    System.out.println(command.getName() + " " + command.getSyntax());
                }
                continue;
            }
            try {
                // The result is discarded, because commands print their own output.
                perform(in);
            } catch (Throwable ex) {
                // perform(String[]) reports its own errors, so this only sees what is thrown
                // before it runs.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Execute main command line
     *
     * @param args Parameter
     */
    public static void main(final String[] args) {
        IOlapConsole console = null;
        try {
            // Fewer than three arguments prints usage and exits with status 0 before any
            // connection is made.
            if (args.length < 3) {
                System.out
                        .println("Usage:");
                System.out.println("<console> server user password [restart] [command]");
                System.exit(0);
            }
            boolean reconnect = false;
            int index = 0;
            // The fourth argument is the reconnect flag only if it equals "reconnect", ignoring
            // case. Otherwise it is the command name. For example, "srv u p reconnect LISTMODELS"
            // gives index 4, and "srv u p LISTMODELS" gives index 3.
            if (args.length > 3) {
                reconnect = args[3].equalsIgnoreCase("reconnect");
                if (reconnect) {
                    index = 1;
                }
            }
            console = new IOlapConsole(args[0], args[1], args[2], reconnect);
            index += 3;
            // Leftover arguments form one command that runs once. With none left, the interactive
            // loop starts.
            if (args.length > index) {
                String[] cmdArgs = new String[args.length - index];
                System.arraycopy(args, index, cmdArgs, 0, cmdArgs.length);
                console.perform(cmdArgs);
            } else {
                console.iteractive();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            // Ends the session on every path after the connection was made. A failure while
            // closing is only printed.
            if (console != null) {
                try {
                    console.close();
                } catch (SOAPException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
