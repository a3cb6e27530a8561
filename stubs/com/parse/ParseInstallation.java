// Stand-in for the Parse SDK's ParseInstallation: this device's installation row in ParseBackend.
package com.parse;

public class ParseInstallation extends ParseObject {
    /**
     * Made fresh with no id in each process, where the SDK reloads its installation from disk.
     */
    private static final ParseInstallation sCurrent = new ParseInstallation();

    private ParseInstallation() {
        super("_Installation");
    }

    public static ParseInstallation getCurrentInstallation() {
        return sCurrent;
    }
}
