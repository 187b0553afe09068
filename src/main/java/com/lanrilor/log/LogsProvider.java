/*
 * Inherits all behaviour from FileProvider and adds no members of its own.
 */
package com.lanrilor.log;

import androidx.core.content.FileProvider;

public class LogsProvider extends FileProvider  {

}
