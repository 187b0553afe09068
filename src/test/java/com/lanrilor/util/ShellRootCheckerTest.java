package com.lanrilor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShellRootCheckerTest {

    @Test
    public void commandPastTheTimeoutGivesMinusOne() {
        ShellRootChecker checker = new ShellRootChecker();
        ShellRootChecker.CommandRunner runner = checker.new CommandRunner("sh", 200);

        ShellRootChecker.CommandResult result = runner.runCommand("sleep 2", null);

        assertEquals(Integer.valueOf(-1), result.exitCode);
    }

    @Test
    public void shellThatCannotStartReportsTheStartError() {
        ShellRootChecker checker = new ShellRootChecker();
        ShellRootChecker.CommandRunner runner = checker.new CommandRunner("no-such-shell", 200);

        ShellRootChecker.CommandResult result = runner.runCommand("true", null);

        assertTrue(result.stderr, result.stderr.contains("no-such-shell"));
    }
}
