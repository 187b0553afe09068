package com.lanrilor.bizlib.command;

/**
 * Priority of a queued command; commands are sent in declaration order, so HIGH goes first.
 */
public enum CommandPriority
{
    HIGH,
    LOW
}
