package com.solrator.identityGuard.mobilesc.sdk;

/**
 * Shell commands the SDK's device checks run through {@link CommandRunner}.
 */
final class CommandSpec {

    /** Looks the su binary up on the shell's path. */
    static final CommandSpec check_su_binary = new CommandSpec(new String[] {"/system/xbin/which", "su"});

    final String[] command;

    private CommandSpec(String[] command) {
        this.command = command;
    }
}
