package com.utils;

import java.security.Permission;

/** Runs code that ends the process and returns the exit status instead of ending the tests. */
public final class ExitTrap {

    /**
     * A SecurityException, so it propagates out of System.exit to the catch below.
     */
    private static final class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    /** The status passed to System.exit, or null when the code did not exit. */
    @SuppressWarnings("removal")
    public static Integer exitStatusOf(Runnable code) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
        // On JDK 18 and later, setSecurityManager throws unless the JVM runs with
        // -Djava.security.manager=allow.
        try {
            code.run();
            return null;
        } catch (ExitCalled exit) {
            return exit.status;
        } finally {
            // Restored even when the code throws something else.
            System.setSecurityManager(previous);
        }
    }
}
