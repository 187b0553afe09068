package com.lanrilor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShellRootCheckerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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

    @Test
    public void commandPastTheTimeoutIsEnded() throws Exception {
        File mark = new File(folder.getRoot(), "mark");
        ShellRootChecker checker = new ShellRootChecker();
        ShellRootChecker.CommandRunner runner = checker.new CommandRunner("sh", 200);

        runner.runCommand("sh -c 'sleep 1; touch " + mark + "'", null);
        Thread.sleep(1500);

        assertFalse("the command ran on past the timeout", mark.exists());
    }
}
