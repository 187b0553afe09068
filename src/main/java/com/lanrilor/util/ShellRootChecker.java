/*
 * Runs one command per call through a "sh" or "su" process and reports its exit code and any
 * output that is already available. CommandRunner.runCommand calls startProcess, which launches
 * the shell and writes "exec <command>" to its stdin, then waits on an ExitWaiter thread for at
 * most timeoutMs before reading stdout and stderr. The outer lastError field is shared by the
 * runners and the waiter thread: startProcess and ExitWaiter write it, and runCommand reads it
 * both to decide on a retry with a fixed PATH and to fill stderr on failure. When a process was
 * started, runCommand destroys it before returning.
 */
package com.lanrilor.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A class to run commands and determine whether a shell command can be run.
 */
public class ShellRootChecker
{
    /**
     * exitCode is 0 or more with captured output after a real exit. It is -1 with the error text
     * as stderr when no usable exit code arrived, and -2 when waiting was interrupted or threw.
     */
    public class CommandResult
    {
        public final String stdout;
        public final String stderr;
        public final Integer exitCode;

        CommandResult(Integer exitCode)
        {
            this.exitCode = exitCode;
            this.stdout = null;
            this.stderr = null;
        }

        CommandResult(Integer exitCode, String stdout, String stderr)
        {
            this.exitCode = exitCode;
            this.stdout = stdout;
            this.stderr = stderr;
        }

        public boolean isSuccess()
        {
            // A null code means the process never reported an exit, so only an explicit 0 counts
            // as success.
            return exitCode != null && exitCode == 0;
        }
    }

    public class CommandRunner
    {
        private String shell = "sh";

        /**
         * Used as the join limit in runCommand. The one-argument constructor keeps 2000 ms.
         */
        private long timeoutMs = 2000;

        /**
         * The PATH retry is tried only while this is 0, and each pass that does not retry
         * increments it.
         */
        private int retryCount = 0;

        /**
         * Once the retry sets this, it stays set for this runner, so every later command runs with
         * a fixed PATH and "/" as its working directory.
         */
        private boolean usePathEnv = false;

        public CommandRunner(String shell)
        {
            this.shell = shell;
        }

        public CommandRunner(String shell, long timeoutMs)
        {
            this.shell = shell;
            this.timeoutMs = timeoutMs;
        }

        private String readStream(InputStream in)
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder rcBuilder = new StringBuilder();
            String line;
            try
            {
                // only reads what is already available, so the result may be partial
                if(reader.ready())
                {
                    line = reader.readLine();
                    rcBuilder.append(line);
                }

                // Lines are joined with "\n" and no trailing newline is added, so two ready lines
                // "a" and "b" give "a\nb".
                while(reader.ready())
                {
                    rcBuilder.append("\n");
                    line = reader.readLine();
                    rcBuilder.append(line);
                }
            }
            catch(Exception e)
            {
                // partial result is returned
            }
            finally
            {
                try
                {
                    reader.close();
                }
                catch(IOException e)
                {
                    //ignored
                }
            }

            return rcBuilder.toString();
        }

        public Process startProcess(String command, Context ctx)
        {
            Process process;
            DataOutputStream outputStream = null;
            try
            {
                // Cleared so that an error left by an earlier command cannot trigger the PATH
                // retry.
                lastError = null;

                if(usePathEnv)
                {
                    String[] environment = {"PATH=/sbin:/vendor/bin:/system/sbin:/system/bin:/system/xbin"};
                    File workDir = new File("/");
                    process = Runtime.getRuntime().exec(shell, environment, workDir);
                }
                else
                {
                    process = Runtime.getRuntime().exec(shell);
                }

                outputStream = new DataOutputStream(process.getOutputStream());
                // "exec" makes the shell replace itself with the command, so the process exit code
                // is the command's own.
                outputStream.writeBytes("exec " + command + "\n");
                outputStream.flush();
            }
            catch(Exception e)
            {
                // Kept for runCommand, whose PATH retry checks the exec error.
                lastError = e.toString();
                return null;
            }
            finally
            {
                // Closing stdin after this single line leaves the shell no further input.
                IoUtils.closeQuietly(outputStream);
            }

            return process;
        }

        public CommandResult runCommand(String command, Context ctx)
        {
            // Reset before the start so that lastError reflects only this attempt.
            ShellRootChecker.this.lastError = null;
            Process process = startProcess(command, ctx);
            //Waits like process.waitFor(), but only up to timeoutMs.
            Integer exitCode = -1;
            try
            {
                // waitFor runs on a separate thread so that join can bound the wait. join returns
                // after the timeout without stopping that thread.
                ExitWaiter ew = new ExitWaiter(process);
                ew.start();
                try
                {
                    ew.join(timeoutMs);
                    // Still null here if the process did not exit within timeoutMs.
                    exitCode = ew.getExitCode();
                    if(exitCode != null && exitCode == -2 && retryCount == 0 && lastError != null
                            && (lastError.contains("Working Directory: null")
                            || lastError.contains("Environment: null")))
                    {
                        usePathEnv = true;
                        return runCommand(command, ctx);
                    }
                    retryCount++;

                    // Output is read only after a real exit code. A timeout (null) or a waiter
                    // failure (-2) returns -1 with lastError as stderr.
                    if(exitCode != null && exitCode >= 0)
                    {
                        String stdOut = readStream(process.getInputStream());
                        String stdErr = readStream(process.getErrorStream());
                        return new CommandResult(exitCode, stdOut, stdErr);
                    }

                    return new CommandResult(-1, null, lastError);
                }
                catch(InterruptedException e)
                {
                    ew.interrupt();
                }
            }
            catch(Exception e)
            {
                // falls through to the failure result
            }
            finally
            {
                // Ends a process still running after a timeout or a failed wait and closes its
                // streams, so the waiter's waitFor returns.
                if(process != null)
                {
                    process.destroy();
                }
            }

            // Reached only after an interrupt or an exception, which is reported as -2.
            return new CommandResult(-2);
        }
    }

    private class ExitWaiter extends Thread
    {
        private final Process process;

        /**
         * Stays null until run() finishes, which is how runCommand tells a timeout apart from an
         * exit.
         */
        private Integer exitCode = null;

        private ExitWaiter(Process process)
        {
            this.process = process;
        }

        public Integer getExitCode()
        {
            return this.exitCode;
        }

        @Override
        public void run()
        {
            try
            {
                // Blocks until the process exits. On failure it records -2 and the error for
                // runCommand to check; with no process started, -2 and the start error stay.
                exitCode = process != null ? process.waitFor() : -2;
            }
            catch(Exception e)
            {
                exitCode = -2;
                lastError = e.toString();
            }
        }
    }

    /**
     * Runner for plain shell commands. suExecutor below runs commands through su, the usual way to
     * see whether the device grants root.
     */
    public CommandRunner shellExecutor = new CommandRunner("sh");

    public CommandRunner suExecutor = new CommandRunner("su");

    /**
     * Shared by both runners and written from the waiter thread as well as from startProcess.
     */
    private String lastError = null;
}
