package com.lanrilor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShellRootCheckerTest {

    @Test
    public void commandPastTheTimeoutGivesMinusOne() {
        ShellRootChecker checker = new ShellRootChecker();
        ShellRootChecker.CommandRunner runner = checker.new CommandRunner("sh", 200);

        ShellRootChecker.CommandResult result = runner.runCommand("sleep 2", null);

        assertEquals(Integer.valueOf(-1), result.exitCode);
    }
}
