/*
 * Command WAIT: blocks the console for the given whole number of seconds, e.g. WAIT 5 waits 5000
 * ms; a non-integer argument fails in Integer.parseInt.
 */
package de.dorlevex.console.cmd;

import de.dorlevex.ws.interfaces.LicenseService;
import de.dorlevex.ws.interfaces.QueryService;

public class WaitCommand extends Command {

    public WaitCommand(LicenseService licenseService, QueryService queryService) {
        super("WAIT", 1, "<s>", licenseService, queryService);
    }

    public String perform(String[] args) throws Throwable {
        int s = Integer.parseInt(args[1]);
        // wait(0) would block forever, so zero seconds means no wait
        if (s != 0) {
            synchronized (this) {
                // The long literal makes the multiplication use long arithmetic.
                wait(s * 1000L);
            }
        }
        return null;
    }
}
